/*
 * Loads the section's items from the database once, files each item under the day start of every
 * date that has not ended before today, and turns those days into a widget list: one header per
 * day, followed by that day's rows built by ListItemResolver. The days sit in a TreeMap keyed by
 * day start, so the list comes out in date order, and dates falling on the same day share one
 * entry.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DateUtils
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import java.util.Date
import java.util.TreeMap

/**
 * The block cleaning plan of a section: its items (streets) under the days of their dates, from
 * today on, earliest day first. An item with several days is listed under each.
 */
class BlockCleaningFragment : SectionWidgetFragment() {

    override fun showData() {
        w.showLoading()
        App.database.itemDao().loadBySectionGuid(section.guid).observeOnce(Observer { items ->
            w.hideLoading()
            // getString and the navigator need the screen to be attached, so an answer that
            // arrives after the screen has left is dropped.
            if (!isAdded) return@Observer
            showDays(items.orEmpty())
        })
    }

    private fun showDays(items: List<ItemFull>) {
        val today = DateUtils.dayStart(Date())
        val days = TreeMap<Date, MutableList<ItemFull>>()
        items.forEach { item ->
            item.dates.forEach { date ->
                val start = date.startDate ?: return@forEach
                // A cleaning still running today counts, so the end (or the start) decides.
                if (!(date.endDate ?: start).before(today)) {
                    // Example: a cleaning from yesterday to tomorrow has not ended before today's
                    // start, so it is kept, but it is listed under yesterday's day. A second date
                    // of the same item on that day does not add the item twice.
                    days.getOrPut(DateUtils.dayStart(start)) { mutableListOf() }.also { if (item !in it) it.add(item) }
                }
            }
        }

        val model = MyDynamicWidgetListModel()
        if (days.isEmpty()) {
            model.add(W.baseTextWidget(getString(R.string.block_cleaning_empty)))
        } else {
            var first = true
            days.forEach { (day, dayItems) ->
                model.add(W.listHeaderWidget(day.toString(FormatterUtils.FMT_DD_M_YYYY), first))
                first = false
                model.addAll(ListItemResolver.resolve(dayItems.map { ListItem(it, null) }, navigator, activity))
            }
        }
        w.adapter?.updateData(model)
    }

    companion object {
        fun newInstance(section: SectionBrief): BlockCleaningFragment {
            return BlockCleaningFragment().apply {
                arguments = Bundle().apply { putSerializable(BUNDLE_KEY_SECTION, section) }
            }
        }
    }
}
