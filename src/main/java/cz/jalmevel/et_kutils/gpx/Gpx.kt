package cz.jalmevel.et_kutils.gpx

import android.util.Xml

import java.io.File

import org.xmlpull.v1.XmlPullParser

/**
 * A GPX route: its points in file order, track points (trkpt), route points (rtept) and waypoints
 * (wpt) alike.
 */
class Gpx(val points: List<Point>) {

    data class Point(val latitude: Double, val longitude: Double)

    companion object {
        private val POINT_TAGS = setOf("trkpt", "rtept", "wpt")

        /** Points without valid lat and lon attributes are skipped. */
        fun parseGpx(file: File): Gpx {
            val points = ArrayList<Point>()
            // use closes the file even when parsing throws.
            file.inputStream().use { input ->
                val parser = Xml.newPullParser()
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(input, null)
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    // Only the start tag is read; children such as ele or time are ignored.
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name in POINT_TAGS) {
                        val latitude = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                        val longitude = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                        // E.g. lat="abc" or a missing lon drops the point; values out of range are
                        // kept.
                        if (latitude != null && longitude != null) points.add(Point(latitude, longitude))
                    }
                }
            }
            return Gpx(points)
        }
    }
}
