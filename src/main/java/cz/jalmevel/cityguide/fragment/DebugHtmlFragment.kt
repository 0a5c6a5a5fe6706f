/*
 * Debug screen that starts with an empty list and, when the toolbar "Load" item is tapped, fetches
 * an XML import from the editor endpoint and lists each returned item as a button. Control runs
 * from the menu item through CityguideClient.import, whose response is observed on the view
 * lifecycle, to reload, which refills the adapter's own model in place. showData only clears the
 * list, so nothing appears until Load succeeds.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DebugHtmlFragment : BaseDynamicWidgetFragmentV2() {

    //region lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = "Html debug"
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(text = sectionTitle, visible = true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    //endregion

    //region fragment options menu

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The refresh icon is tinted with the toolbar menu tint colour so it matches the other
        // toolbar items.
        createMenuItem("Load", Icon("assets://refresh",
            appContext.getETColor(R.color.toolbarMenuItemTint)).drawable) {

            // Only ApiSuccessResponse is handled, so any other response leaves the current list
            // unchanged.
            CityguideClient.instance.import("http://admin.guide-editor.example/editor/public/get_xml")
               .observe(viewLifecycleOwner, Observer { response ->
                   when (response) {

                       is ApiSuccessResponse -> {
                           // If entities is null, or extraction yields null, the safe calls skip
                           // the reload.
                           response.body.entities?.extractItemsFull()?.let { items ->
                               GlobalScope.launch(Dispatchers.Main) {
                                   // reload changes the adapter model, so it is run on the main
                                   // dispatcher.
                                   reload(items)
                               }
                           }
                       }
                   }
               })
        }
    }
    
    fun reload(items: List<ItemFull>) {
        // Nothing happens when the adapter or its model is null; otherwise the existing model is
        // cleared and refilled rather than replaced.
        w.adapter?.model?.let { model ->
            model.clear()

            items.forEach { htmlItem ->
                // the detail shows the text as HTML
                htmlItem.textHtml = htmlItem.text
                htmlItem.text = ""

                model.add(W.basicButtonWidget().also { widget ->
                    widget.title = htmlItem.title ?: "?"
                    widget.onClickListener = View.OnClickListener {
                        // The click captures the changed item, so the detail receives textHtml;
                        // with no navigator the click does nothing.
                        navigator?.navigateToDetail(htmlItem)
                    }
                })
            }
            w.adapter?.updateData(model)
        }
    }

    //endregion

    //region data building

    override fun showData() {
        // Pushes an empty model, so the list stays blank until a Load response arrives.
        hideLoading()

        val model = MyDynamicWidgetListModel()

        model.clear()

        w.adapter?.updateData(model)
    }

    //endregion

}
