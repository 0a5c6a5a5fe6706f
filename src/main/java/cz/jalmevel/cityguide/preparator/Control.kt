package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml
import java.io.Serializable
import com.tickaroo.tikxml.annotation.Attribute as XmlAttribute

/**
 * A control of a section's screen (filter, search, map layer switch...) or, without a section, of
 * the dashboard's toolbar; the type is a ControlType value. Its options are nested <option>
 * elements.
 */
@Entity(indices = [Index("controlSection")])
@Xml(name = "control")
class Control : Serializable {
    @PrimaryKey
    @XmlAttribute
    var guid: Long = 0

    /** Guid of the section the control belongs to; null for a control of the dashboard. */
    @XmlAttribute
    var controlSection: Long? = null

    @XmlAttribute
    var type: Int? = null

    @XmlAttribute
    var sortIndex: Int? = null

    /** Title of the control. */
    @XmlAttribute
    var value: String? = null

    @XmlAttribute
    var iconUrl: String? = null

    /** What the control opens. */
    @XmlAttribute
    var url: String? = null

    /**
     * Kept inside the Control row, not in a table of its own, so options have no guid.
     */
    @Element(name = "option")
    var options: List<Option>? = null
}
