/*
 * Plays a refresh drawable's vector animation for at least one second: startRefreshAnimation
 * stamps the start time, starts the animation and schedules stopRefreshAnimation, which ignores
 * calls made within 999 ms of the latest start.
 */
package cz.jalmevel.cityguide.utils

import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Handler
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETDrawable
import java.util.Date

class EtAnimator(drawableRes: Int) {
    val refreshDrawable: Drawable = getETDrawable(appContext, drawableRes)
    var animationStart: Date? = null

    fun startRefreshAnimation() {
        animationStart = Date()
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            (refreshDrawable as? AnimatedVectorDrawable)?.start()
        }
        // A stop requested at 400 ms is skipped; this delayed call at 1000 ms ends it.
        Handler().postDelayed({ stopRefreshAnimation() }, 1000)
    }

    fun stopRefreshAnimation() {
        animationStart?.run {
            if (Date().time - time > 999) {
                if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                    (refreshDrawable as? AnimatedVectorDrawable)?.stop()
                }
                animationStart = null
            }
        }
    }
}
