package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Xml
import java.io.Serializable
import com.tickaroo.tikxml.annotation.Attribute as XmlAttribute

/**
 * A date of an item (an event's term); either end may be missing.
 */
@Entity(indices = [Index("dateItem")])
@Xml(name = "date")
class Date : Serializable {
    @PrimaryKey
    @XmlAttribute
    var guid: Long = 0

    /** Guid of the item the date belongs to. */
    @XmlAttribute
    var dateItem: Long? = null

    @XmlAttribute
    var startDate: java.util.Date? = null

    @XmlAttribute
    var endDate: java.util.Date? = null

    /**
     * A missing end leaves only the start before the dash. These are the Date defaults, not Czech
     * text; CityguideDateUtils formats dates for display.
     */
    override fun toString(): String = "${startDate ?: ""} – ${endDate ?: ""}"
}
