/*
 * Shows one line of header text in a warning text view, with zero padding on every side. The
 * default id -1 also becomes the string id "-1". bind applies the default styling first, then sets
 * the current text.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class DepartsHeaderWidget: MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
    override val viewLayoutId: Int = R.layout.widget_depart_header

    constructor(id: Long = -1): super(id, id.toString())

    override var paddingLeftPx: Int? = 0
    override var paddingRightPx: Int? = 0
    override var paddingTopPx: Int? = 0
    override var paddingBottomPx: Int? = 0

    var text: String = ""

    override fun bind(holder: DynamicViewHolder) {
        super.bindDefault(holder)
        holder.itemView.findViewById<TextView>(R.id.textWarning).text = text
    }
}
