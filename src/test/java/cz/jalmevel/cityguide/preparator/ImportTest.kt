/*
 * Waits for the app's feed import and checks one stored row from each of six tables against known
 * feed values. It then runs an import of a feed URL the test server does not have. That import
 * must return false and leave both the stored rows and the last update time unchanged.
 */
package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.cityguide.utils.CityguidePrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ImportTest : AppTest() {

    /**
     * Room queries are run on the IO dispatcher. Each table gives one list of short strings. For
     * example, a section titled "Odbor dopravy" under parent 41 gives "Odbor dopravy<41", and a
     * top-level one gives "Městský úřad<null". Dates give true when start is before end, and a
     * control gives its option values.
     */
    private suspend fun stored() = withContext(Dispatchers.IO) {
        val db = App.database
        listOf(
            db.sectionDao().getList(listOf(4, 411)).map { "${it.title}<${it.sectionSection}" },
            db.itemDao().getList(listOf(2101)).map { "${it.title}@${it.itemSection}" },
            db.attributeDao().getList(listOf(12101)).map { "${it.value}@${it.attributeItem}" },
            db.contactDao().getList(listOf(24113)).map { "${it.title}:${it.value}" },
            db.dateDao().getList(listOf(32101)).map { it.startDate!!.before(it.endDate) },
            db.controlDao().getList(listOf(40201)).map { c -> c.options!!.map { it.value } }
        )
    }

    @Test
    fun appImportsTheFeedAndAFeedThatCannotBeReachedChangesNothing() = runBlocking {
        awaitImport()
        val imported = stored()
        assertEquals(listOf(
            listOf("Městský úřad<null", "Odbor dopravy<41"),
            listOf("Koncert na náměstí@2"),
            listOf("kultura@2101"),
            listOf("Podatelna:+420 519 000 101"),
            listOf(true),
            listOf(listOf("kultura", "sport", "trhy", "pro-deti"))
        ), imported)
        val updated = CityguidePrefs.getLastUpdateTime()
        // A finished import must have stored a positive update time.
        assertTrue(updated > 0)

        // The failing import must report false and change nothing that was compared above.
        assertFalse(CityguideImporter.importFeed("${server.baseUrl}/missing/feed.xml"))
        assertEquals(imported, stored())
        assertEquals(updated, CityguidePrefs.getLastUpdateTime())
    }
}
