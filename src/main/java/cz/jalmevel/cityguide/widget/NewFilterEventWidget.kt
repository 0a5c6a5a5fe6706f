/*
 * Renders a card row that shows a settable title. bindDefault takes background colour and padding
 * from the widget's optional fields and falls back to Defaults for each one left null. It also
 * hands the shared onClickListener to the card and sets or clears its pressed-state foreground to
 * match. bind writes title into the title text view.
 */
package cz.jalmevel.cityguide.widget

import android.os.Build
import android.util.TypedValue
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class NewFilterEventWidget(idStr: String) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, idStr) {

    override val viewLayoutId = R.layout.widget_new_filter_event
    var title: String? = null

    override fun bindDefault(holder: DynamicViewHolder) {
        holder.itemView.run {
            //standard widget things
            val colorState = AppCompatResources.getColorStateList(context, bgColorRes ?: Defaults.backgroundColor)
            setBackgroundColor(colorState.defaultColor)
            // Each side falls back on its own, so setting only paddingTopPx keeps the other three
            // sides at their Defaults values.
            setPadding(paddingLeftPx ?: Defaults.paddingLeft,
                    paddingTopPx ?: Defaults.paddingTop,
                    paddingRightPx ?: Defaults.paddingRight,
                    paddingBottomPx ?: Defaults.paddingBottom
            )

            //click listener
            findViewById<CardView>(R.id.cardView).setOnClickListener(onClickListener)
            //clickable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above, a clickable card gets the theme's selectableItemBackground
                // as its foreground, and a non-clickable one has it cleared so an earlier ripple
                // does not stay; below 23 the foreground is left as it is.
                if (onClickListener != null) {
                    val outValue = TypedValue()
                    // With resolveRefs set to true, outValue.resourceId holds the drawable
                    // resource that the theme attribute points to.
                    findViewById<CardView>(R.id.cardView).context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                    findViewById<CardView>(R.id.cardView).foreground  =
                        ContextCompat.getDrawable(context, outValue.resourceId)
                } else {
                    findViewById<CardView>(R.id.cardView).foreground = null
                }

            }
        }
    }

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.apply {
            // A null title leaves the text view empty.
            findViewById<TextView>(R.id.titleTextView).text = title
        }
    }

}
