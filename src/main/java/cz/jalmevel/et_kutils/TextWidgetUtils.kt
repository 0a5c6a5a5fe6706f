package cz.jalmevel.et_kutils

import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

import cz.jalmevel.et_kutils.html.HtmlExtended

object TextWidgetUtils {

    /**
     * Shows [html] in [textView] with its links and the plain e-mail addresses in it clickable.
     * A click goes first to [onLinkClick] (url, index of the link in the text); unless that
     * returns true, e-mail links open an e-mail app and others a Custom Tab in [toolbarColor].
     */
    fun linkifyTextViewEmails(
        textView: TextView,
        html: String,
        toolbarColor: Int,
        onLinkClick: ((url: String, position: Int) -> Boolean)?
    ) {
        // Linkify drops the URLSpans already present, so the HTML anchors are collected first
        // and put back afterwards.
        val builder = SpannableStringBuilder(HtmlExtended.fromHtml(html))
        val anchors = builder.getSpans(0, builder.length, URLSpan::class.java)
        // A copy: spans later set on spannable leave builder alone, so the anchor positions read
        // from it stay valid.
        val spannable = SpannableString(builder)
        Linkify.addLinks(spannable, Linkify.EMAIL_ADDRESSES)
        anchors.forEach { span ->
            spannable.setSpan(span, builder.getSpanStart(span), builder.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Every link, in text order, is replaced by one that handles the click here.
        spannable.getSpans(0, spannable.length, URLSpan::class.java)
            .sortedBy { spannable.getSpanStart(it) }
            .forEachIndexed { position, span ->
                val start = spannable.getSpanStart(span)
                val end = spannable.getSpanEnd(span)
                val url = span.url
                // Removed so that only the handler below runs on a click.
                spannable.removeSpan(span)
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // position counts links in text order from 0, e-mail addresses included.
                        if (onLinkClick?.invoke(url, position) == true) return
                        if (url.startsWith("mailto:")) {
                            // mailto links go to an e-mail app, never to the Custom Tab.
                            IntentUtils.startSafe(widget.context, Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                        } else {
                            ChromeTabUtils.launch(url, toolbarColor, widget.context)
                        }
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

        textView.text = spannable
        // Without this movement method the links show but clicks do nothing.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
