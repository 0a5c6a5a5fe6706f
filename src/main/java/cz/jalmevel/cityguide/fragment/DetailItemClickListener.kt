/*
 * Opens the detail screen of a linked item when its row is tapped, and carries the current section
 * colour over to that screen.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailItemClickListener(
    private val item: ItemFull,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val outerItem: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Checking activity first skips navigation when the fragment is detached, so a late tap
        // after leaving the screen does nothing.
        if (fragment.activity != null) {
            // The item opened is the tapped item, not outerItem, and the sectionColor argument
            // keeps the colour the same on the next detail screen.
            fragment.navigator?.navigateToDetail(
                item,
                sectionColor = fragment.sectionColor
            )
        }
    }
}
