package cz.jalmevel.cityguide

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.compareDates
import cz.jalmevel.et_kutils.DateUtils
import java.util.Calendar
import java.util.Locale

/**
 * The sections of a list with their items narrowed by the list's controls; a null source leaves
 * its control out. Any source's change recomputes the result from the sections as loaded.
 *
 * - filter: items FilterPrefs.shouldShowItem lets through
 * - search text: items whose title or text contains it, ignoring case
 * - from, to: items with a date in the range (a day counts whole)
 * - section guids: the header sections shown; the others and the rows below them are left out
 * - sort: [SORT_DEFAULT] keeps the feed order, [SORT_TITLE] orders by title, [SORT_DATE] by date
 */
class ListItemMediatorLiveData(
    private val sections: LiveData<List<SectionFull>>,
    private val filterPrefs: LiveData<FilterPrefs>?,
    private val searchText: LiveData<String>?,
    private val filterFrom: LiveData<Calendar>?,
    private val filterTo: LiveData<Calendar>?,
    private val limitedSectionGuids: LiveData<List<Long>>?,
    private val sortType: LiveData<Int>?
) {

    /** The items of each loaded section, before any narrowing. */
    private var loadedItems: List<List<ItemFull>?> = listOf()
    private var loadedSections: List<SectionFull>? = null

    fun getFiltered(): LiveData<List<SectionFull>> {
        val result = MediatorLiveData<List<SectionFull>>()
        result.addSource(sections) { list ->
            loadedSections = list
            loadedItems = list?.map { it.items } ?: listOf()
            update(result)
        }
        listOfNotNull(filterPrefs, searchText, filterFrom, filterTo, limitedSectionGuids, sortType).forEach { source ->
            result.addSource(source) { update(result) }
        }
        return result
    }

    private fun update(result: MediatorLiveData<List<SectionFull>>) {
        val list = loadedSections ?: return
        val shownHeaders = limitedSectionGuids?.value
        val hiddenGuids = list
            .filter { shownHeaders != null && it.type == SectionType.HEADER.value && it.guid !in shownHeaders }
            .map { it.guid }
            .toSet()

        list.forEachIndexed { index, section ->
            section.items = loadedItems.getOrNull(index)?.let { narrow(it) }
        }
        result.value = list.filter { it.guid !in hiddenGuids && it.sectionSection !in hiddenGuids }
    }

    private fun narrow(items: List<ItemFull>): List<ItemFull> {
        val prefs = filterPrefs?.value
        val text = searchText?.value?.trim()?.lowercase(Locale.getDefault())?.takeIf { it.isNotEmpty() }
        val from = filterFrom?.value?.let { DateUtils.dayStart(it.time).time }
        val to = filterTo?.value?.let { endOfDay(it) }

        val narrowed = items.filter { item ->
            (prefs == null || prefs.shouldShowItem(item))
                    && (text == null || item.matches(text))
                    && (from == null && to == null || item.hasDateIn(from, to))
        }
        return when (sortType?.value) {
            SORT_TITLE -> narrowed.sortedBy { it.title?.lowercase(Locale.getDefault()) }
            SORT_DATE -> narrowed.sortedWith { a, b -> compareDates(a.dates, b.dates) }
            else -> narrowed
        }
    }

    private fun ItemFull.matches(text: String): Boolean =
        title?.lowercase(Locale.getDefault())?.contains(text) == true
                || this.text?.lowercase(Locale.getDefault())?.contains(text) == true

    private fun ItemFull.hasDateIn(from: Long?, to: Long?): Boolean = dates.any { date ->
        val start = (date.startDate ?: date.endDate)?.time ?: return@any false
        val end = (date.endDate ?: date.startDate)?.time ?: return@any false
        (to == null || start <= to) && (from == null || end >= from)
    }

    private fun endOfDay(calendar: Calendar): Long = (calendar.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 999)
    }.timeInMillis

    companion object {
        const val SORT_DEFAULT = 0
        const val SORT_TITLE = 1
        const val SORT_DATE = 2
    }
}
