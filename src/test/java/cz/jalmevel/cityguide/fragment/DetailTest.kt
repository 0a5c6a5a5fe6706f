/*
 * Opens two item details and checks the texts of their rows. It also checks which of the two is
 * marked opened and that tapping the first row opens the photo pager. rowTexts() binds every row,
 * so rows beyond the visible area are checked too.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.ScreenTest
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_gallery.PhotoPagerFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DetailTest : ScreenTest() {

    @Test
    fun detailShowsTheItemsImagesDatesTextsAttachmentsAndContactsAndMarksItOpened() {
        val activity = launch().get()
        activity.navigator.navigateToDetail(guid = 1101)
        settle()
        var texts = activity.rowTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Uzavírka Nádražní ulice", "Zobrazit na mapě", "Přílohy", "Mapa objížďky")))
        // At least one text must be a date written as day, month and year separated by dots and
        // spaces, with one or two digits for the day and the month.
        assertTrue(texts.toString(), texts.any { Regex("""\d{1,2}\. \d{1,2}\. \d{4}""").matches(it) })
        assertTrue(texts.toString(), texts.any { it.startsWith("Od pondělí bude Nádražní ulice uzavřena") })
        // no icon: not marked
        assertFalse(CityguidePrefs.isItemOpened(1101))

        activity.navigator.navigateToDetail(guid = 6201)
        settle()
        texts = activity.rowTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Zámek Lipnice", "Koupit vstupenky", "Zámek",
            "Barokní zámek s anglickým parkem. Prohlídky každou celou hodinu.", "Úřední hodiny", "Út–Ne 9:00–17:00",
            "Kontaktní informace", "Pokladna zámku", "https://city.example/zamek", "Hodnocení")))
        // Showing item 6201's detail marks it opened.
        assertTrue(CityguidePrefs.isItemOpened(6201))

        // the first image opens the gallery
        activity.rows().first().performClick()
        settle()
        assertTrue(activity.screen() is PhotoPagerFragment)
    }
}
