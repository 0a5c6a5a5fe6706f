/*
 * Sends a tap to the navigator's bookings screen for the item given at construction.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailBookingClickListener(
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The safe call makes the tap do nothing when the fragment has no navigator.
        fragment.navigator?.navigateToBookings(item)
    }
}
