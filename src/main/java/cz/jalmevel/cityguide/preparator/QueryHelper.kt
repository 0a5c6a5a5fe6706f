/*
 * Builds raw SQLite queries that gather a section together with the sections below it, for a
 * raw-query DAO method to run. The f1, f2 and q strings form a fixed two-level query: the section
 * itself or its header children, united with their children and sorted by SortIndex.
 * getSectionsQueryString builds a recursive query instead, which can start from the dashboard rows
 * or from a guid. Either query keeps descending only through header rows.
 */
package cz.jalmevel.cityguide.preparator

import androidx.sqlite.db.SimpleSQLiteQuery
import cz.jalmevel.cityguide.constant.SectionType

class QueryHelper {
    companion object {
        /**
         * Built once on first use with the default guid of -1, so it starts from DASHBOARD rows
         * and needs no bound arguments.
         */
        val dashboardSections: SimpleSQLiteQuery by lazy { SimpleSQLiteQuery(getSectionsQueryString()) }

        private val f1 = "SELECT * FROM Section WHERE (guid = ? OR (type = ${SectionType.HEADER.value} AND sectionSection = ?))"
        private val f2 = "SELECT S2.* FROM  ($f1) AS S1 JOIN Section AS S2 ON S1.guid = S2.sectionSection"
        private val q = " $f1 UNION $f2 ORDER BY SortIndex"

        /**
         * q holds four placeholders: two in f1 itself and two more in the copy of f1 inside f2, so
         * the id is bound four times.
         */
        fun getSections(sectionId: Long): SimpleSQLiteQuery = SimpleSQLiteQuery(q, arrayOf(sectionId, sectionId, sectionId, sectionId))

        fun getSectionsForSection(parentSectionGuid: Long): SimpleSQLiteQuery {
            val query = getSectionsQueryString(parentSectionGuid)
            // Binds the guid to both placeholders of the guid > 0 branch.
            return SimpleSQLiteQuery(query, arrayOf(parentSectionGuid, parentSectionGuid))
        }

        // Walks the section tree from the given section (or the dashboard when no guid is given),
        // descending recursively into header sections.
        private fun getSectionsQueryString(guid: Long = -1) : String {
            // SecX declares these same columns, and the anchor and recursive SELECTs must yield
            // them in this order for UNION ALL to line up.
            val cols = listOf("guid", "iconId", "color", "sortIndex", "subtitle", "sectionSection", "title", "type", "url", "thumbnailPath", "thumbnailUrl", "iconUrl")
            val colsNotJoined = cols.joinToString(", ")
            // The prefix makes the recursive step read the child row Z rather than the ambiguous
            // columns shared with SecX.
            val colsJoined = cols.joinToString(", ") { "Z.$it" }

            return "WITH RECURSIVE SecX($colsNotJoined) AS\n" +
                    "(SELECT $colsNotJoined\n" +
                    "FROM Section\n" +
                    (if (guid > 0) "WHERE guid = ? OR sectionSection = ?\n" else "WHERE type = ${SectionType.DASHBOARD.value}\n") +
                    "UNION ALL\n" +
                    "SELECT $colsJoined\n" +
                    "FROM Section AS Z\n" +
                    "INNER JOIN\n" +
                    "SecX AS N\n" +
                    "ON N.guid = Z.sectionSection\n" +
                    "WHERE N.type = ${SectionType.HEADER.value})\n" +
                    "SELECT * FROM SecX"
        }
    }
}
