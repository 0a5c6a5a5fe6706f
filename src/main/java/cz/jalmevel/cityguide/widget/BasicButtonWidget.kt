/*
 * Binds a button row from its public properties: a title with a style and color, an optional
 * tinted icon, an optional arrow, and a subtitle. Callers set the properties before bind runs, and
 * bind copies them into the views of the inflated layout.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.view.View

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlinx.android.synthetic.main.widget_basic_button.view.*

class BasicButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId: Int = R.layout.widget_basic_button
    var hideArrow: Boolean = false
    var typeFace: Int = Typeface.NORMAL
    var title: String = ""
    var textColor: Int? = null
    var tintColor: Int? = null

    var iconUrl: String? = null
    var iconSize: Int = getDp(16)
    var iconRightMargin: Int = getDp(16)
    var subtitle: String? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val viewTree = holder.itemView
        super.bindDefault(holder)

        // Derives the typeface from the view's current one and applies the typeFace style, such as
        // Typeface.NORMAL or BOLD.
        viewTree.titleTextView.setTypeface(Typeface.create(viewTree.titleTextView.typeface, typeFace))
        // Only these three HTML break spellings become newlines; any other markup stays as literal
        // text.
        viewTree.titleTextView.text = title
            .replace("<br>", "\n")
            .replace("<br />", "\n")
            .replace("<br/>", "\n")

        // A null textColor leaves the current colors of both text views unchanged.
        this.textColor?.let {
            viewTree.titleTextView.setTextColor(it)
            viewTree.subtitleTitleTextView.setTextColor(it)
        }

        viewTree.arrowAppCompactImageView.visible(!hideArrow)

        if (iconUrl != null) {
            viewTree.iconAppCompactImageView.visibility = View.VISIBLE
            viewTree.iconAppCompactImageView.setImageDrawable(
                Icon(
                    iconResName = iconUrl,
                    tintColor = tintColor
                ).drawable
            )

            viewTree.iconAppCompactImageView.layoutParams =
                viewTree.iconAppCompactImageView.layoutParams.apply {
                    // The margin is added to the width rather than set as a layout margin, so with
                    // the defaults of 16 dp + 16 dp the view is 32 dp wide and 16 dp tall.
                    this.width = iconSize + iconRightMargin
                    this.height = iconSize
                }
        } else {
            viewTree.iconAppCompactImageView.visibility = View.GONE
        }

        (!subtitle.isNullOrBlank()).let { state ->
            if (state) {
                viewTree.subtitleTitleTextView.text = subtitle
            }

            viewTree.subtitleTitleTextView.visible(state)
        }
    }
}
