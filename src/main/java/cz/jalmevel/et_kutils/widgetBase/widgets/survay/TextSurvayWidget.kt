/*
 * Shows a free-text question. bind drops the watcher that the last bind left in the EditText's tag
 * and fills the field from answer. It then adds a fresh watcher for this widget and keeps it in
 * the tag, so the next bind can remove it.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets.survay

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import cz.jalmevel.et_kutils.R

/**
 * A question answered by free text.
 */
class TextSurvayWidget(index: Int) : BaseSurvayWidget(index) {
    override val viewLayoutId = R.layout.widget_base_survay_text

    override fun bind(holder: DynamicViewHolder) {
        bindTitle(holder)
        val editText = holder.itemView.findViewById<EditText>(R.id.widgetBaseSurvayEditText)
        // The watcher of the widget bound before goes first, so it does not get this text.
        (editText.tag as? TextWatcher)?.let { editText.removeTextChangedListener(it) }
        // The text is set before the new watcher exists, so filling in the stored answer never
        // writes back into answer.
        editText.setText(answer ?: "")
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                answer = s?.toString()
            }
        }
        editText.addTextChangedListener(watcher)
        editText.tag = watcher
    }
}
