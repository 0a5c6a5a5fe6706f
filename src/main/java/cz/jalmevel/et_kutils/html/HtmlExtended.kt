package cz.jalmevel.et_kutils.html

import android.text.Spanned

import androidx.core.text.HtmlCompat

/**
 * HTML to styled text, the same on every API level.
 */
object HtmlExtended {

    /**
     * The paragraph breaks the framework leaves after the last block are dropped, so the text ends
     * with its last visible character.
     */
    fun fromHtml(html: String): Spanned {
        // Legacy mode puts a blank line after each block, so without this a single paragraph would
        // end in two newlines.
        val spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        var end = spanned.length
        // Only trailing whitespace goes; leading whitespace stays, and an all-whitespace result
        // becomes empty.
        while (end > 0 && spanned[end - 1].isWhitespace()) {
            end--
        }
        return spanned.subSequence(0, end) as Spanned
    }
}
