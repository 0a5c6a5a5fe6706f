/*
 * Builds the static about screen. The section title is set on creation. Navigation shows a toolbar
 * with a back button and hides the bottom navigation. showData fills the shared widget adapter
 * with a logo, a header and a formatted text with links.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

class AboutFragment : SectionWidgetFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stored here so that prepareNavigation can pass it to the toolbar as the title.
        sectionTitle = getString(R.string.about_application)
    }

    /**
     * Requires a MainActivity host, because the second call uses a hard cast that throws for any
     * other activity.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    override fun showData() {
        val list = MyDynamicWidgetListModel()

        //LOGO
        val proportion = 162
        // Scales 162 units against a 320-unit reference width, for example 162 × (1080 / 320) =
        // 546.75, which becomes 546 px on a 1080 px wide display.
        val _height = proportion * (DisplayUtils.displayWidthPx / 320f)
        val imageWidget = W.imageWidget().apply {
            drawableRes = R.drawable.about_logo
            scaleType = ImageView.ScaleType.FIT_CENTER
            heightPx = _height.toInt()
        }
        list.add(imageWidget)

        //Space
        list.add(SpaceWidget().apply { 8.dp })

        //Header
        list.add(W.detailHeaderWidget(getString(R.string.about_title)))

        //Space
        list.add(SpaceWidget().apply { 8.dp })

        //Text
        val text = String.format(getString(R.string.about_text), getString(R.string.about_email))
        // about_text has the email string substituted into its format placeholder, and links in
        // the text take the primary color.
        val textWidget = W.textWidgetWithChromeTab(text).apply {
            linkColor = appContext.getETColor(R.color.primaryEtColor)
        }
        list.add(textWidget)

        // The adapter is nullable, so if the provider has none yet, this call does nothing and the
        // list is dropped.
        w.adapter?.updateData(list)
    }
}
