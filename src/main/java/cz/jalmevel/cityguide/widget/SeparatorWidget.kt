package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A thin horizontal line between blocks of a screen; the paddings place it.
 */
class SeparatorWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    /**
     * The line is drawn by this layout only; the paddings set in W decide its place and whether it
     * reaches the edges.
     */
    override val viewLayoutId: Int = R.layout.widget_separator

    // The line is all layout; the paddings are applied by bindDefault.
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) = Unit
}
