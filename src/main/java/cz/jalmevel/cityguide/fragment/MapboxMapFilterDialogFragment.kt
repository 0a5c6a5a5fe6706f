package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.FilterPrefs
import cz.jalmevel.cityguide.viewModel.CityguideViewModel

/**
 * The layer filter of a map screen: a check per option of its layer-filter control. OK stores the
 * choice in the screen's filterPrefs, marks new options as seen and shows or hides each option's
 * layers (the option value lists layer ids) through AdvancedMapFragment.showLayers.
 */
class MapboxMapFilterDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Used to mark new options as seen and to read the prefs again.
        val sectionGuid = requireArguments().getLong(ARG_SECTION_GUID)
        // The map screen's own view model, where it put the options and prefs of its section.
        val viewModel = ViewModelProvider(requireParentFragment())[CityguideViewModel::class.java]
        // Options without a value are dropped, so option.value!! below cannot fail.
        val options = viewModel.filterOptions.value.orEmpty().filter { it.value != null }
        val prefs = viewModel.filterPrefs.value
        // The starting checks come from the prefs, or all unchecked without prefs. The list
        // listener keeps them current.
        val checked = BooleanArray(options.size) { prefs?.isChecked(options[it]) ?: false }

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Vrstvy mapy")
            .setMultiChoiceItems(options.map { it.name ?: it.value }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                var newPrefs = prefs ?: return@setPositiveButton
                // showLayers runs for every option, changed or not, so each option's layers follow
                // its check.
                options.forEachIndexed { index, option ->
                    val value = option.value!!
                    if (checked[index] != newPrefs.isChecked(option)) {
                        newPrefs = if (checked[index]) newPrefs.addAndClone(value) else newPrefs.removeAndCLone(value)
                    }
                    (parentFragment as? AdvancedMapFragment)?.showLayers(value, checked[index])
                }
                // Pressing OK counts every new option as noticed.
                newPrefs.newOptionsPredicates.forEach { FilterPrefs.optionNoticed(sectionGuid, it) }
                // newPrefs only drives the compare and the new-option list. What is posted is read
                // again for the section, with all the options, not the filtered list.
                viewModel.filterPrefs.postValue(FilterPrefs.loadFromSharedPrefs(sectionGuid, viewModel.filterOptions.value.orEmpty(), true))
            }
            .create()
        dialog.setOnShowListener {
            // The button exists only once the dialog is shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(requireArguments().getInt(ARG_SECTION_COLOR))
        }
        return dialog
    }

    companion object {
        private const val ARG_SECTION_COLOR = "sectionColor"
        private const val ARG_SECTION_GUID = "sectionGuid"

        fun newInstance(sectionColor: Int, sectionGuid: Long) = MapboxMapFilterDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_SECTION_COLOR, sectionColor)
                putLong(ARG_SECTION_GUID, sectionGuid)
            }
        }
    }
}
