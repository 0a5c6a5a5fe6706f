package cz.jalmevel.cityguide.preparator

import com.tickaroo.tikxml.annotation.Xml
import java.io.Serializable
import com.tickaroo.tikxml.annotation.Attribute as XmlAttribute

/**
 * One choice of a control, e.g. a filter value or a map style; the type is an OptionType value.
 * Stored inside its control.
 */
@Xml(name = "option")
class Option : Serializable {
    /** Label shown to the user. */
    @XmlAttribute
    var name: String? = null

    /** Value matched against the items, e.g. a tag. */
    @XmlAttribute
    var value: String? = null

    /**
     * Options have no guid or table of their own; they are told apart only by their fields.
     */
    @XmlAttribute
    var type: Int? = null

    @XmlAttribute
    var order: Int? = null
}
