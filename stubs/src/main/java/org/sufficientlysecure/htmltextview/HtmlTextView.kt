// Stand-in for html-textview (org.sufficientlysecure.htmltextview.HtmlTextView), which no
// registry serves here: a TextView that shows HTML (android.text.Html through HtmlCompat) with
// clickable links.
package org.sufficientlysecure.htmltextview

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

open class HtmlTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /** Renders [html] and makes its links open on tap. */
    fun setHtml(html: String) {
        // Lacks the library's own tag handler for lists.
        text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        movementMethod = LinkMovementMethod.getInstance()
    }
}
