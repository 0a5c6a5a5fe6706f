/*
 * Shows a rating bar with an optional text input and reads the user's entries back from the most
 * recently bound view. bind stores the holder in lastHolder, and getRating and getDescription
 * query that holder's views, so both depend on bind having run first.
 */
package cz.jalmevel.cityguide.widget

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.iarcuschin.simpleratingbar.SimpleRatingBar

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class RatingEditWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId = R.layout.widget_rating_edit
    //holders
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
    var showTextInput: Boolean = true

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        lastHolder = holder
        lastHolder?.itemView?.run {
            findViewById<SimpleRatingBar>(R.id.ratingBar)?.setOnRatingBarChangeListener { _, _, _ -> }
        }

        // showTextInput is read only here, so changing it affects the view only at the next bind.
        holder.itemView.findViewById<TextInputLayout>(R.id.textTextInputLayout).visible(showTextInput)

    }

    fun getRating(): Int? {
        // Returns null before any bind, and the float rating is truncated, so 3.5 stars gives 3.
        return this.lastHolder?.itemView?.findViewById<SimpleRatingBar>(R.id.ratingBar)?.rating?.toInt()
    }

    fun getDescription(): String {
        // Calling toString on a null text yields the string "null" rather than an empty string.
        return lastHolder?.itemView?.findViewById<TextInputEditText>(R.id.textInputEditText)?.text.toString()
    }

}
