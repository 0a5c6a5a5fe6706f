package cz.jalmevel.et_kutils

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable

object DrawableUtils {

    /** [content] with a touch ripple of [rippleColor] clipped to it. */
    fun getRippleDrawable(rippleColor: Int, content: Drawable): Drawable =
        RippleDrawable(ColorStateList.valueOf(rippleColor), content, null)
}
