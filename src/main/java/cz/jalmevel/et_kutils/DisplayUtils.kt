/*
 * Converts between dp, sp and pixels with the system display metrics, reports display and
 * status-bar sizes, and hides the soft keyboard; the extension properties below forward to these
 * methods. Int overloads round to the nearest pixel by adding 0.5 before truncating, while Float
 * and Double overloads keep the fraction.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager

/**
 * Unit conversions with the display metrics of the device, and display sizes.
 */
object DisplayUtils {

    /**
     * Read from the system resources on each call, not from any Activity's configuration; the
     * Activity overloads below use the Activity's own resources.
     */
    private val metrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    /** Whole pixels are rounded to the nearest one. */
    fun dpToPx(dp: Int): Int = (dp * metrics.density + 0.5f).toInt()

    /**
     * No rounding here: at density 2.625, 10f dp gives 26.25 px, while the Int overload gives
     * (26.25 + 0.5).toInt() = 26.
     */
    fun dpToPx(dp: Float): Float = dp * metrics.density

    fun dpToPx(dp: Double): Double = dp * metrics.density

    /**
     * At density 2.625, 27 px is 10.29 dp, which rounds to 10.
     */
    fun pxToDp(px: Int): Int = (px / metrics.density + 0.5f).toInt()

    fun pxToDp(px: Float): Float = px / metrics.density

    fun pxToDp(px: Double): Double = px / metrics.density

    /**
     * applyDimension also applies the user's font scale, so larger system text gives more pixels
     * for the same sp.
     */
    fun spToPx(sp: Int): Int = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), metrics) + 0.5f).toInt()

    fun spToPx(sp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics)

    fun spToPx(sp: Double): Double = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), metrics).toDouble()

    /** Width of the whole display in pixels. */
    val displayWidthPx: Int
        /**
         * The JvmName keeps this getter from clashing with getDisplayWidthPx() below, which has
         * the same JVM signature.
         */
        @JvmName("displayWidthPx") get() = metrics.widthPixels

    fun getDisplayWidthPx(): Int = displayWidthPx

    fun getDisplayWidthPx(activity: Activity): Int = activity.resources.displayMetrics.widthPixels

    fun getDisplayHeightPx(activity: Activity): Int = activity.resources.displayMetrics.heightPixels

    /** 0 when the system has no status bar height. */
    fun getStatusBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    fun hideSoftKeyboard(activity: Activity) {
        // Falls back to the decor view when nothing has focus, so there is still a window token to
        // pass.
        val view = activity.currentFocus ?: activity.window.decorView
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

val Float.px get() = this
val Int.px get() = this
val Double.px get() = this

/**
 * Převede Dp na Px
 */
val Int.dpToPx get() = DisplayUtils.dpToPx(this)
val Float.dpToPx get() = DisplayUtils.dpToPx(this)
val Double.dpToPx get() = DisplayUtils.dpToPx(this)

/**
 * redukce kodu
 */
val Int.dp get() = DisplayUtils.dpToPx(this)
val Float.dp get() = DisplayUtils.dpToPx(this)
val Double.dp get() = DisplayUtils.dpToPx(this)

/**
 * Převede Px na Dp
 */
val Int.pxToDp get() = DisplayUtils.pxToDp(this)
val Float.pxToDp get() = DisplayUtils.pxToDp(this)
val Double.pxToDp get() = DisplayUtils.pxToDp(this)

/**
 * Převede Sp na Px
 */
val Int.spToPx get() = DisplayUtils.spToPx(this)
val Float.spToPx get() = DisplayUtils.spToPx(this)
val Double.spToPx get() = DisplayUtils.spToPx(this)

/**
 * redukce kodu
 */
val Int.sp get() = DisplayUtils.spToPx(this)
val Float.sp get() = DisplayUtils.spToPx(this)
val Double.sp get() = DisplayUtils.spToPx(this)

/**
 * Reads the Activity's resources, unlike displayWidthPx, which reads the system metrics.
 */
val Activity.displeyWidthPx get() = DisplayUtils.getDisplayWidthPx(this)

val Activity.displeyHeightPx get() = DisplayUtils.getDisplayHeightPx(this)

val Activity.statusBarHeight get() = DisplayUtils.getStatusBarHeight(this)

/**
 * Skrýt klávesnici
 */
fun Activity.hideSoftKeyboard(){ DisplayUtils.hideSoftKeyboard(this) }
