package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date
import java.util.TreeMap

class CityguidePrefsTest : AppTest() {

    /**
     * Exercises the stored collections in CityguidePrefs: favourites, opened items, survey answers
     * and sent marks, event filters, shown notifications, test feed URLs and the last message
     * date. The guids start at 777000, and favourites are emptied before and after use.
     */
    @Test
    fun storedSetsMapsAndLists() = with(CityguidePrefs) {
        favoriteItems = hashSetOf()
        addFavoriteItem(5)
        // Adding 5 twice still stores it once, so removing it once leaves {7}.
        addFavoriteItem(5)
        addFavoriteItem(7)
        removeFavoriteItem(5)
        assertEquals(setOf(7L), getFavoriteItems())
        favoriteItems = hashSetOf()

        assertFalse(isItemOpened(777003))
        itemOpened(777003)
        assertTrue(isItemOpened(777003))
        // A null guid counts as never opened.
        assertFalse(isItemOpened(null))

        // answers merge per survey, the last answer of a question wins
        addSurvayForGuid(777004, "q1", "a")
        addSurvayForGuid(777004, "q2", "b")
        addSurvayForGuid(777004, "q1", "c")
        assertEquals(TreeMap(mapOf("q1" to "c", "q2" to "b")), getSurveyForGuid(777004))
        assertFalse(isSurveySent(777004))
        // Answers alone do not mark a survey as sent, only this call does.
        addSendedSurvayForGuid(777004)
        assertTrue(isSurveySent(777004))

        // a key keeps its first values until removed
        removeNewEventsFilter("k")
        addNewEventsFilter("k", setOf("a"))
        addNewEventsFilter("k", setOf("b"))
        assertEquals(setOf("a"), getNewEventsFilter()!!["k"])
        removeNewEventsFilter("k")
        assertEquals(null, getNewEventsFilter()!!["k"])

        // one entry per shown notification
        addNotificationShown(777005)
        addNotificationShown(777005)
        // Two adds of the same guid leave one entry.
        assertEquals(1, getNotificationSownList()!!.count { it.guid == 777005L })

        addTestXmlUrl("http://a/1.xml")
        addTestXmlUrl("http://a/2.xml")
        // The newest URL comes first.
        assertEquals(listOf("http://a/2.xml", "http://a/1.xml"), getTestXmlUrls().take(2))

        saveLastMessageReleaseDate(null)
        // A null date reads back as the epoch, Date(0).
        assertEquals(Date(0), getLastMessageReleaseDate())
    }
}
