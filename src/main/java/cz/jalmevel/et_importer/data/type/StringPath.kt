package cz.jalmevel.et_importer.data.type

import com.tickaroo.tikxml.TypeConverter
import java.io.Serializable

/**
 * Path of a file of the feed (an image, a GPX route...): a url or a local file path. Values read
 * from the feed pass through the config's interceptStringPath first.
 */
data class StringPath(val value: String) : Serializable {
    override fun toString(): String = value
}

/**
 * Reads StringPath attributes of the feed; a value that intercept turns into null gives no path.
 */
class StringPathTypeConverter(private val intercept: (String?) -> String?) : TypeConverter<StringPath> {

    /**
     * A null from the feed still goes through intercept, which may map it to a path or drop it.
     */
    override fun read(value: String?): StringPath? = intercept(value)?.let { StringPath(it) }

    override fun write(value: StringPath?): String? = value?.value
}
