/*
 * Checks the events list grouped under day headings and the tag chips above it with their counts.
 * It then adds the Kultura filter through the dialog and taps its chip to narrow the list.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.ScreenTest
import cz.jalmevel.cityguide.allViews
import cz.jalmevel.cityguide.tap
import cz.jalmevel.cityguide.viewWithText
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@Config(qualifiers = "w360dp-h2400dp")
class EventsTest : ScreenTest() {

    /**
     * Gives the day the given number of days from today in the list's form: the day, the month and
     * the year, unpadded and separated by a dot and a space.
     */
    private fun day(days: Long) = LocalDate.now().plusDays(days).let { "${it.dayOfMonth}. ${it.monthValue}. ${it.year}" }

    @Test
    fun eventsTileListsComingEventsByDayAndATagFilterNarrowsThem() {
        val activity = launch().get()
        activity.click("Kalendář akcí")
        assertTrue(activity.screen() is NewEventsFragment)
        // long-term ones (2104; 2103 repeats over a week) and the past one (2106) are not listed by day
        val byDay = listOf("Pozítří", "Koncert na náměstí", "${day(2)} 19:00 – 22:00",
            "Déle", "Městský běh", "${day(5)} 9:00 – 13:00", "Dětský den", "${day(12)} 14:00 – 18:00")
        // The tags and their counts come first as alternating texts, then the add-filter chip,
        // then the groups by day.
        assertEquals(listOf("Dlouhodobé", "2", "Důležité", "1", "+ Přidat filtr") + byDay, activity.rowTexts())

        val root = activity.window.decorView
        root.tap("+ Přidat filtr")
        settle()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        (dialog.viewWithText("Kultura").parent as View).allViews().filterIsInstance<SwitchCompat>().single().performClick()
        dialog.viewWithText("OK").performClick()
        settle()
        // kultura: 2101, 2104, 2106
        assertEquals(listOf("Dlouhodobé", "2", "Důležité", "1", "Kultura", "3", "+ Přidat filtr") + byDay, activity.rowTexts())

        root.tap("Kultura")
        settle()
        // Only one of the three Kultura events is listed by day, so tapping the chip leaves a
        // single day group.
        assertEquals(listOf("Pozítří", "Koncert na náměstí", "${day(2)} 19:00 – 22:00"), activity.rowTexts())
    }
}
