/*
 * Binds a rounded button row from its fields: text, typeface, colours and size. The button's
 * background is a GradientDrawable built anew on every bind. The adapter runs bindDefault before
 * bind, so this class undoes the row click set there and moves the listener to the button. The
 * ripple is added only when a listener exists.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor

/**
 * A row with one rounded button; the button, not the row, takes [onClickListener]. A disabled
 * button ([isEnable] false) is dimmed.
 */
class RoundedButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_base_rounded_button

    var text: String = ""
    var widthPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    var heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    var roundRadiusPx: Float = getDp(20f)
    var strokeWidthPx: Int = 0
    var strokeColorRes: Int = R.color.widget_base_button_stroke
    var textColorRes: Int = R.color.widget_base_button_text
    var fillColor: Int? = null
    var typeface: Int = Typeface.NORMAL
    var isEnable: Boolean = true

    override fun bind(holder: DynamicViewHolder) {
        val itemView = holder.itemView
        val button = itemView.findViewById<AppCompatButton>(R.id.widgetBaseButton)
        button.text = text
        // Keeps the button's current font family and applies the style in typeface, e.g.
        // Typeface.BOLD.
        button.setTypeface(button.typeface, typeface)
        button.setTextColor(itemView.context.getETColor(textColorRes))
        button.layoutParams = button.layoutParams.apply {
            width = widthPx
            height = heightPx
        }

        // Only the button reacts, so the row drops the listener the default binding gave it.
        itemView.setOnClickListener(null)
        itemView.isClickable = false
        button.setOnClickListener(onClickListener)

        button.isEnabled = isEnable
        // 0.25 makes a disabled button a quarter opaque.
        button.alpha = if (isEnable) 1.0f else 0.25f

        val shape = GradientDrawable()
        // Without fillColor the shape has no fill, so only the stroke shows.
        fillColor?.let { shape.setColor(it) }
        shape.cornerRadius = roundRadiusPx
        // A strokeWidthPx of 0 draws no stroke.
        shape.setStroke(strokeWidthPx, itemView.context.getETColor(strokeColorRes))
        button.background = if (onClickListener != null) {
            // The shape is the ripple's content, so the button keeps its rounded look under the
            // touch feedback.
            RippleDrawable(
                ColorStateList.valueOf(itemView.context.getETColor(R.color.widget_base_ripple)),
                shape,
                null
            )
        } else {
            // Without a listener the button shows no ripple.
            shape
        }
    }
}
