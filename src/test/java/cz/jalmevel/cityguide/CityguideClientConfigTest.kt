/*
 * Parses a small feed with CityguideClientConfig's parser and checks the thumbnail paths. With
 * googleContentRezise at 0, every path comes through as written. At 800, the googleusercontent
 * path gains "=s800", the path on another host stays unchanged, and a blank path becomes empty.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.preparator.CityguideClientConfig
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class CityguideClientConfigTest : AppTest() {

    @Test
    fun feedPathsGetTheGoogleImageSizeOnlyWhenOneIsSet() {
        val feed = "<preparator><entities><section guid='1' thumbnailPath='https://lh3.googleusercontent.com/p/AF1Q'/>" +
            "<section guid='2' thumbnailPath='${server.baseUrl}/files/img/news-road.png'/><section guid='3' thumbnailPath=' '/></entities></preparator>"
        fun paths() = CityguideClientConfig().tikXml.read(Buffer().writeUtf8(feed), CityguidePreparatorResponse::class.java)
            .entities!!.section!!.map { it.thumbnailPath?.value }
        assertEquals(listOf("https://lh3.googleusercontent.com/p/AF1Q", "${server.baseUrl}/files/img/news-road.png", " "), paths())
        c.googleContentRezise = 800
        try {
            assertEquals(listOf("https://lh3.googleusercontent.com/p/AF1Q=s800", "${server.baseUrl}/files/img/news-road.png", ""), paths())
        } finally {
            // Restored in finally, even when the assertion fails, so tests that run later parse
            // with the setting at 0.
            c.googleContentRezise = 0
        }
    }
}
