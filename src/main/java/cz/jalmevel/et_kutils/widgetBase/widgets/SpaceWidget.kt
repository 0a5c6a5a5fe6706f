package cz.jalmevel.et_kutils.widgetBase.widgets

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getDp

/**
 * An empty row of [heightPx], e.g. a gap or a separator between rows.
 */
class SpaceWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_base_space

    var heightPx: Int = getDp(8)

    override fun bind(holder: DynamicViewHolder) {
        // The height is set on every bind, so a recycled view never keeps the gap of another row.
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply { height = heightPx }
    }
}
