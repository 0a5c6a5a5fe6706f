package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.TextView

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Header of a group of list rows, with a button on the right that is shown only with a non-blank
 * [buttonText] and runs [action].
 */
class ListHeaderWidget(
    id: Long = -1,
    idStr: String = ""
) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, idStr) {

    override val viewLayoutId: Int = R.layout.widget_list_header

    var headerText: String = ""
    var buttonText: String = ""
    var action: (() -> Unit)? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.headerTextView).text = headerText
            findViewById<TextView>(R.id.headerButtonTextView).also { button ->
                button.text = buttonText
                // A blank button text hides the button even when action is set.
                button.visible(buttonText.isNotBlank())
                // A null action sets a null listener, which clears the one left from an earlier
                // bind of a recycled view.
                button.setOnClickListener(action?.let { a -> View.OnClickListener { a() } })
            }
        }
    }
}
