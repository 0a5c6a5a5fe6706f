/*
 * Room entity and XML element linking an article guid to a section guid, with an index on the
 * section column for queries by section.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Xml
import com.tickaroo.tikxml.annotation.Attribute as XmlAttribute

/**
 * Places an article in a section.
 */
@Entity(indices = [Index("articleSectionSection")])
@Xml(name = "articleSection")
class ArticleSection {
    /**
     * The guid is both the XML attribute and the primary key.
     */
    @PrimaryKey
    @XmlAttribute
    var guid: Long = 0

    @XmlAttribute
    var articleSectionArticle: Long? = null

    @XmlAttribute
    var articleSectionSection: Long? = null
}
