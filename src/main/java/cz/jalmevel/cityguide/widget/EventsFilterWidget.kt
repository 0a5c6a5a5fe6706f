/*
 * Binds an events filter row: a card showing a title and a count, plus a cancel button that is
 * visible only while a cancel listener is set. The bindDefault override sets the background
 * colour, the padding and the card's click feedback, while bind fills in the content. Both read
 * the widget's mutable fields when called, so those fields must be set before binding for changes
 * to appear.
 */
package cz.jalmevel.cityguide.widget

import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class EventsFilterWidget(idStr: String): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, idStr) {
    override val viewLayoutId: Int = R.layout.widget_events_filter

    var cancelOnClick: View.OnClickListener? = null
    var title: String? = null
    var count: Int? = null

    override fun bindDefault(holder: DynamicViewHolder) {
        with(holder.itemView) {
            val colorStateList = AppCompatResources.getColorStateList(context, bgColorRes ?: Defaults.backgroundColor)
            setBackgroundColor(colorStateList.defaultColor)
            // Each side uses its configured padding or the Defaults value, reduced by 4 dp.
            val paddingLeft = (paddingLeftPx ?: Defaults.paddingLeft) - getDp(4)
            val paddingTop = (paddingTopPx ?: Defaults.paddingTop) - getDp(4)
            val paddingRight = (paddingRightPx ?: Defaults.paddingRight) - getDp(4)
            val paddingBottom = (paddingBottomPx ?: Defaults.paddingBottom) - getDp(4)

            setPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                paddingBottom
            )

            findViewById<CardView>(R.id.cardView).setOnClickListener(onClickListener)

            // The ripple foreground is handled only on API 23 and above; below that, the card's
            // foreground is left untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Feedback appears only when a click listener exists. Otherwise the foreground is
                // cleared, so a reused card does not keep the ripple from an earlier binding.
                if (onClickListener != null) {
                    val outValue = TypedValue()
                    // With resolveRefs set to true, the theme's selectableItemBackground is
                    // resolved to a drawable resource id, which is then loaded as the foreground.
                    findViewById<CardView>(R.id.cardView).context.theme.resolveAttribute(
                        android.R.attr.selectableItemBackground,
                        outValue, true
                    )
                    findViewById<CardView>(R.id.cardView).foreground =
                        ContextCompat.getDrawable(context, outValue.resourceId)
                } else
                    findViewById<CardView>(R.id.cardView).foreground = null
            }
        }
    }

    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.titleTextView).text = this@EventsFilterWidget.title
            // A null count sets null text, which leaves the count view empty.
            findViewById<TextView>(R.id.countTextView).text = count?.toString()

            findViewById<ImageButton>(R.id.cancelButton).apply {
                setOnClickListener(cancelOnClick)
            }
            // INVISIBLE rather than GONE keeps the button's space, so the row does not shift when
            // a cancel listener is added or removed.
            if (cancelOnClick == null)
                findViewById<ImageButton>(R.id.cancelButton).visibility = View.INVISIBLE
            else
                findViewById<ImageButton>(R.id.cancelButton).visibility = View.VISIBLE
        }
    }
}
