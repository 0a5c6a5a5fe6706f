package cz.jalmevel.et_kutils

import android.app.Activity

/**
 * These return the value unchanged, so a number already in pixels can be marked as such without
 * any conversion.
 */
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
/**
 * Despite its name, this converts Sp to Px, the same as Double.sp below.
 */
val Double.pxToPx get() = DisplayUtils.spToPx(this)

/**
 * redukce kodu
 */
val Int.sp get() = DisplayUtils.spToPx(this)
val Float.sp get() = DisplayUtils.spToPx(this)
val Double.sp get() = DisplayUtils.spToPx(this)

/**
 * Width and height in pixels come from the display of the given Activity.
 */
val Activity.displeyWidthPx get() = DisplayUtils.getDisplayWidthPx(this)

val Activity.displeyHeightPx get() = DisplayUtils.getDisplayHeightPx(this)

val Activity.statusBarHeight get() = DisplayUtils.getStatusBarHeight(this)

/**
 * Skrýt klávesnici
 */
fun Activity.hideSoftKeyboard(){ DisplayUtils.hideSoftKeyboard(this) }
