/*
 * Types into the search field that sits in the first row of the search list, and checks which rows
 * match. Matches come from titles or from item text, and are sorted by title. A query with no
 * match leaves only the field and a "nothing found" message. A matching row opens its detail.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.EditText
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchTest : ScreenTest() {

    @Test
    fun searchTextListsTheItemsWithItInTitleOrText() {
        val activity = open("cityguide://search")
        assertTrue(activity.screen() is SearchListFragment)
        // Sets the text of the field in the first row, then settles so the list rebuilds for the
        // new query.
        fun type(text: String) {
            activity.rows().first().findViewById<EditText>(R.id.widgetBaseEditText).setText(text)
            settle()
        }
        // in title or text, by title
        type("nádraž")
        assertEquals(listOf("Nádražní, Havlíčkova", "Nádraží", "Parkovací dům U Nádraží", "Uzavírka Nádražní ulice"),
            activity.rowTexts().filter { it.contains("Nádraž") })
        type("vinicemi")
        // Row 0 is the field itself, so index 1 is the first result. None of these title words is
        // "vinicemi", so the match comes from the item's text.
        assertEquals("Vinařská stezka", activity.rowTexts()[1])
        type("xyzzy")
        // With no match, only the field, showing its own text, and the empty message remain.
        assertEquals(listOf("xyzzy", "Nic nebylo nalezeno."), activity.rowTexts())

        type("koupaliště")
        activity.click("Koupaliště zahajuje sezónu")
        assertTrue(activity.screen() is DetailFragment)
    }
}
