package cz.jalmevel.cityguide.preparator

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml
import cz.jalmevel.cityguide.model.ItemFull

/**
 * The <entities> of a feed or service response: flat lists of each entity type, linked by guids
 * (an attribute's attributeItem is its item's guid and so on). A missing list stays null.
 */
@Xml(name = "entities")
class Entities {
    /**
     * Section is open, so without this annotation Java sees List<? extends Section>. ItemFull is
     * final and needs no such annotation.
     */
    @Element(name = "section")
    var section: List<@JvmSuppressWildcards Section>? = null

    /**
     * Parsed straight as ItemFull, so extractItemsFull can fill the relations in place.
     */
    @Element(name = "item")
    var item: List<ItemFull>? = null

    @Element(name = "attribute")
    var attribute: List<Attribute>? = null

    @Element(name = "contact")
    var contact: List<Contact>? = null

    @Element(name = "date")
    var date: List<Date>? = null

    @Element(name = "control")
    var control: List<Control>? = null

    @Element(name = "oArticle")
    var oArticle: List<OArticle>? = null

    @Element(name = "image")
    var image: List<Image>? = null

    @Element(name = "articleSection")
    var articleSection: List<ArticleSection>? = null

    /**
     * The items, each with its attributes, contacts and dates from these entities, in feed order.
     */
    fun extractItemsFull(): List<ItemFull> {
        // Attributes with a null attributeItem are grouped under null. Item guids are never null,
        // so these attributes attach to no item.
        val attributes = attribute.orEmpty().groupBy { it.attributeItem }
        val contacts = contact.orEmpty().groupBy { it.contactItem }
        val dates = date.orEmpty().groupBy { it.dateItem }
        // The parsed items themselves are changed and returned. Calling this again assigns the
        // same lists.
        return item.orEmpty().onEach { item ->
            item.attributes = attributes[item.guid].orEmpty()
            item.contacts = contacts[item.guid].orEmpty()
            item.dates = dates[item.guid].orEmpty()
        }
    }
}
