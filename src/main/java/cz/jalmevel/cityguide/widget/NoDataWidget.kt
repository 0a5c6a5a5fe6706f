package cz.jalmevel.cityguide.widget

import android.widget.TextView

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Stands in for a list that could not be loaded, with a message such as "no internet".
 */
class NoDataWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_no_data

    var text: String = ""

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        // Set on every bind, so a recycled view never keeps an earlier message.
        holder.itemView.findViewById<TextView>(R.id.noDataTextView).text = text
    }
}
