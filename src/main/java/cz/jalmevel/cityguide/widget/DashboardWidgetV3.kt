package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.Floats
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor

/**
 * Dashboard tile (type 1 and the fallback): the icon in its own colours on the tile's piece of
 * the background bitmap, or on a light rounded square without one, and the title below it.
 */
class DashboardWidgetV3 : BasicDashboardWidget() {
    override val viewLayoutId: Int = R.layout.widget_dashboard_tile

    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            bindTileBackground(findViewById(R.id.tileBackgroundImageView), backgroundBitmap,
                context.getETColor(R.color.widget_tile_light))
            // Both horizontal paddings are subtracted before the title is sized; a missing padding
            // counts as zero.
            bindTileContent(this, icon.drawable, section.title, context.getETColor(R.color.widget_text_primary),
                computedWidth, (paddingLeftPx ?: 0) + (paddingRightPx ?: 0), bubbleCount)
        }
    }
}

/** The tile background: the bitmap piece when there is one, else a rounded square in [color]. */
internal fun bindTileBackground(imageView: AppCompatImageView, bitmap: Bitmap?, color: Int) {
    if (bitmap != null) {
        imageView.setImageBitmap(bitmap)
    } else {
        imageView.setImageDrawable(GradientDrawable().apply {
            cornerRadius = getDp(8f)
            setColor(color)
        })
    }
}

/** The tile's icon, its title in [textColor] sized by [bindTileTextSize], and its bubble. */
internal fun bindTileContent(tile: View, icon: Drawable?, title: String?, textColor: Int, computedWidth: Float,
                             horizontalPaddingPx: Int, bubbleCount: Int?) {
    tile.findViewById<AppCompatImageView>(R.id.iconAppCompactImageView).setImageDrawable(icon)
    tile.findViewById<TextView>(R.id.textView).also {
        it.text = title
        it.setTextColor(textColor)
        bindTileTextSize(it, computedWidth, horizontalPaddingPx)
    }
    bindBubble(tile.findViewById(R.id.textBubble), bubbleCount)
}

/**
 * Title size grows with the tile width, as in [DashboardWidgetV6]; a width not yet computed (-1)
 * keeps the layout's size.
 */
internal fun bindTileTextSize(textView: TextView, computedWidth: Float, horizontalPaddingPx: Int) {
    // Any width of 0 or less, such as -1, keeps the layout's size. Example: with
    // text_tile_constant 0.1 and 120 dp left after padding, the title is 12 dp.
    if (computedWidth > 0) {
        // The DIP unit is not scaled by the user's font size setting, unlike SP.
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            Floats.get(R.dimen.text_tile_constant) * DisplayUtils.pxToDp(computedWidth - horizontalPaddingPx)
        )
    }
}

/** A null or zero count hides the bubble, also on a recycled view that showed one. */
internal fun bindBubble(textBubble: TextView, count: Int?) {
    if (count != null && count != 0) {
        // Set to VISIBLE explicitly because a recycled view may still be GONE.
        textBubble.visibility = View.VISIBLE
        textBubble.text = count.toString()
        textBubble.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(textBubble.context.getETColor(R.color.primaryEtColor))
        }
    } else {
        textBubble.visibility = View.GONE
    }
}

/** The section colour, stored without the leading hash; null when missing or unreadable. */
internal fun sectionColorOf(section: SectionBrief): Int? =
    try {
        // parseColor throws IllegalArgumentException for an unreadable colour. It becomes null, so
        // the caller's fallback colour applies.
        section.color?.let { Color.parseColor("#$it") }
    } catch (e: IllegalArgumentException) {
        null
    }
