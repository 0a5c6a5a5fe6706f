package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import cz.jalmevel.cityguide.R

/**
 * Glide target of a list row thumbnail: the bitmap is cropped to a [sizePx] square with rounded
 * corners and a one pixel [borderColor] frame, and shown in the row's imageThumb. A result that
 * arrives after the row view was rebound to another widget is dropped.
 */
open class ThumbnailBitmapTarget(
    private val sizePx: Int,
    private val borderColor: Int,
    private val view: View,
    protected val widget: ListItemWidgetV2
) : CustomTarget<Bitmap>(sizePx, sizePx) {

    /**
     * Identity comparison: once this widget's holder is another view, or the view belongs to
     * another widget, every callback is ignored.
     */
    protected fun imageView(): AppCompatImageView? =
        if (widget.lastHolder?.itemView === view) view.findViewById(R.id.imageThumb) else null

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        imageView()?.setImageBitmap(framed(resource))
    }

    override fun onLoadStarted(placeholder: Drawable?) {
        imageView()?.setImageDrawable(placeholder)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        imageView()?.setImageDrawable(errorDrawable)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        imageView()?.setImageDrawable(placeholder)
    }

    private fun framed(source: Bitmap): Bitmap {
        val size = sizePx.toFloat()
        // Centre crop: the shorter side fills the square.
        val scale = maxOf(size / source.width, size / source.height)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            // For a 200×100 bitmap into 80 px: scale is max(0.4, 0.8) = 0.8, giving 160×80, moved
            // (80 - 160) / 2 = -40 px horizontally.
            postTranslate((size - source.width * scale) / 2f, (size - source.height * scale) / 2f)
        }
        // A new bitmap is drawn; the source is only read through the shader.
        val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // An eighth of the side, e.g. 10 px for an 80 px thumbnail.
        val radius = size / 8f
        val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(matrix)
            }
        }
        canvas.drawRoundRect(RectF(0f, 0f, size, size), radius, radius, imagePaint)
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = borderColor
        }
        // Inset by half a pixel so the 1 px stroke, centred on its path, lies fully inside the
        // bitmap instead of being half cut off.
        canvas.drawRoundRect(RectF(0.5f, 0.5f, size - 0.5f, size - 0.5f), radius, radius, borderPaint)
        return output
    }
}

/**
 * Target for a thumbnail loaded from its raw URL: when that load fails, the row's icon is shown
 * if it has one, otherwise the error placeholder.
 */
class FallbackBitmapTarget(
    sizePx: Int,
    borderColor: Int,
    view: View,
    widget: ListItemWidgetV2
) : ThumbnailBitmapTarget(sizePx, borderColor, view, widget) {

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // The icon is used first, the error placeholder only for a row without one.
        imageView()?.setImageDrawable(widget.icon?.getDrawable() ?: errorDrawable)
    }
}
