package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.tickaroo.tikxml.annotation.Xml
import cz.jalmevel.et_importer.data.type.StringPath
import com.tickaroo.tikxml.annotation.Attribute as XmlAttribute

/**
 * A picture of an article.
 */
@Entity(indices = [Index("imageArticle")])
@Xml(name = "image")
class Image {
    /**
     * Indexed by imageArticle, so an article's pictures are found without a full scan.
     */
    @PrimaryKey
    @XmlAttribute
    var guid: Long = 0

    /** Guid of the article the picture belongs to. */
    @XmlAttribute
    var imageArticle: Long? = null

    @XmlAttribute
    var url: String? = null

    @XmlAttribute
    var path: StringPath? = null
}
