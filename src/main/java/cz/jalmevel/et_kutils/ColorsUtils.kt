package cz.jalmevel.et_kutils

import android.graphics.Color

object ColorsUtils {

    /** The colour with each RGB channel lowered by [percent] per cent; alpha is kept. */
    fun darken(color: Int, percent: Int): Int {
        // E.g. percent 20: factor 0.8, red 200 becomes 160; fractions are cut off.
        val factor = (100 - percent) / 100f
        return Color.argb(
            Color.alpha(color),
            (Color.red(color) * factor).toInt(),
            (Color.green(color) * factor).toInt(),
            (Color.blue(color) * factor).toInt()
        )
    }
}
