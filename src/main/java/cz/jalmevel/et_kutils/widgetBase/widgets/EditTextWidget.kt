package cz.jalmevel.et_kutils.widgetBase.widgets

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import cz.jalmevel.et_kutils.R

/**
 * A labelled text field. The typed text is kept in [text], so it survives recycling. The text is
 * valid when [validator] gives no error message and a required field is not blank; the error
 * message is shown under the field.
 *
 * A clickable field ([isClickable]) is not typed into: a tap calls [onClickListener] (e.g. to
 * open a picker that sets [text]).
 */
class EditTextWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_base_edit_text

    var title: String = ""
    var text: String = ""
    var inputType: Int = InputType.TYPE_CLASS_TEXT
    var imeOptions: Int = EditorInfo.IME_ACTION_DONE
    var isRequired: Boolean = false
    var isClickable: Boolean = false
    var delegate: IEditTextDelegate? = null
    /** Gives the error message for a text, or null when the text is fine. */
    var validator: ((String) -> String?)? = null

    /** The current text. */
    val textValue: String
        get() = text

    /**
     * Valid only when the validator has no message and a required field is not blank. For example,
     * "  " fails a required field even when the validator accepts it.
     */
    private fun isValid(): Boolean = validator?.invoke(text) == null && !(isRequired && text.isBlank())

    override fun bind(holder: DynamicViewHolder) {
        val layout = holder.itemView.findViewById<TextInputLayout>(R.id.widgetBaseTextInputLayout)
        val editText = holder.itemView.findViewById<TextInputEditText>(R.id.widgetBaseEditText)

        // The watcher of the widget bound before is dropped first, so setting this text does not
        // write into that widget.
        (editText.tag as? TextWatcher)?.let { editText.removeTextChangedListener(it) }

        // A required field is marked by " *" after its title, e.g. "Name *".
        layout.hint = if (isRequired) "$title *" else title
        // A bare variation (e.g. TYPE_TEXT_VARIATION_PERSON_NAME) is taken as a text variation.
        editText.inputType = if (inputType and InputType.TYPE_MASK_CLASS == 0)
            InputType.TYPE_CLASS_TEXT or inputType else inputType
        editText.imeOptions = imeOptions
        // The text is set before the new watcher is added, so filling the field on bind neither
        // rewrites text nor tells the delegate.
        editText.setText(text)
        layout.error = validator?.invoke(text)

        // A clickable field takes the tap on the field itself instead of the keyboard focus.
        editText.isFocusable = !isClickable
        editText.isFocusableInTouchMode = !isClickable
        editText.isCursorVisible = !isClickable
        // The listener goes on both the field and the row, so a tap anywhere on the row does the
        // same thing. A field that is not clickable clears both, so a recycled view keeps neither.
        editText.setOnClickListener(if (isClickable) onClickListener else null)
        holder.itemView.setOnClickListener(if (isClickable) onClickListener else null)

        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The change is kept in text first, so the delegate and a later bind both see this
                // value.
                text = s?.toString() ?: ""
                layout.error = validator?.invoke(text)
                delegate?.afterTextChanged(text, isValid())
            }
        }
        editText.addTextChangedListener(watcher)
        // The watcher is kept in the tag so the next bind of this view can remove it.
        editText.tag = watcher
    }
}
