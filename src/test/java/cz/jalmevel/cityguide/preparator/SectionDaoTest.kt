/*
 * Clears the database, inserts a small hand-made tree of sections, items and attributes, and
 * checks the SectionDao queries on it. The cases covered are list and recursive loads, lookups by
 * type, guid and URL, parent lookups, and counts. Loads that return something with await() are
 * read from the test thread. The calls inside runBlocking run on the IO dispatcher.
 */
package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ScreenTest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SectionDaoTest : ScreenTest() {

    /**
     * Builds a section row titled "S" plus its guid, so section(12, …) is titled "S12".
     */
    private fun section(guid: Long, type: Int, parent: Long?, sort: Int, url: String? = null) = Section().also {
        it.guid = guid; it.type = type; it.sectionSection = parent; it.sortIndex = sort; it.url = url; it.title = "S$guid"
    }

    @Test
    fun sectionTreeQueriesOnStoredRows() {
        // Waits for the app's own import before clearing, so it cannot write rows in between.
        awaitImport()
        val db = App.database
        val dao = db.sectionDao()
        runBlocking(Dispatchers.IO) {
            db.clearAllTables()
            dao.insert(listOf(
                section(1, 1, null, 0, "cityguide://section"), section(2, 1, null, 9, "cityguide://section"),
                section(11, 127, 1, 2), section(12, 127, 1, 1), section(13, 4, 1, 3, "cityguide://x"),
                section(21, 4, 11, 4), section(31, 4, 21, 5), section(41, 4, 13, 6), section(51, 127, 2, 7)
            ))
            // Item 100 hangs under section 11 and item 101 under section 1.
            db.itemDao().insert(listOf(Item().also { it.guid = 100; it.itemSection = 11 }, Item().also { it.guid = 101; it.itemSection = 1 }))
            db.attributeDao().insert(listOf(Attribute().also { it.guid = 200; it.attributeItem = 100; it.type = 12 }))
        }

        // the section, its children and the children of its headers (not deeper), by sort index
        val list = dao.loadFullByQuery(QueryHelper.getSections(1)).await()
        // Sort indexes 0, 1, 2, 3 and 4 give 1, 12, 11, 13, 21. Sections 31 (under 21), 41 (under
        // 13) and 51 (under 2) are left out.
        assertEquals(listOf(1L, 12L, 11L, 13L, 21L), list.map { it.guid })
        // Section 1 carries only its own item, 101.
        assertEquals(listOf(101L), list[0].items!!.map { it.guid })
        // list[2] is section 11, whose single item 100 has attribute 200.
        assertEquals(listOf(200L), list[2].items!!.single().attributes.map { it.guid })
        // The second load form must return the same guids in the same order.
        assertEquals(listOf(1L, 12L, 11L, 13L, 21L), dao.loadFullPre21(1).await().map { it.guid })
        // the recursive form goes down through headers only
        assertEquals(setOf(1L, 11L, 12L, 13L, 21L), dao.loadFullByQuery(QueryHelper.getSectionsForSection(1)).await().map { it.guid }.toSet())
        assertEquals(setOf(1L, 11L, 12L, 13L, 21L), dao.loadFullsByGuid(1).await().map { it.guid }.toSet())
        // These are the two sections with no parent.
        assertEquals(setOf(1L, 2L), dao.loadFullByQuery(QueryHelper.dashboardSections).await().map { it.guid }.toSet())

        // Both type-1 sections, ordered by sort index 0 then 9.
        assertEquals(listOf(1L, 2L), dao.loadBriefByType(1).await().map { it.guid })
        // parents of the given sections, one per child
        assertEquals(listOf(1L, 1L, 11L), dao.loadBriefListByGuid(listOf(11, 12, 21)).await().map { it.guid }.sorted())
        assertEquals(13L, dao.loadBriefByUrl("cityguide://x").await()!!.guid)
        // An unknown URL gives null instead of a section.
        assertNull(dao.loadBriefByUrl("cityguide://none").await())
        assertEquals(21L, dao.loadBriefByGuid(21).await().guid)
        // Section 1 has three children: 11, 12 and 13.
        assertEquals(3, dao.loadFullByGuid(1).await().sectionCount)
        runBlocking(Dispatchers.IO) {
            // The guid matches and the URL "-1" matches nothing, so 21 is returned.
            assertEquals(21L, dao.loadBriefByGuidOrUrl(21, "-1").guid)
            // Guid -1 matches nothing, so the URL finds 13.
            assertEquals(13L, dao.loadBriefByGuidOrUrl(-1, "cityguide://x").guid)
        }
        assertEquals(3, dao.getSettingsSectionCount().await())
    }
}
