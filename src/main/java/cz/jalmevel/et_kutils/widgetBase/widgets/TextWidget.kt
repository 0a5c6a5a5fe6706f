/*
 * Describes and binds one row of plain text. On each bind, bind finds the row's TextView and
 * writes every property onto it, using a fallback where a property is null. A recycled view
 * therefore never keeps the colour or spacing of the widget bound before.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.R

/**
 * A row of plain text.
 */
class TextWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_base_text

    var text: String = ""
    /** In pixels; callers hand over an Int (getDp) or a Float (a dimension). */
    var textSizePx: Number = DisplayUtils.spToPx(14f)
    var textColorRes: Int? = null
    var gravity: Int = Gravity.LEFT
    var linespacingMultiplier: Float? = null

    override fun bind(holder: DynamicViewHolder) {
        val textView = holder.itemView.findViewById<TextView>(R.id.widgetBaseText)
        textView.text = text
        // Uses unit PX because the size is already in pixels. toFloat accepts either the Int or
        // the Float form.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx.toFloat())
        textView.setTextColor(
            AppCompatResources.getColorStateList(textView.context, textColorRes ?: Defaults.textColor)
        )
        textView.gravity = gravity
        // Extra spacing stays 0. A null multiplier resets to 1 instead of leaving the previous
        // row's value.
        textView.setLineSpacing(0f, linespacingMultiplier ?: 1f)
    }
}
