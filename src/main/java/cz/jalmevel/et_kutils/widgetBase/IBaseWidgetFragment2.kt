package cz.jalmevel.et_kutils.widgetBase

/**
 * A fragment whose content is the widget list of [w]; it forwards its view lifecycle to [w].
 */
interface IBaseWidgetFragment2 {

    val w: BaseWidgetProvider2

    fun hideLoading() {
        w.hideLoading()
    }

    fun onDestroyView() {
        // Frees the list views; the adapter and its rows stay in w.
        w.onDestroyView()
    }
}
