/*
 * Checks that the notification switch on the settings screen reads and writes the localized
 * notification set in CityguidePrefs. Each tap toggles both the shown state and the stored key.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.ScreenTest
import cz.jalmevel.cityguide.utils.CityguidePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : ScreenTest() {

    @Test
    fun notificationSwitchIsKeptInThePrefs() {
        // Clears the stored key first, so the switch always starts off.
        CityguidePrefs.removeLocalizedNotif("aktuality")
        val activity = open("cityguide://settings")
        assertTrue(activity.screen() is SettingsFragment)
        // Takes the first three row texts: heading, switch title and its state.
        fun switch() = activity.rowTexts().let { it.subList(0, 3) }
        assertEquals(listOf("Notifikace", "Aktuality", "Vypnuto"), switch())
        assertTrue("Verze 1.0 (1)" in activity.rowTexts())

        activity.click("Aktuality")
        assertEquals(listOf("Notifikace", "Aktuality", "Zapnuto"), switch())
        // Turning the switch on stores exactly the key "aktuality".
        assertEquals(setOf("aktuality"), CityguidePrefs.getLocalizedNotif())

        activity.click("Aktuality")
        assertEquals("Vypnuto", switch()[2])
        // A second tap removes it, leaving an empty set.
        assertEquals(setOf<String>(), CityguidePrefs.getLocalizedNotif())
    }
}
