/*
 * A list-row widget that shows a block of text, either set as is or handed to TextWidgetUtils for
 * HTML and link handling, inside the widget_text layout. Callers set the public properties before
 * the row is bound. bindDefault only sets the text colour, while bind pushes every other property
 * onto the HtmlTextView and the content LinearLayout on each call. Optional styling such as
 * background, line spacing, typeface style, font and link colour is applied only when its property
 * is non-null. A null therefore leaves whatever an earlier bind put on the same view.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat

import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.TextWidgetUtils
import cz.jalmevel.et_kutils.VectorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.html.HtmlExtended

import org.sufficientlysecure.htmltextview.HtmlTextView

open class TextWidgetWithChromeTab
    : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    open var forceHtml = false
    var text = ""
    open var gravity = Gravity.LEFT
    // Converted from 14sp once, when the widget is created; bind applies it with COMPLEX_UNIT_PX
    // so the value is not scaled a second time.
    var textSizePx: Float = DisplayUtils.spToPx(14f)
    // A style constant, not a font: bind passes it to setTypeface together with the view's current
    // typeface.
    var typeface: Int? = null
    var fontRes: Int? = null
    var linespacingMultiplier: Float? = null
    var textColorRes: Int? = null
    var backgroundColorRes: Int? = null
    // Read only on the HTML path, where it is passed to TextWidgetUtils.linkifyTextViewEmails with
    // onLinkClick.
    var toolbarColor = Color.WHITE
    var linkColor: Int? = null
    var onLinkClick: ((url: String, position: Int) -> Boolean)? = null

    // The listener takes the link click (index of the link in the text, url), so the default
    // Custom Tab does not open as well. Another JVM name, as the setter of onLinkClick has this one.
    @JvmName("setOnLinkClickListener")
    fun setOnLinkClick(listener: (position: Int, url: String) -> Unit) {
        // The wrapper swaps the argument order to match onLinkClick and always returns true.
        onLinkClick = { url, position -> listener(position, url); true }
    }
    var textAllCaps = false
    var drawableRight: Int? = null
    // Passed to VectorUtils on every bind, even when drawableRight is null.
    var drawableRightColorRes: Int = R.color.black
    var drawableLeft: Int? = null
    var drawableLeftColorRes: Int = R.color.black
    override val viewLayoutId = R.layout.widget_text

    // The parent's default binding runs first, then the colour comes from textColorRes or
    // Defaults.textColor, loaded as a ColorStateList through the application context.
    override fun bindDefault(holder: DynamicViewHolder) {
        super.bindDefault(holder)

        val itemView = holder.itemView

        itemView.findViewById<HtmlTextView>(R.id.textView).setTextColor(
            AppCompatResources.getColorStateList(
                itemView.context.applicationContext,
                textColorRes ?: Defaults.textColor
            )
        )
    }

    override fun bind(holder: DynamicViewHolder) {
        val itemView = holder.itemView

        // When backgroundColorRes is null, the background is not reset.
        if (backgroundColorRes != null) {
            itemView.setBackgroundColor(
                appContext.getETColor(
                    backgroundColorRes!!
                )
            )
        }

        itemView.findViewById<HtmlTextView>(R.id.textView).gravity = gravity

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // fontFeatureSettings exists from API 21. "lnum" requests lining numerals, so digits
            // sit on the baseline at cap height.
            itemView.findViewById<HtmlTextView>(R.id.textView).fontFeatureSettings = "lnum"
        }

        itemView.findViewById<HtmlTextView>(R.id.textView).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            textSizePx
        )

        // HTML handling runs when forceHtml is set, when the text holds both "<" and ">", both
        // "&lt;" and "&gt;", or "&nbsp;"; any other text, including empty, is set verbatim so
        // literal angle brackets stay visible.
        if (text.isNotEmpty() && (forceHtml || text.contains("<") && text.contains(">") || (text.contains(
                "&lt;"
            ) && text.contains("&gt;")) || text.contains("&nbsp;"))
        ) {
            // Because && binds tighter than ||, "1 < 2" has no ">" and is set verbatim, while
            // "a&nbsp;b" takes this HTML path even though forceHtml is false.
            TextWidgetUtils.linkifyTextViewEmails(
                itemView.findViewById(R.id.textView),
                text,
                toolbarColor,
                onLinkClick
            )
        } else {
            itemView.findViewById<HtmlTextView>(R.id.textView).setText(text)
        }

        if (linespacingMultiplier != null) {
            // An added spacing of 0 means only the multiplier changes the line height.
            itemView.findViewById<HtmlTextView>(R.id.textView).setLineSpacing(
                0f,
                linespacingMultiplier!!
            )
        }
        if (typeface != null) {
            itemView.findViewById<HtmlTextView>(R.id.textView).setTypeface(
                itemView.findViewById<HtmlTextView>(R.id.textView).typeface,
                typeface!!
            )
        }
        if (fontRes != null) {
            itemView.findViewById<HtmlTextView>(R.id.textView).setTypeface(
                ResourcesCompat.getFont(
                    itemView.context,
                    fontRes!!
                )
            )
        }
        if (linkColor != null) {
            itemView.findViewById<HtmlTextView>(R.id.textView).setLinkTextColor(linkColor!!)
        }
        // Always assigned, unlike the nullable styles, so a false value clears caps left by an
        // earlier bind.
        itemView.findViewById<HtmlTextView>(R.id.textView).isAllCaps = textAllCaps

        if (onClickListener != null) {
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).isClickable = true
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).setOnClickListener(
                onClickListener
            )
        } else {
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).isClickable = false
            // Clearing both the flag and the listener keeps a reused view from firing a stale
            // click handler.
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).setOnClickListener(null)
        }

        // Called on every bind with possibly null drawable ids, so VectorUtils decides what a null
        // side shows.
        VectorUtils.setCompoundDrawablesWithIntrinsicBounds(
            holder.itemView.context, itemView.findViewById<HtmlTextView>(R.id.textView),
            drawableLeft,
            drawableLeftColorRes,
            drawableRight,
            drawableRightColorRes
        )
    }

    // Linkifies plain URLs while keeping the links already present in the HTML
    private fun linkifyHtml(html: String, linkifyMask: Int): Spannable {
        // The URLSpans parsed from the HTML are collected before Linkify.addLinks runs, because
        // addLinks removes existing URLSpans from the spannable it changes.
        val builder = SpannableStringBuilder(HtmlExtended.fromHtml(html))
        val spans = builder.getSpans(0, builder.length, URLSpan::class.java)
        val spannable = SpannableString(builder)
        Linkify.addLinks(spannable, linkifyMask)
        for (span in spans) {
            val spanEnd = builder.getSpanEnd(span)
            // Each HTML link is put back at its start and end in the builder; the offsets still
            // match because the SpannableString copies the builder's text.
            spannable.setSpan(span, builder.getSpanStart(span), spanEnd, 0)
        }
        return spannable
    }

}
