package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

object VectorUtils {
    /**
     * @param tv TextView
     * @param left resource id of drawable
     * @param tintLeft tint color of drawable
     */
    fun setCompoundDrawablesWithIntrinsicBoundsLeft(ctx: Context, tv: TextView, left: Int = 0, tintLeft: Int = 0): Boolean =
            setCompoundDrawablesWithIntrinsicBounds(ctx, tv, intArrayOf(left,0,0,0), intArrayOf(tintLeft,0,0,0))

    /**
     * @param tv TextView
     * @param right resource id of drawable
     * @param tintRight tint color of drawable
     */
    fun setCompoundDrawablesWithIntrinsicBoundsRight(ctx: Context, tv: TextView, right: Int = 0, tintRight: Int = 0): Boolean =
            setCompoundDrawablesWithIntrinsicBounds(ctx, tv, intArrayOf(0,0,right,0), intArrayOf(0,0,tintRight,0))

    /**
     * @param tv TextView
     * @param top resource id of drawable
     * @param tintTop tint color of drawable
     */
    fun setCompoundDrawablesWithIntrinsicBoundsTop(ctx: Context, tv: TextView, top: Int = 0, tintTop: Int = 0): Boolean =
            setCompoundDrawablesWithIntrinsicBounds(ctx, tv, intArrayOf(0,top,0,0), intArrayOf(tintTop,tintTop,tintTop,tintTop))

    /**
     * @param tv TextView
     * @param left resource id of drawable
     * @param tintLeft tint color of drawable
     * @param right resource id of drawable
     * @param tintRight tint color of drawable
     */
    fun setCompoundDrawablesWithIntrinsicBounds(ctx: Context, tv: TextView, left: Int?, tintLeft: Int?, right: Int?, tintRight: Int?): Boolean =
            setCompoundDrawablesWithIntrinsicBounds(ctx, tv, intArrayOf(left ?: 0,0,right ?: 0,0), intArrayOf(tintLeft ?: 0,0, tintRight ?: 0,0))

    /**
     * @param tv TextView
     * @param drawableRes resource ids of drawable
     * @param colorTints tint colors of drawable
     * @param deleteOriginals if some id of drawableRes is 0, do remove original drawable
     */
    @JvmOverloads
    fun setCompoundDrawablesWithIntrinsicBounds(ctx: Context, tv: TextView, drawableRes: IntArray, colorTints: IntArray, deleteOriginals: Boolean = true): Boolean{
        // Array positions follow setCompoundDrawables order: 0 left, 1 top, 2 right, 3 bottom.
        if (drawableRes.size != 4 || colorTints.size != 4) throw RuntimeException("Invalid size of arrays drawableRes and colorTints. lenght != 4")
        return try {
            val drawable = arrayOfNulls<Drawable>(4)
            val old = tv.compoundDrawables
            // A resource id of 0 means no drawable at that side; with deleteOriginals false the
            // current drawable is kept instead.
            for (i in 0..3) {
                if (drawableRes[i] == 0) {
                    if (deleteOriginals) {
                        drawable[i] = null
                    } else {
                        drawable[i] = old[i]
                    }
                } else {
                    // mutate() keeps the tint from spreading to other users of the same resource.
                    // If create returns null, the !! below throws and the method returns false.
                    drawable[i] = VectorDrawableCompat.create(tv.resources, drawableRes[i], tv.context.theme)?.mutate()
                    drawable[i] = DrawableCompat.wrap(drawable[i]!!)

                    // A tint of 0 leaves the drawable's own colours; a fully transparent colour
                    // therefore cannot be used as a tint.
                    if (colorTints[i] != 0) {
                        DrawableCompat.setTintMode(drawable[i]!!, PorterDuff.Mode.SRC_IN)
                        DrawableCompat.setTint(drawable[i]!!, colorTints[i])
                    }
                }
            }
            // The sides are set together, so they all change or, after an exception, none of them
            // does.
            tv.setCompoundDrawablesWithIntrinsicBounds(drawable[0], drawable[1], drawable[2], drawable[3])
            true
        } catch (e: Exception ) {
            false
        }
    }
}
