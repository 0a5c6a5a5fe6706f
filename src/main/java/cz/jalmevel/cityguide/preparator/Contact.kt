package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Xml
import java.io.Serializable
import com.tickaroo.tikxml.annotation.Attribute as XmlAttribute

/**
 * A contact of an item; type 1 is a phone number, 2 an e-mail, 3 a web address.
 */
@Entity(indices = [Index("contactItem")])
@Xml(name = "contact")
class Contact() : Serializable {
    @PrimaryKey
    @XmlAttribute
    var guid: Long = 0

    /** Guid of the item the contact belongs to. */
    @XmlAttribute
    var contactItem: Long? = null

    @XmlAttribute
    var type: Int? = null

    @XmlAttribute
    var value: String? = null

    /** Label shown instead of the value. */
    @XmlAttribute
    var title: String? = null

    /**
     * Room ignores this constructor and builds rows through the empty one. contactItem and title
     * stay null here.
     */
    @Ignore
    constructor(guid: Long, type: Int?, value: String?) : this() {
        this.guid = guid
        this.type = type
        this.value = value
    }
}
