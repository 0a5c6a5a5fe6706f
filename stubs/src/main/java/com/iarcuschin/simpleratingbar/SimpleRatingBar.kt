// Stand-in for SimpleRatingBar (com.iarcuschin.simpleratingbar.SimpleRatingBar), which no
// registry serves here: a View that holds a rating of 0..numberOfStars in steps of stepSize,
// draws it as a row of stars (filled part gold, rest grey), lets the user set it by touching or
// dragging across the stars (unless isIndicator) and reports each change to its listener.
package com.iarcuschin.simpleratingbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Unlike the library, no srb_ XML attributes are read: stars, step, rating and colours come only
 * from code and the defaults below.
 */
open class SimpleRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnRatingBarChangeListener {
        fun onRatingChanged(simpleRatingBar: SimpleRatingBar, rating: Float, fromUser: Boolean)
    }

    private var listener: OnRatingBarChangeListener? = null

    var numberOfStars: Int = 5
        set(value) {
            field = value
            if (rating > value) rating = value.toFloat()
            requestLayout()
            invalidate()
        }

    /** Ratings set by touch are rounded up to a multiple of this step. */
    var stepSize: Float = 1f

    /** An indicator only shows its rating; touches do not change it. */
    var isIndicator: Boolean = false

    /** Each change is reported to the listener; fromUser is true only for touches. */
    var rating: Float = 0f
        set(value) {
            field = value.coerceIn(0f, numberOfStars.toFloat())
            invalidate()
            listener?.onRatingChanged(this, field, changingFromUser)
        }

    private var changingFromUser = false

    private val starSizePx = STAR_SIZE_DP * resources.displayMetrics.density
    private val gapPx = STAR_GAP_DP * resources.displayMetrics.density
    private val starPath = Path()
    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = EMPTY_COLOR; style = Paint.Style.FILL }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = FILL_COLOR; style = Paint.Style.FILL }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = BORDER_COLOR
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
    }

    fun setOnRatingBarChangeListener(listener: OnRatingBarChangeListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wantedWidth = (numberOfStars * starSizePx + (numberOfStars - 1).coerceAtLeast(0) * gapPx).toInt() +
                paddingLeft + paddingRight
        val wantedHeight = starSizePx.toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (numberOfStars <= 0) return
        val size = currentStarSize()
        for (i in 0 until numberOfStars) {
            val left = paddingLeft + i * (size + gapPx)
            val top = paddingTop.toFloat()
            buildStar(left, top, size)
            canvas.drawPath(starPath, emptyPaint)
            // The part of this star covered by the rating, from its left edge.
            val fill = (rating - i).coerceIn(0f, 1f)
            if (fill > 0f) {
                canvas.save()
                canvas.clipRect(left, top, left + size * fill, top + size)
                canvas.drawPath(starPath, fillPaint)
                canvas.restore()
            }
            canvas.drawPath(starPath, borderPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isIndicator || numberOfStars <= 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val size = currentStarSize()
                val starsWidth = numberOfStars * size + (numberOfStars - 1) * gapPx
                val fraction = ((event.x - paddingLeft) / starsWidth).coerceIn(0f, 1f)
                val raw = fraction * numberOfStars
                val stepped = if (stepSize > 0f) ceil(raw / stepSize) * stepSize else raw
                val newRating = stepped.coerceIn(0f, numberOfStars.toFloat())
                if (newRating != rating) {
                    changingFromUser = true
                    rating = newRating
                    changingFromUser = false
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /** The star size that fits the measured size, at most the default size. */
    private fun currentStarSize(): Float {
        val availableWidth = (width - paddingLeft - paddingRight).toFloat()
        val availableHeight = (height - paddingTop - paddingBottom).toFloat()
        if (availableWidth <= 0f || availableHeight <= 0f) return starSizePx
        val byWidth = (availableWidth - (numberOfStars - 1) * gapPx) / numberOfStars
        return min(starSizePx, min(byWidth, availableHeight))
    }

    /** A five-pointed star inside the square at ([left], [top]) with side [size]. */
    private fun buildStar(left: Float, top: Float, size: Float) {
        starPath.reset()
        val cx = left + size / 2
        val cy = top + size / 2
        val outer = size / 2
        val inner = outer * INNER_RADIUS_RATIO
        for (k in 0 until 10) {
            val radius = if (k % 2 == 0) outer else inner
            val angle = Math.toRadians(-90.0 + k * 36.0)
            val x = cx + (radius * cos(angle)).toFloat()
            val y = cy + (radius * sin(angle)).toFloat()
            if (k == 0) starPath.moveTo(x, y) else starPath.lineTo(x, y)
        }
        starPath.close()
    }

    private companion object {
        const val STAR_SIZE_DP = 32f
        const val STAR_GAP_DP = 4f
        const val INNER_RADIUS_RATIO = 0.4f
        val FILL_COLOR = Color.parseColor("#FFC107")
        val EMPTY_COLOR = Color.parseColor("#E0E0E0")
        val BORDER_COLOR = Color.parseColor("#FFA000")
    }
}
