package cz.jalmevel.et_kutils.widgetBase.widgets.survay

import android.widget.CheckBox
import android.widget.LinearLayout

import cz.jalmevel.et_kutils.R

/**
 * A question with any number of the element's choices; [answer] holds the checked ones joined by
 * ", " in the order of the choices (null when none is checked).
 */
class CheckBoxSurvayWidget(index: Int) : BaseSurvayWidget(index) {
    override val viewLayoutId = R.layout.widget_base_survay_checkbox

    /**
     * Checked choices live in the widget, not in the views, so they survive recycling.
     */
    private val checked = LinkedHashSet<String>()

    override fun bind(holder: DynamicViewHolder) {
        bindTitle(holder)
        val container = holder.itemView.findViewById<LinearLayout>(R.id.widgetBaseSurvayChoices)
        // The boxes are rebuilt on every bind, so a recycled view never keeps another question's
        // boxes.
        container.removeAllViews()
        val choices = element?.choices ?: emptyList()
        choices.forEach { choice ->
            container.addView(CheckBox(container.context).also {
                it.text = choice
                it.isChecked = choice in checked
                it.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) checked.add(choice) else checked.remove(choice)
                    // For example, with choices A, B, C and first C then A checked, the answer is
                    // "A, C". Unchecking all of them gives null, not "".
                    answer = choices.filter { c -> c in checked }.joinToString(", ").takeIf { a -> a.isNotEmpty() }
                }
            })
        }
    }
}
