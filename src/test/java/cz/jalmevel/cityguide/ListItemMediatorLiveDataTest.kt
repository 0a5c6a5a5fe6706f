/*
 * Feeds ListItemMediatorLiveData fixed sections and changes one input at a time: search, date
 * range, filter prefs, headers and sort. After each change it checks which items every section
 * keeps. Each input is reset before the next step, so every step starts from the full list.
 */
package cz.jalmevel.cityguide

import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.ListItemMediatorLiveData.Companion.SORT_DATE
import cz.jalmevel.cityguide.ListItemMediatorLiveData.Companion.SORT_DEFAULT
import cz.jalmevel.cityguide.ListItemMediatorLiveData.Companion.SORT_TITLE
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.preparator.Option
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class ListItemMediatorLiveDataTest : AppTest() {

    /**
     * Returns noon of the day that many days from today.
     */
    private fun day(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, 12) }

    private fun item(title: String, tag: String, text: String? = null, vararg days: Int) = ItemFull().apply {
        this.title = title
        this.text = text
        attributes = listOf(Attribute().also { it.type = 12; it.value = tag })
        // one date from the first to the last day given
        dates = if (days.isEmpty()) listOf() else listOf(Date().also { it.startDate = day(days.first()).time; it.endDate = day(days.last()).time })
    }

    /**
     * The parent guid goes into sectionSection. Sections 2 and 3, of type 127, hang under 1, and
     * section 4 hangs under 3.
     */
    private fun section(guid: Long, type: Int, parent: Long?, vararg items: ItemFull) = SectionFull().apply {
        this.guid = guid
        this.type = type
        sectionSection = parent
        this.items = items.toList()
    }

    @Test
    fun filterSearchDateRangeHeadersAndSortNarrowTheLoadedItems() {
        val sections = MutableLiveData(listOf(
            section(1, 4, null, item("Gama", "a", "Hledaný VÝRAZ", -2)),
            section(2, 127, 1, item("Beta", "b", null, 3), item("alfa", "a", null, 1, 5), item("Delta", "b", null, 2)),
            section(3, 127, 1, item("Epsilon", "a")),
            section(4, 4, 3)
        ))
        val prefs = MutableLiveData<FilterPrefs>()
        val search = MutableLiveData<String>()
        val from = MutableLiveData<Calendar>()
        val to = MutableLiveData<Calendar>()
        val headers = MutableLiveData<List<Long>>()
        val sort = MutableLiveData<Int>()
        val result = ListItemMediatorLiveData(sections, prefs, search, from, to, headers, sort).getFiltered()
        // Without an observer, a MediatorLiveData does not follow its sources, so result would
        // never get a value.
        result.observeForever { }
        fun shown() = result.value!!.map { s -> "${s.guid}:" + s.items.orEmpty().joinToString(",") { it.title!! } }

        assertEquals(listOf("1:Gama", "2:Beta,alfa,Delta", "3:Epsilon", "4:"), shown())
        search.value = " hledaný výraz"
        // The search is trimmed, ignores case and also looks at the item text. Only Gama, whose
        // text is "Hledaný VÝRAZ", remains.
        assertEquals(listOf("1:Gama", "2:", "3:", "4:"), shown())
        search.value = "ALFA"
        assertEquals("2:alfa", shown()[1])
        search.value = ""

        // a day counts whole; an item without dates is out
        from.value = day(4)
        to.value = day(4)
        // Day 4 falls inside alfa's dates, days 1 to 5, even though neither end is day 4. Beta on
        // day 3 and Delta on day 2 fall outside.
        assertEquals(listOf("1:", "2:alfa", "3:", "4:"), shown())
        from.value = null
        to.value = day(-2)
        // Only Gama, dated day -2, ends by day -2. Epsilon, with no dates, is left out.
        assertEquals(listOf("1:Gama", "2:", "3:", "4:"), shown())
        to.value = null

        val options = listOf(Option().also { it.value = "a"; it.type = 2 }, Option().also { it.value = "b"; it.type = 2 })
        prefs.value = FilterPrefs.loadFromSharedPrefs(777002, options).addAndClone("a")
        // Selecting tag "a" keeps the three items tagged a: Gama, alfa and Epsilon.
        assertEquals(listOf("1:Gama", "2:alfa", "3:Epsilon", "4:"), shown())
        prefs.value = null

        // a header left out takes its child sections along
        headers.value = listOf(2)
        // Listing only 2 drops section 3 and, with it, its child section 4. Section 1, of type 4,
        // stays.
        assertEquals(listOf("1:Gama", "2:Beta,alfa,Delta"), shown())
        headers.value = null

        sort.value = SORT_TITLE
        // Title sort ignores case, so alfa comes before Beta.
        assertEquals("2:alfa,Beta,Delta", shown()[1])
        sort.value = SORT_DATE
        // Date sort follows the start days: alfa on day 1, Delta on day 2, Beta on day 3.
        assertEquals("2:alfa,Delta,Beta", shown()[1])
        sort.value = SORT_DEFAULT
        assertEquals("2:Beta,alfa,Delta", shown()[1])
    }
}
