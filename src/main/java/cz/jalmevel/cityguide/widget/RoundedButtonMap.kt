/*
 * Draws a rounded button with a small map icon, set up through public fields that bind copies onto
 * the view. bindDefault applies row background and padding from optional fields, with Defaults as
 * the fallback. bind keeps the holder so that buttonEnable can later change the enabled state and
 * opacity of the same button. On API 21 and above, the background is a GradientDrawable built from
 * the radius, fill and stroke fields, wrapped in a ripple when a click listener is set.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DrawableUtils
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.color
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class RoundedButtonMap : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId = R.layout.widget_rounded_button_map

    var roundRadiusPx: Float = getDp(20f)
    var strokeColorRes: Int = R.color.colorAccent

    var text: String = ""
    /**
     * WRAP_CONTENT by default, and the same holds for heightPx; a positive value is an exact pixel
     * size applied to the button's layout params in bind.
     */
    var widthPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    var heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    var textColorRes: Int = R.color.white
    /**
     * A stroke width of zero draws no outline, so by default the button has no visible border.
     */
    var strokeWidthPx: Int = 0
    /**
     * Holds a colour value rather than a resource id, unlike the other colour fields; null leaves
     * the background unfilled.
     */
    var fillColor: Int? = null
    /**
     * A Typeface style constant such as Typeface.BOLD.
     */
    var typeface = Typeface.NORMAL
    var isEnable: Boolean = true
    var holder: MyDynamicWidget.DynamicViewHolder? = null

    override fun bindDefault(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.run {
            //standard widget things
            val colorState = AppCompatResources.getColorStateList(context, bgColorRes ?: Defaults.backgroundColor)
            setBackgroundColor(colorState.defaultColor)
            setPadding(paddingLeftPx ?: Defaults.paddingLeft,
                    paddingTopPx ?: Defaults.paddingTop,
                    paddingRightPx ?: Defaults.paddingRight,
                    paddingBottomPx ?: Defaults.paddingBottom
            )
        }
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        this.holder = holder
        holder.itemView.run {
            val button = findViewById<AppCompatButton>(R.id.button)
            button.text = text
            // The two-argument setTypeface keeps the button's current font family and applies only
            // the requested style.
            button.setTypeface(button.typeface, typeface)
            button.setTextColor(context.getETColor(textColorRes))

            button.setOnClickListener(onClickListener)
            button.layoutParams.height = heightPx
            button.layoutParams.width = widthPx

            VectorUtils.setCompoundDrawablesWithIntrinsicBoundsRight(appContext, button, R.drawable.icon_map_small, color(R.color.primaryEtColor))

            // The row itself is made non-clickable, so only the button reacts to taps.
            setOnClickListener(null)
            isClickable = false

            //enable
            buttonEnable(isEnable)

            // Below API 21 only fillColor is applied, as a flat background, and radius and stroke
            // are ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                fillColor?.let { button.setBackgroundColor(it) } //TODO not managed
            } else {
                val bgDrawable = GradientDrawable()
                fillColor?.let { bgDrawable.setColor(it) }
                bgDrawable.cornerRadius = roundRadiusPx
                bgDrawable.setStroke(strokeWidthPx, context.getETColor(strokeColorRes))
                // The ripple is added only when a listener exists, so a button without one shows
                // no touch feedback.
                if (onClickListener != null) {
                    button.background = DrawableUtils.getRippleDrawable(appContext.getETColor(R.color.ripple), bgDrawable)
                } else {
                    button.background = bgDrawable
                }
            }
        }
    }

    fun buttonEnable(enable: Boolean) {
        this.holder?.itemView?.run {
            // The flag is recorded only when a holder exists, so calls made before the first bind
            // change nothing, and bind later applies whatever isEnable holds at that time.
            this@RoundedButtonMap.isEnable = enable
            val button = findViewById<AppCompatButton>(R.id.button)
            button?.isEnabled = enable
            if (isEnable) {
                button?.alpha = 1.0f
            } else {
                // A disabled button is dimmed to a quarter of its full opacity.
                button?.alpha = 0.25f
            }
        }

    }

}
