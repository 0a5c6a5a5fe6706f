/*
 * Opens a fixed URL from a button through ChromeTabUtils when tapped, using the activity given at
 * construction rather than one looked up from the fragment.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailLinkClickListener(
    private val activity: FragmentActivity,
    private val widget: BasicButtonWidget,
    private val url: String,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Only the section colour is read from the fragment; since the stored activity is used,
        // requireActivity is never called and cannot throw here.
        ChromeTabUtils.launch(url, fragment.sectionColor, activity)
    }
}
