/*
 * Builds a scrolling list of events for a section. It has two modes, picked by whether the
 * arguments hold a list of item guids. In memory mode, the items for those guids are grouped by
 * start day. In live mode, the section's items are combined with the filters saved in preferences
 * to build a slider of highlighted items, filter buttons with counts, and day-grouped events.
 * Filter and list clicks open a new instance of this fragment in memory mode, using
 * newInstanceWithSectionFromMemory. In both modes the widget model is handed to the adapter, and
 * the list is scrolled to the top.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.ItemUtils
import cz.jalmevel.cityguide.viewModel.NewEventsViewModel
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.cityguide.widget.EventsFilterWidget
import cz.jalmevel.cityguide.widget.NewFilterEventWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DateUtils
import cz.jalmevel.et_kutils.addXdays
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import java.util.Date
import java.util.TreeMap

class NewEventsFragment : SectionWidgetFragment() {

    /**
     * Lazily created, so the view model is only fetched on first use, after the fragment is
     * attached.
     */
    private val sectionViewModel by lazy {
        ViewModelProviders.of(this).get(SectionViewModel::class.java)
    }
    val newEventsViewModel by lazy {
        ViewModelProviders.of(this).get(NewEventsViewModel::class.java)
    }

    /**
     * Shared widget list for both modes; showData treats a non-empty model as "already built".
     */
    val model = MyDynamicWidgetListModel()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Seeds the filter live data from preferences, falling back to an empty TreeMap so keys
        // keep sorted order. postValue delivers asynchronously, so the zip in showData sees it on
        // a later pass.
        newEventsViewModel.filters.postValue(CityguidePrefs.getNewEventsFilter() ?: TreeMap())
    }

    override fun showData() {
        // Skips rebuilding when the model already has widgets, for example when showData is called
        // again after the list was filled.
        if (model.size() > 0) {
            return
        }

        w.showLoading()

        // Only present when the fragment was made by newInstanceWithSectionFromMemory; a missing
        // key or a value of another type gives null and selects live mode.
        val itemsFromMemory = (arguments?.getSerializable(BUNDLE_ITEMS_FROM_MEMORY)) as? List<Long>
        if (itemsFromMemory != null) {

            newEventsViewModel.itemsGuids.postValue(itemsFromMemory)

            // Runs once for the first items emission, so later changes to the items are not
            // reflected in this list.
            observeOnce(newEventsViewModel.items, Observer { items: MutableList<ItemFull>? ->
                model.add(SpaceWidget().apply { heightPx = 16.getDp() })

                if (items == null || items.isEmpty()) {

                    model.add(W.baseTextWidget("Momentálně nejsou k dispozici žádné akce."))

                } else {
                    // Counts only the groups that are added, so the true flag goes to the first
                    // non-empty group rather than always to the first key.
                    var headerIndex = 0
                    groupedByDate(items).forEach { entry ->
                        if (entry.value.isNotEmpty()) {
                            model.add(W.listHeaderWidget(entry.key, headerIndex++ == 0))
                            // Items in memory mode get no section, and long-term items are not
                            // removed here, unlike live mode.
                            model.addAll(ListItemResolver.resolve(entry.value.map { ListItem(it, null) }, navigator, activity))
                        }
                    }
                }

                w.adapter?.updateDataUsingDiff(model)
                w.recyclerView?.scrollToPosition(0)
                w.hideLoading()
            })
        } else {

            // Setting the guid is what makes the sections live data emit for this section.
            sectionViewModel.sectionGuid.postValue(section.guid)

            // Fires again whenever either source changes, such as when a filter is removed, so the
            // whole model is rebuilt each time. If zip returns null, nothing is observed and
            // loading is never hidden.
            zip(sectionViewModel.sections, newEventsViewModel.filters)?.observe(this, Observer { tupple ->
                val list = tupple.first
                val filters = tupple.second

                // Inside this lambda, section.guid still refers to the fragment's section, because
                // the local val is not in scope within its own initializer.
                val section = list?.firstOrNull { (it.guid == section.guid) }

                // Required because this observer can run several times; without it, the widgets
                // would pile up.
                model.clear()

                // sliding item
                val highlitedItems = section?.items?.filterHighlighted()
                // The slider is added only when at least one item carries the highlighted
                // attribute.
                if (highlitedItems != null && highlitedItems.isNotEmpty()) {
                    val promotedItems = highlitedItems.map { item ->
                        SlideWidget.SliderItem(
                            "",
                            item.title ?: "Akce",
                            null,
                            item.thumbnailUrl,
                            item.thumbnailPath?.value,
                            View.OnClickListener {
                                navigator?.navigateToDetail(null, item.guid, null, null)
                            })
                    }
                    model.add(W.slideWidget(ArrayList(promotedItems)).apply {
                        paddingTopPx = 16.getDp()
                        heightPx = 160.getDp()
                        cornerRadiusPx = 6f.getDp()
                        spaceBetwenImagesPx = 8.getDp()
                        pageWidthPercent = 0.3f
                        textGravity = Gravity.BOTTOM
                    })
                }

                // The count is computed now, but the click handler filters again at click time
                // from the captured section.
                val filterLongterm = EventsFilterWidget("Dlouhodobé").apply {
                    title = "Dlouhodobé"
                    paddingBottomPx = 2.getDp()
                    count = section?.items?.filterLongterm()?.size ?: 0
                    setOnClickListener {
                        showEventsSimple(
                            "Dlouhodobé akce (${section?.items?.filterLongterm()?.size
                                ?: 0})", section?.items?.filterLongterm() ?: listOf()
                        )
                    }
                }
                model.add(filterLongterm)
                val filterImportant = EventsFilterWidget("Důležité").apply {
                    title = "Důležité"
                    paddingTopPx = 0.getDp()
                    paddingBottomPx = 2.getDp()
                    count = section?.items?.filterImportant()?.size ?: 0
                    setOnClickListener {
                        showEventsSimple(
                            "Důležité akce (${section?.items?.filterImportant()?.size
                                ?: 0})", section?.items?.filterImportant() ?: listOf()
                        )
                    }
                }
                model.add(filterImportant)
                // Each saved filter maps a name to a set of tag values; an item matches if any of
                // its TAG attributes has one of those values.
                filters?.forEach { (key, value) ->
                    val filter = EventsFilterWidget(key).apply {
                        title = key
                        paddingTopPx = 0.getDp()
                        paddingBottomPx = 2.getDp()
                        cancelOnClick = View.OnClickListener {
                            CityguidePrefs.removeNewEventsFilter(key)
                            // Reposting from preferences triggers the zip observer, which rebuilds
                            // the list without the removed filter.
                            newEventsViewModel.filters.postValue(CityguidePrefs.getNewEventsFilter())
                        }
                        count = section?.items?.filterByTags(value)?.size ?: 0
                        setOnClickListener {
                            showEventsSimple("$key (${section?.items?.filterByTags(value)?.size ?: 0})",
                                section?.items?.filterByTags(value) ?: listOf())
                        }
                    }
                    model.add(filter)
                }

                // The add button appears only while there are 0, 1 or 2 saved filters.
                if (filters == null || filters.size < 3) {
                    model.add(NewFilterEventWidget("+ Přidat filtr").apply {
                        paddingTopPx = 4.getDp()
                        paddingBottomPx = 4.getDp()
                        title = "+ Přidat filtr"
                        setOnClickListener {
                            showAddFilteredDialog()
                        }
                    })
                }

                if (section == null || section.items.isNullOrEmpty()) {   // no items
                    model.add(W.baseTextWidget("Momentálně nejsou k dispozici žádné akce."))
                } else {
                    var headerIndex = 0
                    // Long-term items are left out of the day groups; they are reached through the
                    // long-term filter button instead.
                    groupedByDate(section.items?.filterNotLongterm() ?: listOf()).forEach { entry ->
                        if (entry.value.isNotEmpty()) {
                            model.add(W.listHeaderWidget(entry.key, headerIndex++ == 0))
                            model.addAll(ListItemResolver.resolve(entry.value.map { ListItem(it, section) }, navigator, activity))
                        }
                    }
                }

                w.adapter?.updateDataUsingDiffByIdStr(model)
                w.recyclerView?.scrollToPosition(0)
                w.hideLoading()
            })
        }
    }

    fun showAddFilteredDialog() {
        // The transaction is begun before the duplicate check; on an early return it is simply
        // never committed.
        val ft = childFragmentManager.beginTransaction()
        if (childFragmentManager.findFragmentByTag("dialog_filter_events") != null) return  // already opened
        val dialog = NewEventsFilterDialog.newInstance()
        dialog.show(ft, "dialog_filter_events")
        // The dialog window exists once the transaction has run.
        childFragmentManager.executePendingTransactions()

        val lp = WindowManager.LayoutParams()
        dialog.dialog?.window?.let { window ->
            lp.copyFrom(window.attributes)
            // The dialog takes 60% of the screen width; for example, a 1080 px wide screen gives
            // 648 px.
            lp.width = (resources.displayMetrics.widthPixels * 0.60).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        // If the dialog has no window, the safe call skips this assignment.
        dialog.dialog?.window?.attributes = lp
    }

    /**
     * Opens a new fragment in memory mode, built from a synthetic section holding the given items.
     */
    fun showEventsSimple(title: String, items: List<ItemFull>) {
        navigator?.navigate(newInstanceWithSectionFromMemory(
            SectionFull().apply {
                guid = 2135412L // fixed id for the in-memory section
                this.title = title
                this.items = items
            }))
    }

    /**
     * mutableMapOf keeps insertion order, so the headers always appear in this sequence. An item
     * with several dates can land in more than one group.
     */
    fun groupedByDate(items: List<ItemFull>): MutableMap<String, List<ItemFull>> {
        return mutableMapOf(
            Pair("Dnes", filterToday(items)),
            Pair("Zítra", filterTommorow(items)),
            Pair("Pozítří", filterDayAfterTommorow(items)),
            Pair("Déle", filterAfter(items))
        )
    }

    /**
     * Matches if any one of the item's dates starts on the same day; dates without a start are
     * ignored.
     */
    private fun ItemFull.startsAtDay(date: Date) = dates.any { it.startDate?.let { DateUtils.isSame(it, date) } == true }

    private fun ItemFull.startsAfterDay(date: Date) = dates.any { it.startDate?.let { DateUtils.isAfter(it, date) } == true }

    /**
     * Takes the first date in the relevant list that has a start and the last one that has an end,
     * so the result depends on the order of that list.
     */
    private fun ItemFull.isLongterm(): Boolean {
        val relevantDates = ItemUtils.getRelevantDates(this.dates) ?: return false
        if (relevantDates.isEmpty()) return false
        val min = relevantDates.firstOrNull { it.startDate != null }?.startDate
        val max = relevantDates.lastOrNull { it.endDate != null }?.endDate
        if (min == null || max == null) return false
        // Integer division truncates to whole days. For example, a span of 6 days 23 h gives 6,
        // which counts as long-term, while a span of 5 days 23 h gives 5, which does not.
        return ((max.time - min.time) / (1000 * 60 * 60 * 24)) > 5 // more than 5 days between
    }

    private fun filterToday(items: List<ItemFull>) = items.filter { it.startsAtDay(Date()) }

    private fun filterTommorow(items: List<ItemFull>) = items.filter { it.startsAtDay(Date().addXdays(1)) }

    private fun filterDayAfterTommorow(items: List<ItemFull>) = items.filter { it.startsAtDay(Date().addXdays(2)) }

    /**
     * Counts only items that start strictly after the day after tomorrow, so it does not overlap
     * the day-after-tomorrow group for the same date.
     */
    private fun filterAfter(items: List<ItemFull>) = items.filter { it.startsAfterDay(Date().addXdays(2)) }

    fun List<ItemFull>.filterNotLongterm() = this.filterNot { it.isLongterm() }
    fun List<ItemFull>.filterLongterm() = this.filter { it.isLongterm() }
    fun List<ItemFull>.filterImportant() = this.filter { it.attributes.any { it.type == AttributeType.EVENT_IMPORTANT.value } }
    fun List<ItemFull>.filterByTags(tags: Set<String>) = this.filter { it.attributes.any { it.type == AttributeType.TAG.value && tags.contains(it.value) } }
    fun List<ItemFull>.filterHighlighted() = this.filter { it.attributes.any { it.type == AttributeType.EVENT_HIGHLIGHTED.value } }

    companion object {
        const val BUNDLE_ITEMS_FROM_MEMORY = "BUNDLE_ITEMS_FROM_MEMORY"

        fun newInstance(section: SectionBrief) = NewEventsFragment().apply {
            arguments = Bundle().apply {
                putSerializable(BUNDLE_KEY_SECTION, section)
            }
        }

        /**
         * Every item must have a non-null guid, or the !! throws while the arguments are being
         * built.
         */
        fun newInstanceWithSectionFromMemory(sectionFullFromMemory: SectionFull) = NewEventsFragment().apply {
            arguments = Bundle().apply {
                putSerializable(BUNDLE_KEY_SECTION, sectionFullFromMemory)
                putSerializable(BUNDLE_ITEMS_FROM_MEMORY, ArrayList<Long>().apply {
                    sectionFullFromMemory.items?.forEach { add(it.guid!!) }
                })
            }
        }
    }
}
