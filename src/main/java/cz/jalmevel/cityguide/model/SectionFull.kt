package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.et_importer.data.type.StringPath

/**
 * A section with all its columns, its items and, from SectionDao.loadFullByGuid, counts of its
 * child sections.
 */
class SectionFull : SectionBrief() {
    var sectionSection: Long? = null
    /** A SectionType value. */
    var type: Int? = null
    var sortIndex: Int? = null
    var thumbnailPath: StringPath? = null
    var thumbnailUrl: String? = null
    var marker: Boolean? = null

    /** Number of child sections. */
    var sectionCount: Int? = null
    /** Number of child sections shown as map markers. */
    var markerCount: Int? = null
    /** Thumbnail paths of the child sections, comma separated. */
    var thumbnailPaths: String? = null

    @Relation(parentColumn = "guid", entityColumn = "itemSection", entity = Item::class)
    var items: List<ItemFull>? = null
}
