package cz.jalmevel.cityguide.model

import androidx.room.Relation
import com.tickaroo.tikxml.annotation.Xml
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.preparator.Item

/**
 * An item with its attributes, contacts and dates, as the screens show it. Read from the database
 * with the relations filled, or from a feed through Entities.extractItemsFull.
 */
@Xml(name = "item")
class ItemFull : Item() {

    /**
     * Room fills this from the Attribute rows whose attributeItem equals this item's guid.
     */
    @Relation(parentColumn = "guid", entityColumn = "attributeItem")
    var attributes: List<Attribute> = listOf()

    /**
     * Filled from the Contact rows whose contactItem equals the guid.
     */
    @Relation(parentColumn = "guid", entityColumn = "contactItem")
    var contacts: List<Contact> = listOf()

    /**
     * Filled from the Date rows whose dateItem equals the guid.
     */
    @Relation(parentColumn = "guid", entityColumn = "dateItem")
    var dates: List<Date> = listOf()
}
