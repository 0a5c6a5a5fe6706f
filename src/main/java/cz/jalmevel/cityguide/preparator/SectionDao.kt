/*
 * Room DAO that reads Section rows either as SectionBrief projections or as SectionFull rows,
 * mostly as LiveData that Room re-runs when the observed tables change. The brief queries rename
 * thumbnailPath and thumbnailUrl to iconPath and iconUrl to fit SectionBrief. There are three ways
 * to read a tree: loadFullByQuery runs the raw queries from QueryHelper, while loadFullPre21 and
 * loadFullsByGuid hold fixed SQL.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

@Dao
abstract class SectionDao : IUpdatableBaseDao<Section>() {
    /**
     * Sorting by parent guid groups siblings together in the result.
     */
    @Query("SELECT * FROM Section WHERE guid IN (:guids) ORDER BY sectionSection")
    abstract override fun getList(guids: List<Long>): List<Section>

    @Query("SELECT S.guid, S.title, S.subtitle, S.url, S.color, S.thumbnailPath as iconPath, S.thumbnailUrl as iconUrl, S.iconId " +
            "FROM Section AS S WHERE S.guid = :guid")
    abstract fun loadBriefByGuid(guid: Long): LiveData<SectionBrief>

    /**
     * Returns the parents of the listed sections. With no DISTINCT, a parent with two listed
     * children appears twice.
     */
    @Query("SELECT S1.guid, S1.title, S1.subtitle, S1.url, S1.color, S1.thumbnailPath as iconPath, S1.thumbnailUrl as iconUrl, S1.iconId " +
            "FROM SECTION AS S1 JOIN SECTION AS S2 " +
            "ON S1.guid = S2.sectionSection " +
            "WHERE S2.guid IN (:guids)")
    abstract fun loadBriefListByGuid(guids: List<Long>): LiveData<List<SectionBrief>>

    @Query("SELECT S.guid, S.title, S.subtitle, S.url, S.color, S.thumbnailPath as iconPath, S.thumbnailUrl as iconUrl, S.iconId " +
            "FROM Section AS S WHERE S.type = :type ORDER BY sortIndex")
    abstract fun loadBriefByType(type: Int): LiveData<List<SectionBrief>>

    /**
     * Not LiveData, so it runs synchronously. If guid matches one row and url another, LIMIT 1
     * keeps whichever row SQLite yields first.
     */
    @Query("SELECT S.guid, S.title, S.subtitle, S.url, S.color, S.thumbnailPath as iconPath, S.thumbnailUrl as iconUrl, S.iconId " +
            "FROM Section AS S WHERE (S.guid = :guid OR S.url = :url) LIMIT 1")
    abstract fun loadBriefByGuidOrUrl(guid: Long, url: String): SectionBrief

    @Query("SELECT S.guid, S.title, S.subtitle, S.url, S.color, S.thumbnailPath as iconPath, S.thumbnailUrl as iconUrl, S.iconId " +
            "FROM Section AS S WHERE url = :url")
    /**
     * Nullable because no row may have this url.
     */
    abstract fun loadBriefByUrl(url: String): LiveData<SectionBrief?>

    /**
     * The subquery aggregates the children of guid, keyed by their parent's guid, which the join
     * compares with the section's guid.
     */
    @Query("SELECT Section.*, dtl.sectionCount, dtl.markerCount, dtl.thumbnailPaths " +
            "FROM Section " +
            "LEFT JOIN (SELECT sectionSection as sectionGuid, COUNT(*) AS sectionCount, SUM(marker = 1) AS markerCount, GROUP_CONCAT(thumbnailPath, \",\") as thumbnailPaths FROM Section WHERE sectionSection = :guid GROUP BY sectionSection) AS dtl " +
            "ON Section.guid = dtl.sectionGuid " +
            "WHERE Section.guid = :guid")
    /**
     * Example: section 5 has three children, two of them with marker = 1, so sectionCount is 3,
     * markerCount is 2 and thumbnailPaths joins their paths with commas. With no children, the
     * LEFT JOIN leaves all three null.
     */
    abstract fun loadFullByGuid(guid: Long): LiveData<SectionFull>

    @Query("SELECT * FROM Section WHERE type = :type")
    abstract fun loadFullByType(type: Int): LiveData<SectionFull?>

    /**
     * Room cannot parse raw SQL, so it re-runs the query only when one of these tables changes. A
     * query that reads any other table would not refresh.
     */
    @RawQuery(
        observedEntities = [
            Section::class, OArticle::class, Image::class, ArticleSection::class
        ]
    )
    abstract fun loadFullByQuery(query: SupportSQLiteQuery): LiveData<List<SectionFull>>

    // Two-level variant without a recursive query
    @Query("SELECT * FROM Section WHERE (guid = :guid OR (type = 127 AND sectionSection = :guid)) " +
            "UNION " +
            "SELECT S2.* FROM (SELECT * FROM Section WHERE (guid = :guid OR (type = 127 AND sectionSection = :guid))) AS S1 " +
            "JOIN Section AS S2 ON S1.guid = S2.sectionSection " +
            "ORDER BY SortIndex")
    /**
     * Room binds :guid at every one of its four uses, so one argument does the work of the four
     * copies that QueryHelper.getSections passes.
     */
    abstract fun loadFullPre21(guid: Long): LiveData<List<SectionFull>>

    @Query("SELECT * FROM Section WHERE guid in (:guids)")
    abstract fun loadFullListByGuid(guids: List<Long>): LiveData<List<SectionFull>>

    /**
     * The anchor takes the section and its direct children. Each recursive step then adds the
     * children of any type-127 row already in SecX. UNION ALL keeps duplicate rows.
     */
    @Query("WITH RECURSIVE SecX(guid, iconId, color, sortIndex, subtitle, sectionSection, title, type, url, thumbnailPath, thumbnailUrl, iconUrl) AS " +
            "(SELECT guid, iconId, color, sortIndex, subtitle, sectionSection, title, type, url, thumbnailPath, thumbnailUrl, iconUrl FROM Section WHERE (guid = :guid) OR sectionSection = :guid " +
            "UNION ALL " +
            "SELECT Z.guid, Z.iconId, Z.color, Z.sortIndex, Z.subtitle, Z.sectionSection, Z.title, Z.type, Z.url, Z.thumbnailPath, Z.thumbnailUrl, Z.iconUrl FROM Section AS Z INNER JOIN SecX AS N ON N.guid = Z.sectionSection WHERE (N.type = 127) ) " +
            // "COLLATE NOCASE" after the FROM clause was dropped: it is not valid SQLite and Room
            // rejects the query at compile time.
            "SELECT * FROM SecX")
    @Deprecated(message = "Zmizi az se prekope switch to map")
    abstract fun loadFullsByGuid(guid: Long): LiveData<List<SectionFull>>

    @Query("""
SELECT COUNT(*) FROM SECTION AS S WHERE type = 127
""")
    /**
     * Counts the type-127 rows and emits a new count whenever Section changes.
     */
    abstract fun getSettingsSectionCount(): LiveData<Int>
}
