/*
 * Shows a single-choice question. bind rebuilds one RadioButton per choice and checks the one
 * equal to the stored answer. Each button's listener writes its choice into answer, so the choice
 * survives rebinding.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets.survay

import android.widget.RadioButton
import android.widget.RadioGroup

import cz.jalmevel.et_kutils.R

/**
 * A question with one answer out of the element's choices.
 */
class RadioButtonSurvayWidget(index: Int) : BaseSurvayWidget(index) {
    override val viewLayoutId = R.layout.widget_base_survay_radio

    override fun bind(holder: DynamicViewHolder) {
        bindTitle(holder)
        val group = holder.itemView.findViewById<RadioGroup>(R.id.widgetBaseSurvayChoices)
        // Clears the group listener before the buttons are removed and rebuilt, so that this churn
        // reports nothing.
        group.setOnCheckedChangeListener(null)
        group.removeAllViews()
        element?.choices?.forEach { choice ->
            group.addView(RadioButton(group.context).also {
                it.text = choice
                it.isChecked = choice == answer
                it.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) answer = choice
                }
            })
        }
    }
}
