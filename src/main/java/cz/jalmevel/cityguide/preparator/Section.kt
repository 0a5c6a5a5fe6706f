package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Xml
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable
import com.tickaroo.tikxml.annotation.Attribute as XmlAttribute

/**
 * A section of the guide: a dashboard tile, tab, list, header of a list, map... Sections form a
 * tree through sectionSection, the guid of the parent section. SectionBrief and SectionFull extend
 * it with what their queries add.
 */
@Entity
@Xml(name = "section")
open class Section : Serializable {
    /**
     * sectionSection, itemSection, controlSection and articleSectionSection all hold this guid.
     */
    @PrimaryKey
    @XmlAttribute
    var guid: Long = 0

    /**
     * A section's children are the rows whose sectionSection equals its guid.
     */
    @XmlAttribute
    var sectionSection: Long? = null

    /** A SectionType value. */
    @XmlAttribute
    var type: Int? = null

    @XmlAttribute
    var sortIndex: Int? = null

    @XmlAttribute
    var title: String? = null

    @XmlAttribute
    var subtitle: String? = null

    /** What the section opens, e.g. "cityguide://newevents"; see SchemeHandler. */
    @XmlAttribute
    var url: String? = null
        // The XML parser leaves entities in attribute values: "a=1&amp;b=2" is "a=1&b=2".
        set(value) { field = value?.replace("&amp;", "&") }

    /** Hex colour without the leading hash, e.g. "1E88E5". */
    @XmlAttribute
    var color: String? = null

    @XmlAttribute
    var iconId: Int? = null

    @XmlAttribute
    var iconUrl: String? = null

    /**
     * The SectionBrief queries take iconPath and iconUrl from this thumbnail.
     */
    @XmlAttribute
    var thumbnailPath: StringPath? = null

    @XmlAttribute
    var thumbnailUrl: String? = null

    /** Shown as a marker on maps. */
    @XmlAttribute
    var marker: Boolean? = null
}
