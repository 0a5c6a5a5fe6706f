package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import cz.jalmevel.et_kutils.R

/**
 * A titled drop-down over [texts] (value to the label shown). Picking an entry stores it in
 * [selectedItem] and tells [onSelected]; the entry shown first is [selectedItem] when it is one of
 * the values, and showing it again on a bind tells nothing. A hidden picker ([isHidden]) takes no
 * room.
 */
class TextPickerWidget<T> : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_base_text_picker

    var title: String = ""
    var texts: Map<T, String> = emptyMap()
    var selectedItem: T? = null
    var onSelected: ((T) -> Unit)? = null
    var isHidden: Boolean = false

    override fun bind(holder: DynamicViewHolder) {
        val itemView = holder.itemView
        // Visibility and height are both reset on every bind, so a recycled view shows again when
        // this picker is not hidden.
        itemView.visibility = if (isHidden) View.GONE else View.VISIBLE
        itemView.layoutParams = itemView.layoutParams.apply {
            height = if (isHidden) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        }

        itemView.findViewById<TextView>(R.id.widgetBaseText).text = title

        // Spinner positions follow the map's key order, so values[position] maps a picked row back
        // to its value.
        val values = texts.keys.toList()
        val spinner = itemView.findViewById<Spinner>(R.id.widgetBaseSpinner)
        // The old listener is removed before the adapter and selection change, so those changes
        // reach no listener.
        spinner.onItemSelectedListener = null
        spinner.adapter = ArrayAdapter(
            itemView.context,
            android.R.layout.simple_spinner_dropdown_item,
            values.map { texts[it] }
        )
        val selectedIndex = values.indexOf(selectedItem)
        if (selectedIndex >= 0) {
            spinner.setSelection(selectedIndex)
        }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val value = values[position]
                // A selection equal to the stored one, such as the one set above being reported
                // back, is ignored. So onSelected hears only real changes.
                if (value == selectedItem) return
                selectedItem = value
                onSelected?.invoke(value)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }
}
