package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml
import com.tickaroo.tikxml.annotation.Attribute as XmlAttribute

/**
 * An article of the feed; ArticleSection places it in sections and Image holds its pictures.
 */
@Entity
@Xml(name = "oArticle")
class OArticle {
    /**
     * ArticleSection.articleSectionArticle and Image.imageArticle hold this guid.
     */
    @PrimaryKey
    @XmlAttribute
    var guid: Long = 0

    @XmlAttribute
    var title: String? = null

    /**
     * A child element, so the text may be long.
     */
    @PropertyElement
    var text: String? = null
}
