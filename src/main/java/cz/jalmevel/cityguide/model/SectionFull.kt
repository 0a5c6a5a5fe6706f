package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Item

/**
 * A section with all its columns, its controls, its items and, from SectionDao.loadFullByGuid,
 * counts of its child sections.
 */
class SectionFull : SectionBrief() {
    /** Number of child sections. */
    var sectionCount: Int? = null
    /** Number of child sections shown as map markers. */
    var markerCount: Int? = null
    /** Thumbnail paths of the child sections, comma separated. */
    var thumbnailPaths: String? = null

    /**
     * ItemFull is not an entity itself, so Room is told to read the Item table. Null when the
     * object was not loaded through a query.
     */
    @Relation(parentColumn = "guid", entityColumn = "itemSection", entity = Item::class)
    var items: List<ItemFull>? = null
}
