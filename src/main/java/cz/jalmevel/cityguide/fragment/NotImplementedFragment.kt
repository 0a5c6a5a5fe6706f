/*
 * Placeholder section fragment that shows an image and a fixed message saying the function is not
 * implemented for Android. onCreate sets sectionTitle, and prepareNavigation shows it in the
 * toolbar with a close icon and turns bottom navigation off. showData builds the widget list and
 * hands it to the adapter.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

class NotImplementedFragment : SectionWidgetFragment() {
    companion object {
        fun newInstance(): NotImplementedFragment = NotImplementedFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = "Neimplementováno"
    }

    /**
     * The toolbar title reads sectionTitle, so this relies on onCreate having run first.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
            (activity as? MainActivity)?.showToolbar(title = sectionTitle, closeIcon = true)
            (activity as MainActivity).handleBottomNavigation(false)

    }

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        val width = DisplayUtils.getDisplayWidthPx()
        // Image height keeps the 320:162 aspect ratio at full display width
        val height = 162 * (width.toFloat() / 320)

        val image: ImageWidget = W.imageWidget()
        image.apply {
            drawableRes = R.drawable.not_implemented
            scaleType = ImageView.ScaleType.FIT_CENTER
            // toInt truncates, e.g. a 1080 px wide display gives 162 × 3.375 = 546.75, so the
            // height is 546 px.
            heightPx = height.toInt()
        }
        model.add(image)
        model.add(SpaceWidget().apply { getDp(8) })
        model.add(W.detailHeaderWidget("Omlouváme se, ale tato funkce není zatím implementována pro Android."))
        model.add(SpaceWidget().apply { getDp(8) })


        // The new model replaces whatever the adapter showed before.
        w.adapter?.updateData(model)
    }

}
