package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable
import com.tickaroo.tikxml.annotation.Attribute as XmlAttribute

/**
 * A typed value of an item (or of a section, or of a service response): an image, attachment,
 * contact, tag, rating id... The type is an AttributeType value.
 */
@Entity(indices = [Index("attributeItem")])
@Xml(name = "attribute")
class Attribute() : Serializable {
    @PrimaryKey
    @XmlAttribute
    var guid: Long = 0

    /** Guid of the item the attribute belongs to. */
    @XmlAttribute
    var attributeItem: Long? = null

    /** Guid of the section the attribute belongs to. */
    @XmlAttribute
    var attributeSection: Long? = null

    @XmlAttribute
    var name: String? = null

    /**
     * Read from a child element, not an XML attribute, so it can hold long or multi-line text.
     */
    @PropertyElement
    var text: String? = null

    @XmlAttribute
    var url: String? = null

    @XmlAttribute
    var path: StringPath? = null

    @XmlAttribute
    var type: Int? = null

    /**
     * Also a child element.
     */
    @PropertyElement
    var value: String? = null

    @XmlAttribute
    var sortIndex: Int? = null

    /**
     * Room ignores this constructor, builds rows through the empty one and then sets each field.
     * This one is for code that builds attributes itself and sets every field, including those
     * left null.
     */
    @Ignore
    constructor(
        guid: Long,
        attributeItem: Long?,
        attributeSection: Long?,
        name: String?,
        text: String?,
        url: String?,
        path: StringPath?,
        type: Int?,
        value: String?,
        sortIndex: Int?
    ) : this() {
        this.guid = guid
        this.attributeItem = attributeItem
        this.attributeSection = attributeSection
        this.name = name
        this.text = text
        this.url = url
        this.path = path
        this.type = type
        this.value = value
        this.sortIndex = sortIndex
    }
}
