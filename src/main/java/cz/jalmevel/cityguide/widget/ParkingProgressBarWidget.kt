/*
 * Shows parking occupancy twice from the same two fields: as a formatted text line and as a
 * ProgressBar filled to value out of max.
 */
package cz.jalmevel.cityguide.widget

import android.widget.ProgressBar
import android.widget.TextView

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Free parking spots as a bar: [value] free out of [max] spots.
 */
class ParkingProgressBarWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_parking_progress_bar

    var max: Int = 0
    var value: Int = 0

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            // The string resource gets value and then max as its format arguments, for example 12
            // and 40.
            findViewById<TextView>(R.id.parkingTextView).text =
                context.getString(R.string.widget_parking_free_spots, value, max)
            findViewById<ProgressBar>(R.id.parkingProgressBar).also {
                // max is set before progress because ProgressBar clamps progress to its current
                // range, so a value above the old max would otherwise be cut down.
                it.max = max
                it.progress = value
            }
        }
    }
}
