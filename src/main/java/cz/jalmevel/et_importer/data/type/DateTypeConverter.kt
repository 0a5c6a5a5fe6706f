package cz.jalmevel.et_importer.data.type

import com.tickaroo.tikxml.TypeConverter
import org.joda.time.format.ISODateTimeFormat
import java.util.Date

/**
 * Dates of the feed in ISO 8601, e.g. "2024-06-05T18:00:00+02:00", "2024-06-05T18:00" or
 * "2024-06-05"; without an offset the time is taken in the device's zone. Written with the offset.
 */
class DateTypeConverter : TypeConverter<Date> {

    /**
     * Null or blank gives null; text the parser rejects throws IllegalArgumentException rather
     * than giving null.
     */
    override fun read(value: String?): Date? =
        value?.takeIf { it.isNotBlank() }?.let { parser.parseDateTime(it.trim()).toDate() }

    override fun write(value: Date?): String? = value?.let { printer.print(it.time) }

    companion object {
        private val parser = ISODateTimeFormat.dateTimeParser()
        /**
         * Writing drops milliseconds, so reading a written date can give up to 999 ms less.
         */
        private val printer = ISODateTimeFormat.dateTimeNoMillis()
    }
}
