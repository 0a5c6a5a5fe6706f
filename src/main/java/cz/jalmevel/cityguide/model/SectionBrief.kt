package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable

/**
 * What a tile, tab or menu entry needs of a section: its texts, colour, icon and controls. The
 * SectionDao queries fill iconPath and iconUrl from the section's thumbnail.
 */
open class SectionBrief : Serializable {
    var guid: Long = 0
    var title: String? = null
    var subtitle: String? = null
    var url: String? = null
    /** Hex colour without the leading hash. */
    var color: String? = null
    var iconPath: StringPath? = null
    var iconUrl: String? = null
    var iconId: Int? = null

    @Relation(parentColumn = "guid", entityColumn = "controlSection")
    var controls: List<Control> = listOf()
}
