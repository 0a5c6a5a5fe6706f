/*
 * Opens the block-cleaning screen by its deep link and checks that each coming day is followed, in
 * order, by the street names cleaned on it.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.AppTest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h2400dp")
class BlockCleaningFragmentTest : AppTest() {

    @Test
    fun blockCleaningListsTheSectionStreetsUnderEachOfTheirDays() {
        val activity = open("cityguide://blockCleaning")
        assertTrue(activity.screen() is BlockCleaningFragment)
        // Gives the day the given number of days from today, in the screen's form: the day padded
        // to two digits, the month unpadded and a four-digit year.
        val day = { days: Long -> LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd.M.yyyy")) }
        val expected = listOf(day(1), "Nádražní, Havlíčkova", day(3), "Sídliště Jih – ulice Jižní", "Náměstí",
            day(17), "Sídliště Jih – ulice Jižní")
        // Filtering to the expected strings ignores every other text on the screen. The check
        // therefore concerns only order and presence, and a street listed under two days must
        // appear twice.
        assertEquals(expected, activity.texts().filter { it in expected })
    }
}
