package cz.jalmevel.cityguide.model

import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.Section
import cz.jalmevel.et_importer.data.type.StringPath

/**
 * What a tile, tab or menu entry needs of a section: guid, texts, url, colour, icon and the
 * section's controls. The SectionDao brief queries fill only these columns, with iconPath and
 * iconUrl taken from the section's thumbnail; the other Section fields stay null.
 */
open class SectionBrief : Section() {
    /**
     * Not a column of Section; only the brief queries fill it.
     */
    var iconPath: StringPath? = null

    /**
     * Room fills this from the Control rows whose controlSection equals this guid.
     */
    @Relation(parentColumn = "guid", entityColumn = "controlSection")
    var controls: List<Control> = listOf()
}
