package cz.jalmevel.et_kutils.widgetBase.widgets.survay

import android.widget.TextView

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.model.Element
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * One survey question, at [index] of its page (also its id). The user's answer is kept in
 * [answer] (null until answered), so it survives recycling.
 */
abstract class BaseSurvayWidget(val index: Int) :
    MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(index.toLong(), index.toString()) {

    var element: Element? = null
    var answer: String? = null

    /** Shows the question title; the subclasses bind the input. */
    protected fun bindTitle(holder: DynamicViewHolder) {
        // Falls back to the element's name, then to "", so a recycled view never keeps another
        // question's title.
        holder.itemView.findViewById<TextView>(R.id.widgetBaseSurvayTitle).text =
            element?.title ?: element?.name ?: ""
    }
}
