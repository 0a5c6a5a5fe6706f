/*
 * Builds the list screen of one section from the section tree in a fragment-scoped
 * CityguideViewModel and adds menu entries for the section's controls. showData sets the section
 * guid and waits once for the eager section list. From that list it derives the offered controls,
 * the header sections and the filter options, then observes the filtered list and rebuilds the
 * rows on each change. Rows are the root's items followed by its child sections, and each header
 * nests its own items and children recursively. Each menu dialog writes to a LiveData of the view
 * model, and the filtered list then redraws.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.FilterPrefs
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemMediatorLiveData
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import java.text.DateFormat
import java.util.Calendar

/**
 * The screen of one section, given in the arguments under [BUNDLE_KEY_SECTION]; it takes the
 * section's title and colour.
 *
 * By itself it is the section's list: the section's items, then its child sections (a header
 * with the rows below it, a subsection or map row). The section's controls add the list's filter,
 * search, date range, sort and header choice to the toolbar menu. Screens built on it show their
 * own rows in showData instead.
 */
open class SectionWidgetFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * A missing or differently typed argument gives an empty SectionBrief, so the screen still
     * opens.
     */
    val section: SectionBrief by lazy {
        arguments?.getSerializable(BUNDLE_KEY_SECTION) as? SectionBrief ?: SectionBrief()
    }

    /** State of this list alone (filters, search, date range, sort), kept apart from other lists. */
    private val listViewModel: CityguideViewModel by viewModels()

    /** The controls this list offers; set once the section is loaded. */
    private var listControls: Set<ControlType> = setOf()
    /**
     * The root's direct children of header type, offered in the header choice dialog.
     */
    private var headerSections: List<SectionFull> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Title and colour are taken only when the argument exists; otherwise the defaults stay.
        if (arguments?.containsKey(BUNDLE_KEY_SECTION) == true) {
            sectionTitle = section.title ?: ""
            section.color?.let { color ->
                try {
                    // The stored colour has no leading hash, so "ff0000" becomes "#ff0000". An
                    // unparsable value throws IllegalArgumentException, which is ignored.
                    sectionColor = Color.parseColor("#$color")
                } catch (e: IllegalArgumentException) {
                    // not a colour: the default stays
                }
            }
        }
    }

    override fun showData() {
        val guid = section.guid
        // The loading indicator stays until showRows draws the first list.
        w.showLoading()
        // The guid is set before the section list is requested.
        listViewModel.getSectionGuid().value = guid
        listViewModel.getSectionsEager().observeOnce(Observer { sections ->
            // The screen may have been left before the section was loaded.
            if (view == null) return@Observer
            val root = sections?.firstOrNull { it.guid == guid }
            val controls = root?.controls ?: listOf()
            // Only control types defined in ControlType are kept, each matched by its numeric
            // value. Duplicates collapse in the set.
            listControls = ControlType.values().filter { type -> controls.any { it.type == type.value } }.toSet()
            // Only direct children of the root count as headers here.
            headerSections = sections?.filter { it.type == SectionType.HEADER.value && it.sectionSection == guid } ?: listOf()

            controls.firstOrNull { it.type == ControlType.FILTER.value }?.let { filter ->
                val options = filter.options ?: listOf()
                listViewModel.getFilterOptions().value = options
                // Prefs that already exist are kept; they are read from shared preferences only
                // the first time.
                if (listViewModel.getFilterPrefs().value == null) {
                    listViewModel.getFilterPrefs().value = FilterPrefs.loadFromSharedPrefs(guid, options, true)
                }
            }

            // If this returns null, no rows are observed.
            listViewModel.filteredSecEag(listControls)?.observe(viewLifecycleOwner, Observer { filtered ->
                showRows(filtered ?: listOf(), guid)
            })
            // The menu may have been built before listControls was known, so it is built again to
            // add the control entries.
            activity?.invalidateOptionsMenu()
        })
    }

    private fun showRows(sections: List<SectionFull>, rootGuid: Long) {
        val rows = listRows(sections, rootGuid)
        val model = MyDynamicWidgetListModel()
        if (rows.isEmpty()) {
            model.add(W.baseTextWidget(getString(R.string.list_empty)))
        } else {
            model.addAll(ListItemResolver.resolve(rows, navigator, activity))
        }
        w.adapter?.updateData(model)
        w.hideLoading()
    }

    /**
     * The root's items, then its child sections in the loaded order; a header carries its items
     * and child sections as its nested rows.
     */
    private fun listRows(sections: List<SectionFull>, rootGuid: Long): List<ListItem> {
        val root = sections.firstOrNull { it.guid == rootGuid }
        val rows = mutableListOf<ListItem>()
        // Items come first, each paired with the root as its parent.
        root?.items?.forEach { rows.add(ListItem(it, root)) }
        // Children of the root, in loaded order. The guid check leaves out a section that names
        // itself as its own parent.
        sections
            .filter { it.sectionSection == rootGuid && it.guid != rootGuid }
            .forEach { rows.add(sectionRow(it, root, sections)) }
        return rows
    }

    private fun sectionRow(section: SectionFull, parent: SectionFull?, sections: List<SectionFull>): ListItem {
        // A non-header child becomes one row with no nested rows.
        if (section.type != SectionType.HEADER.value) {
            return ListItem(section = section, parentSection = parent)
        }
        val nested = mutableListOf<ListItem>()
        section.items?.forEach { nested.add(ListItem(it, section)) }
        // Recursion follows the parent links. Example: a root R with a header H holding item i and
        // subsection S gives R's items, then one row for H with i and S nested in it.
        sections
            .filter { it.sectionSection == section.guid && it.guid != section.guid }
            .forEach { nested.add(sectionRow(it, section, sections)) }
        return ListItem(section = section, parentSection = parent, subListItems = nested)
    }

    //region controls

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        addControl(menu, ControlType.SEARCH, R.string.list_search) { showSearchDialog() }
        addControl(menu, ControlType.FILTER, R.string.list_filter) { showFilterDialog() }
        addControl(menu, ControlType.FROM_TO_FILTER, R.string.list_date_range) { showDateRangeDialog() }
        addControl(menu, ControlType.SORT, R.string.list_sort) { showSortDialog() }
        addControl(menu, ControlType.HEADER_SELECT, R.string.list_sections) { showHeaderDialog() }
    }

    private fun addControl(menu: Menu, type: ControlType, title: Int, onClick: () -> Unit) {
        // A type the section does not offer adds nothing, so the menu shows only this section's
        // controls.
        if (type !in listControls) return
        menu.add(title).setOnMenuItemClickListener {
            onClick()
            true
        }
    }

    private fun showSearchDialog() {
        // Prefilled with the current search; only OK writes the text back.
        val input = EditText(requireContext()).apply { setText(listViewModel.searchText.value ?: "") }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.list_search)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> listViewModel.searchText.value = input.text.toString() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Each tick changes the shown rows at once. */
    private fun showFilterDialog() {
        // Without loaded prefs or options, no dialog is shown.
        val prefs = listViewModel.getFilterPrefs().value ?: return
        // Options without a value are dropped, and both the checked array and the index which
        // refer to this reduced list.
        val options = listViewModel.getFilterOptions().value?.filter { it.value != null } ?: return
        val checked = options.map { prefs.isChecked(it) }.toBooleanArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.list_filter)
            .setMultiChoiceItems(options.map { it.name ?: it.value }.toTypedArray(), checked) { _, which, isChecked ->
                val current = listViewModel.getFilterPrefs().value ?: return@setMultiChoiceItems
                // Not null, because options with a null value were dropped above.
                val value = options[which].value!!
                // The prefs are replaced rather than changed in place, and the value is set again
                // on every tick.
                listViewModel.getFilterPrefs().value =
                    if (isChecked) current.addAndClone(value) else current.removeAndCLone(value)
            }
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    private fun showDateRangeDialog() {
        val format = DateFormat.getDateInstance(DateFormat.SHORT)
        val from = listViewModel.getFilterFrom().value
        val to = listViewModel.getFilterTo().value
        // A missing bound shows a dash.
        val entries = arrayOf(
            getString(R.string.list_date_from, from?.let { format.format(it.time) } ?: "–"),
            getString(R.string.list_date_to, to?.let { format.format(it.time) } ?: "–"),
            getString(R.string.list_date_range_clear)
        )
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.list_date_range)
            .setItems(entries) { _, which ->
                when (which) {
                    // The picked date is stored as soon as it is chosen.
                    0 -> pickDate(from) { listViewModel.getFilterFrom().value = it }
                    1 -> pickDate(to) { listViewModel.getFilterTo().value = it }
                    else -> {
                        listViewModel.getFilterFrom().value = null
                        listViewModel.getFilterTo().value = null
                    }
                }
            }
            .show()
    }

    private fun pickDate(shown: Calendar?, onPicked: (Calendar) -> Unit) {
        // With no date set yet, the picker opens at today.
        val start = shown ?: Calendar.getInstance()
        // The new Calendar keeps the current time of day; only year, month and day are set. The
        // month is zero-based in both the picker and Calendar.
        DatePickerDialog(requireContext(), { _, year, month, day ->
            onPicked(Calendar.getInstance().apply { set(year, month, day) })
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun showSortDialog() {
        val types = intArrayOf(ListItemMediatorLiveData.SORT_DEFAULT, ListItemMediatorLiveData.SORT_TITLE, ListItemMediatorLiveData.SORT_DATE)
        val labels = arrayOf(getString(R.string.list_sort_default), getString(R.string.list_sort_title), getString(R.string.list_sort_date))
        // A stored type not in the list gives index -1, so no choice is checked.
        val selected = types.indexOf(listViewModel.sortType.value ?: ListItemMediatorLiveData.SORT_DEFAULT)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.list_sort)
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                listViewModel.sortType.value = types[which]
                dialog.dismiss()
            }
            .show()
    }

    /** Each tick shows or hides a header's rows at once. */
    private fun showHeaderDialog() {
        val headers = headerSections
        if (headers.isEmpty()) return
        // With no stored limit every header is shown, so all start checked.
        val shown = listViewModel.getLimitedSectionGuids().value ?: headers.map { it.guid }
        val checked = headers.map { it.guid in shown }.toBooleanArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.list_sections)
            .setMultiChoiceItems(headers.map { it.title ?: "" }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
                // The full list of checked header guids is written on every tick, so the rows
                // change at once.
                listViewModel.getLimitedSectionGuids().value = headers.filterIndexed { index, _ -> checked[index] }.map { it.guid }
            }
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    //endregion

    companion object {
        const val BUNDLE_KEY_SECTION = "BUNDLE_KEY_SECTION"
    }
}
