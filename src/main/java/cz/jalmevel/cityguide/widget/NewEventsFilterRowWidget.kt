package cz.jalmevel.cityguide.widget

import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * One switch row in the events filter. The widget, not the view, stores the checked state, so it
 * survives when the row is recycled.
 */
class NewEventsFilterRowWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_filter_row

    var title: String? = null
    var value: String? = null

    var checked = false


    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.also { item ->
            item.findViewById<TextView>(R.id.textRow).also { tv ->
                tv.text = title
            }

            // The switch is looked up as nullable, so a layout without it binds only the title. The
            // listener of the widget that the recycled view showed before is dropped first.
            item.findViewById<SwitchCompat?>(R.id.switchFilter)?.also { sw ->
                sw.setOnCheckedChangeListener(null)
                sw.isChecked = checked
            }

            // The listener is attached after isChecked is set. In this order, restoring the state
            // during bind does not fire it, and later user toggles write back into checked.
            item.findViewById<SwitchCompat?>(R.id.switchFilter)?.also { sw ->
                sw.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        checked = isChecked
                    }
                })
            }
        }
    }
}
