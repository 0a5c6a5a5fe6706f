package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable
import com.tickaroo.tikxml.annotation.Attribute as XmlAttribute

/**
 * An entry of a section: a place, event, news, bus stop... Its attributes, contacts and dates
 * refer to it by guid; ItemFull carries them together.
 */
@Entity
@Xml(name = "item")
open class Item : Serializable {
    /**
     * The attributeItem, contactItem and dateItem columns hold this guid, and ItemFull's relations
     * join on it.
     */
    @PrimaryKey
    @XmlAttribute
    var guid: Long = 0

    /** Guid of the section the item is listed in. */
    @XmlAttribute
    var itemSection: Long? = null

    /** An ItemType value. */
    @XmlAttribute
    var type: Int? = null

    /**
     * ItemDao sorts by this; SQLite puts null sort indexes first.
     */
    @XmlAttribute
    var sortIndex: Int? = null

    /**
     * search orders its results by title and also matches text against it.
     */
    @XmlAttribute
    var title: String? = null

    @XmlAttribute
    var url: String? = null

    @XmlAttribute
    var place: String? = null

    @XmlAttribute
    var latitude: Double? = null

    @XmlAttribute
    var longitude: Double? = null

    @XmlAttribute
    var iconUrl: String? = null

    @XmlAttribute
    var thumbnailPath: StringPath? = null

    @XmlAttribute
    var thumbnailUrl: String? = null

    /** Hidden items are left out of maps. */
    @XmlAttribute
    var hidden: Boolean? = null

    /** Plain text of the detail. */
    @PropertyElement
    var text: String? = null

    /** HTML text of the detail, used when there are no text blocks. */
    @PropertyElement
    var textHtml: String? = null

    /** Text blocks of the detail as JSON, used before textHtml and text. */
    @PropertyElement
    var textBlocks: String? = null

    /** Opening hours as text. */
    @PropertyElement
    var time: String? = null
}
