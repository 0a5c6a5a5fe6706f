package cz.jalmevel.et_kutils

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint

object BitmapUtils {

    /**
     * A copy of [bitmap] with a soft shadow of its opaque shape around it: the result is larger by
     * [shadowSizePx] on each side, and the shadow falls [shadowSizePx] / 2 lower than the image.
     */
    fun doShadow(bitmap: Bitmap, shadowSizePx: Int): Bitmap {
        val result = Bitmap.createBitmap(
            bitmap.width + 2 * shadowSizePx,
            bitmap.height + 2 * shadowSizePx,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(result)
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            maskFilter = BlurMaskFilter(shadowSizePx.toFloat(), BlurMaskFilter.Blur.NORMAL)
        }
        val offset = IntArray(2)
        // offset places the blurred alpha against the bitmap; it is negative, as the blur spreads
        // outward.
        val shadow = bitmap.extractAlpha(shadowPaint, offset)
        shadowPaint.maskFilter = null
        // The shadow is drawn at about 40% opacity (100 of 255).
        shadowPaint.alpha = 100
        // E.g. shadowSizePx 10: the image sits at (10, 10) and the shadow 5 px lower than it.
        canvas.drawBitmap(
            shadow,
            (shadowSizePx + offset[0]).toFloat(),
            (shadowSizePx + offset[1] + shadowSizePx / 2).toFloat(),
            shadowPaint
        )
        canvas.drawBitmap(bitmap, shadowSizePx.toFloat(), shadowSizePx.toFloat(), null)
        return result
    }
}
