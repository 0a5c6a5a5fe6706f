/*
 * Opens several screens by deep link and checks each one's fragment class, action bar title and
 * row texts. The screens are the about screen, a section's text blocks, the deep-link demo, the
 * HTML debug list, the icon debug picker and a link with no screen. shown() joins the class's
 * simple name and the title, so one assertion covers both. The last part writes the dev flag
 * straight into the dev_prefs preferences and expects a toast only after that.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.Spinner
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.ScreenTest
import cz.jalmevel.cityguide.allViews
import cz.jalmevel.et_kutils.DevPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.junit.Test

class InfoScreensTest : ScreenTest() {

    /**
     * Both the screen and the action bar must be present, or the !! throws.
     */
    private fun MainActivity.shown() = "${screen()!!.javaClass.simpleName}: ${supportActionBar!!.title}"

    @Test
    fun aboutPureBlockDemoAndDebugScreensShowTheirContentAndUnknownLinksStay() {
        var activity = open("cityguide://about")
        assertEquals("AboutFragment: O aplikaci", activity.shown())
        assertTrue(activity.rowTexts().last().endsWith("Náměty a připomínky posílejte na info@cityguide.example."))

        // the blocks of the section's first item (1201); the second (1202) is not shown
        activity = open("cityguide://pureBlock")
        assertEquals("PureBlockFragment: O městě", activity.shown())
        // The numbered list comes as a single text whose lines are joined by newlines.
        assertEquals(listOf("Historie města", "První zmínka o Lipnici pochází z roku 1240.",
            "1. 1240 první zmínka\n2. 1645 obléhání\n3. 1872 železnice"), activity.rowTexts())

        activity = open("cityguide://demo_deeplink")
        assertEquals("DeeplinkDemoFragment: O aplikaci", activity.shown())
        assertEquals(listOf("Facebook Page", "Facebook Group", "Instagram", "YouTube", "Twitter"), activity.rowTexts())
        activity.click("Instagram")
        // Clicking a link row starts an activity whose data is that link.
        assertEquals("https://www.instagram.com/example", shadowOf(activity).nextStartedActivity.dataString)

        // empty until Load fetches the editor's feed; an item's text opens as HTML
        activity = open("cityguide://debugTextBlocks")
        assertEquals("DebugHtmlFragment: Html debug", activity.shown())
        // The list stays empty until Load is pressed.
        assertEquals(listOf<String>(), activity.rowTexts())
        activity.clickMenu("Load")
        assertTrue(activity.rowTexts().containsAll(listOf("Uzavírka Nádražní ulice", "Historie", "Partnerská města")))
        activity.click("Uzavírka Nádražní ulice")
        assertTrue(activity.rowTexts().any { it.startsWith("Od pondělí bude Nádražní ulice uzavřena") })

        // the first configured set (thoseo) is preselected; a picked set shows its icons below the picker
        activity.navigator.navigate(DebugIconFragment())
        settle()
        assertEquals("DebugIconFragment: Dostupne ikony", activity.shown())
        val picker = activity.window.decorView.allViews().filterIsInstance<Spinner>().single()
        // The spinner's selected item is its display text, the set's name followed by its details
        // in parentheses.
        assertEquals("thoseo (Outline - Uvaly)", picker.selectedItem)
        assertEquals(listOf("Icon set"), activity.rowTexts())
        // Position 0 is a different set from the preselected one, and picking it lists that set's
        // icon names below the picker.
        picker.setSelection(0)
        settle()
        assertEquals(listOf("Icon set", "oval_square", "srdce"), activity.rowTexts())

        // a link of no screen leaves the dashboard; dev builds say so
        activity = open("cityguide://nothing")
        assertEquals("DashboardFragment: Cityguide", activity.shown())
        // Without the dev flag, an unknown link shows no toast.
        assertEquals(0, ShadowToast.shownToastCount())
        // commit() writes synchronously, so the next open already sees the flag.
        getApplication().getSharedPreferences("dev_prefs", 0).edit().putBoolean(DevPrefs.DEV, true).commit()
        assertEquals("DashboardFragment: Cityguide", open("cityguide://nothing").shown())
        // In dev mode the toast begins with the section and the parsed link.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sekce (null, ParsedUrl(orig=cityguide://nothing"))
    }
}
