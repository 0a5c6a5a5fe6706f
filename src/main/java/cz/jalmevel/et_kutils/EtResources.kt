package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment

/** Dp to px, rounded to whole pixels. */
fun getDp(dp: Int): Int = DisplayUtils.dpToPx(dp)

/**
 * Not rounded, unlike the Int form.
 */
fun getDp(dp: Float): Float = DisplayUtils.dpToPx(dp)

/**
 * The JvmName keeps this apart from getDp(Int) above, which compiles to the same Java signature.
 */
@JvmName("getDpOf")
fun Int.getDp(): Int = DisplayUtils.dpToPx(this)

@JvmName("getDpOf")
fun Float.getDp(): Float = DisplayUtils.dpToPx(this)

/**
 * Property form of the same conversion, e.g. 10.getDp.
 */
val Int.getDp: Int get() = DisplayUtils.dpToPx(this)

/** Colour of a colour resource, resolved with the view's context. */
fun View.color(@ColorRes res: Int): Int = ContextCompat.getColor(context, res)

fun getETColor(context: Context, @ColorRes res: Int): Int = ContextCompat.getColor(context, res)

@JvmName("getETColorOf")
fun Context.getETColor(@ColorRes res: Int): Int = getETColor(this, res)

/** Colour of a colour resource, resolved with [appContext]. */
fun etColor(@ColorRes res: Int): Int = getETColor(appContext, res)

fun EtColorRes(@ColorRes res: Int): Int = getETColor(appContext, res)

/**
 * The drawable of a resource (vectors included), as a mutated copy tinted with [tint] when given;
 * throws when the resource does not exist.
 */
fun getETDrawable(context: Context, @DrawableRes res: Int, tint: Int? = null): Drawable {
    // mutate() gives this drawable its own state, so a tint does not reach other drawables of the
    // same resource.
    val drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, res)!!.mutate())
    tint?.let { DrawableCompat.setTint(drawable, it) }
    return drawable
}

/**
 * Never null despite the type; a missing resource throws instead.
 */
@JvmName("getETDrawableOf")
fun Context.getETDrawable(@DrawableRes res: Int, tint: Int? = null): Drawable? = getETDrawable(this, res, tint)

fun etDrawable(@DrawableRes res: Int, tint: Int? = null): Drawable? = getETDrawable(appContext, res, tint)

/** Null while the fragment has no context. */
fun etDrawable(fragment: Fragment, @DrawableRes res: Int, tint: Int? = null): Drawable? =
    fragment.context?.let { getETDrawable(it, res, tint) }

/** The drawable drawn into a bitmap of its intrinsic size; a shape without a size is drawn at 24dp. */
fun getETBitmap(context: Context, @DrawableRes res: Int): Bitmap {
    val drawable = getETDrawable(context, res)
    // 24 dp in pixels, e.g. 63 px at density 2.625.
    val size = getDp(24)
    return drawable.toBitmap(
        drawable.intrinsicWidth.takeIf { it > 0 } ?: size,
        drawable.intrinsicHeight.takeIf { it > 0 } ?: size
    )
}
