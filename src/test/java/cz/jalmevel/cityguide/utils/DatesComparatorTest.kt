/*
 * Checks compareDates on lists of dates relative to now. A list's first date that is not over
 * orders it first, the later end orders it next, and empty or null lists sort first.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.preparator.Date
import org.junit.Assert.assertEquals
import org.junit.Test

class DatesComparatorTest {

    /**
     * Milliseconds in one day.
     */
    private val day = 86_400_000L

    /**
     * Start and end are whole days from now, for example date(2, 4) runs from two days ahead to
     * four days ahead. The end is null when omitted.
     */
    private fun date(start: Int, end: Int? = null) = Date().also {
        it.startDate = java.util.Date(System.currentTimeMillis() + start * day)
        it.endDate = end?.let { e -> java.util.Date(System.currentTimeMillis() + e * day) }
    }

    @Test
    fun ordersByFirstDateNotOverThenByLastEnd() {
        val soon = listOf(date(1))
        val later = listOf(date(3))
        assertEquals(-1, compareDates(soon, later))
        assertEquals(1, compareDates(later, soon))
        // a date that is over does not count
        assertEquals(1, compareDates(listOf(date(-5, -4), date(3)), soon))
        // same start: the later end comes last
        val short = listOf(date(2, 4))
        // Copies the start, because a second read of the clock would give a slightly different
        // time. Only the ends then differ, 4 days against 6.
        val long = listOf(date(2, 6).also { it.startDate = short[0].startDate })
        assertEquals(-1, compareDates(short, long))
        assertEquals(1, compareDates(long, short))
        // The same start and no ends give 0.
        assertEquals(0, compareDates(later, listOf(date(3).also { it.startDate = later[0].startDate })))
        // lists without dates come first
        assertEquals(1, compareDates(soon, listOf()))
        // A null list also sorts first.
        assertEquals(-1, compareDates(null, soon))
    }
}
