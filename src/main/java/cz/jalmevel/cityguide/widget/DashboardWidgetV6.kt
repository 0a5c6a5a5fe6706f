/*
 * Binds a dashboard tile: it sets the icon and title, sizes the title text from the tile's width,
 * builds a rounded background image and shows or hides a count bubble. The background follows a
 * fixed chain. vecBitmap rasterises the mask at the source bitmap's own size, maskBmp clips the
 * source to that mask, and a shadow is added only if configured before the image view receives the
 * result. Two guidelines position the bubble by percentage before its visibility is decided.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.drawable.toBitmap

import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.Floats
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.BitmapUtils
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.color

class DashboardWidgetV6 : BasicDashboardWidget() {
    override val viewLayoutId: Int = R.layout.widget_dashboard7

    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            val iconAppCompatImageView = findViewById<AppCompatImageView>(R.id.iconAppCompactImageView)
            iconAppCompatImageView.setImageDrawable(icon.drawable)

            // Adds the container's left and right margins, each counted as 0 when its layout
            // params carry no margins, so the text is scaled to the width actually left for
            // content.
            val margin = findViewById<ConstraintLayout>(R.id.containerCoordinatorLayout)
                    .layoutParams
                    .let{ (it as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0 } +
                    findViewById<ConstraintLayout>(R.id.containerCoordinatorLayout)
                            .layoutParams
                            .let{ (it as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0 }


            // Text size grows linearly with the remaining width converted to dp, multiplied by the
            // factor from Floats.get; doubling the usable width doubles the text size.
            val textSize = Floats.get(R.dimen.text_tile_constant) * DisplayUtils.pxToDp(computedWidth - margin)
            findViewById<TextView>(R.id.textView).also {
                it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
                it.text = section.title
                it.setTextColor(color(R.color.white))
            }

            // A supplied backgroundBitmap takes precedence; only when it is null is the icon from
            // the URL rasterised.
            val rawIcon = backgroundBitmap ?: Icon(c.tileBackgroundIconUrl).drawable.toBitmap()
            // The mask is rendered at the source's exact size because maskBmp draws both bitmaps
            // at the origin without any scaling.
            val mask = vecBitmap(R.drawable.icon_oval_square_00, rawIcon.width, rawIcon.height)
            val maskedIcon = maskBmp(rawIcon, mask)

            val imageTileBg = findViewById<AppCompatImageView>(R.id.imageTileBg)

            // A shadow is added only for a positive size; zero or a negative size keeps the masked
            // bitmap unchanged.
            imageTileBg.setImageBitmap(if (c.tileBackgroundShadowSize > 0)
                BitmapUtils.doShadow(maskedIcon, c.tileBackgroundShadowSize)
            else
                maskedIcon)

            imageTileBg.setBackgroundColor(Color.TRANSPARENT)

            findViewById<Guideline>(R.id.xGuideline).setGuidelinePercent(c.bubbleXPercent)
            findViewById<Guideline>(R.id.yGuideline).setGuidelinePercent(c.bubbleYPercent)

            // A null or zero count hides the bubble with GONE, so it takes no layout space. Any
            // other value, negatives included, shows an oval in the primary colour with the number
            // as text. Both branches set visibility, so a reused view never keeps a stale bubble.
            bubbleCount.let{ count ->
                if (count != null && count != 0) {
                    findViewById<TextView>(R.id.textBubble).also{ textBubble ->
                        textBubble.visibility = View.VISIBLE
                        GradientDrawable().let {
                            it.shape = GradientDrawable.OVAL
                            it.setColor(textBubble.color(R.color.primaryEtColor))
                            textBubble.background = it
                            textBubble.text = count.toString()
                        }
                    }
                } else {
                    findViewById<TextView>(R.id.textBubble).also{ textBubble ->
                        textBubble.visibility = View.GONE
                    }
                }
            }
        }
    }

    // Clip the source bitmap to the opaque area of the mask
    fun maskBmp(source: Bitmap, mask: Bitmap): Bitmap {
        // The output takes the source's size. Any part of a larger mask is cut off, and area not
        // covered by a smaller mask stays transparent.
        val maskedBmp = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(maskedBmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawBitmap(mask, 0f, 0f, paint)
        // SRC_IN keeps source pixels only where the mask already drew, weighted by the mask's
        // alpha, so fully transparent mask pixels stay transparent in the result.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, 0f, 0f, paint)
        paint.xfermode = null
        return maskedBmp
    }

    // Create a bitmap from vector at the given size
    fun vecBitmap(drawableRes: Int, w: Int, h: Int): Bitmap {
        val drawable = appContext.getETDrawable(drawableRes)
        val canvas = Canvas()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        canvas.setBitmap(bitmap)
        // If the drawable resolves to null, nothing is drawn and the bitmap stays fully
        // transparent, which makes maskBmp return a fully transparent image.
        drawable?.setBounds(0, 0, w, h)
        drawable?.draw(canvas)
        return bitmap
    }
}
