/*
 * Builds the style and date filter dialog of a map screen from the options and prefs that its
 * parent screen keeps in a shared CityguideViewModel. Radio buttons and check boxes are made in
 * option order, so a list index links each view to its option. OK reads the views back by index,
 * builds new prefs objects by cloning, and posts each one only when something changed.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.FilterPrefs
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.viewModel.CityguideViewModel

/**
 * The style and date filter of a map screen: one choice among the map styles of its style-change
 * control, and a check per option of its feature-filter control. OK stores the choices in the
 * screen's styleFilterPrefs and dateFilterPrefs; the screen applies the chosen style.
 */
class MapboxMapDateFilterDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The section colour tints every button and the OK text.
        val tint = ColorStateList.valueOf(requireArguments().getInt(ARG_SECTION_COLOR))
        // The map screen's own view model, where it put the options and prefs of its section.
        val viewModel = ViewModelProvider(requireParentFragment())[CityguideViewModel::class.java]
        // Only style options of the Mapbox style URL type that have a value become choices, and
        // options without a value are dropped from both lists, which is what lets OK use value!!
        // later.
        val styleOptions = viewModel.styleFilterOptions.value.orEmpty()
            .filter { it.type == OptionType.MAPBOX_STYLE_URL.value && it.value != null }
        val dateOptions = viewModel.dateFilterOptions.value.orEmpty().filter { it.value != null }
        // Either prefs may be null; then all its views start unchecked and OK stores nothing for
        // it.
        val stylePrefs = viewModel.styleFilterPrefs.value
        val datePrefs = viewModel.dateFilterPrefs.value

        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // 20 dp at the sides and 10 dp at the top, in pixels; at density 2 that is 40 px and
            // 20 px.
            val padding = (resources.displayMetrics.density * 20).toInt()
            setPadding(padding, padding / 2, padding, 0)
        }
        val styleGroup = RadioGroup(requireContext())
        styleOptions.forEach { option ->
            styleGroup.addView(RadioButton(requireContext()).apply {
                // RadioGroup keeps its single choice by view id, so each button needs an id of its
                // own.
                id = View.generateViewId()
                text = option.name ?: option.value
                buttonTintList = tint
                isChecked = stylePrefs?.isChecked(option) == true
            })
        }
        content.addView(styleGroup)
        val dateChecks = dateOptions.map { option ->
            CheckBox(requireContext()).apply {
                text = option.name ?: option.value
                buttonTintList = tint
                isChecked = datePrefs?.isChecked(option) == true
                content.addView(this)
            }
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Zobrazení mapy")
            .setView(ScrollView(requireContext()).apply { addView(content) })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val chosenStyle = styleOptions.getOrNull(styleGroup.indexOfChild(styleGroup.findViewById(styleGroup.checkedRadioButtonId)))
                // The chosen style is found by the checked button's position in the group, which
                // equals its option's index; with no button checked it is null. New prefs are
                // posted only for a style other than the stored one, passing the chosen value and
                // the other styles' values.
                if (stylePrefs != null && chosenStyle != null && !stylePrefs.isChecked(chosenStyle)) {
                    val others = styleOptions.filter { it !== chosenStyle }.mapNotNull { it.value }
                    viewModel.styleFilterPrefs.postValue(stylePrefs.addRemoveAndClone(chosenStyle.value!!, others))
                }
                if (datePrefs != null) {
                    // Each changed box clones the prefs once, while unchanged boxes keep the same
                    // object, so the identity check below posts only if at least one box changed.
                    var newPrefs: FilterPrefs = datePrefs
                    dateOptions.forEachIndexed { index, option ->
                        if (dateChecks[index].isChecked != newPrefs.isChecked(option)) {
                            newPrefs = if (dateChecks[index].isChecked) newPrefs.addAndClone(option.value!!) else newPrefs.removeAndCLone(option.value!!)
                        }
                    }
                    if (newPrefs !== datePrefs) viewModel.dateFilterPrefs.postValue(newPrefs)
                }
            }
            .create()
        // The OK button exists only once the dialog is shown, so it is coloured here.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(tint)
        }
        return dialog
    }

    companion object {
        private const val ARG_SECTION_COLOR = "sectionColor"
        private const val ARG_SECTION_GUID = "sectionGuid"

        fun newInstance(sectionColor: Int, sectionGuid: Long) = MapboxMapDateFilterDialog().apply {
            arguments = Bundle().apply {
                putInt(ARG_SECTION_COLOR, sectionColor)
                putLong(ARG_SECTION_GUID, sectionGuid)
            }
        }
    }
}
