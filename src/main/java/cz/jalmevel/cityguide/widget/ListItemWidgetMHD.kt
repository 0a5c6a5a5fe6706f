/*
 * Fills a bus departure row from the fields set on the widget before it is bound. Each bind writes
 * those fields into the row's views, looked up by id.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * One bus departure: line number, destination, subtitle, delay text in [delayColor] and a
 * low-floor mark when [isAccesible].
 */
class ListItemWidgetMHD : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_listitem_mhd

    var busNumber: String = ""
    var titleText: String = ""
    var subtitleText: String = ""
    var delayText: String = ""
    var delayColor: Int? = null
    var isAccesible: Boolean = false

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.busNumberTextView).text = busNumber
            findViewById<TextView>(R.id.titleTextView).text = titleText
            findViewById<TextView>(R.id.subtitleTextView).also {
                it.text = subtitleText
                // A blank or whitespace-only subtitle hides its view rather than showing an empty
                // line.
                it.visible(subtitleText.isNotBlank())
            }
            findViewById<TextView>(R.id.delayTextView).also { tv ->
                tv.text = delayText
                // The colour is set only when given. With a null delayColor the text view keeps
                // whatever colour it already has.
                delayColor?.let { tv.setTextColor(it) }
            }
            // The low-floor mark is visible only when isAccesible is true and hidden otherwise.
            findViewById<AppCompatImageView>(R.id.accessibleImageView).visible(isAccesible)
        }
    }
}
