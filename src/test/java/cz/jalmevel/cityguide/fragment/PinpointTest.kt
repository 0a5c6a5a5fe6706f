/*
 * Opens the noticeboard deep link and checks what PinpointFragment shows. One test checks that the
 * section headings and their entries appear in a fixed order. One checks that the header button
 * navigates only when tapped, and not when the section data is reloaded. One checks that the
 * weather row's five temperatures match the forecast that the test fetches from the test server.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.TextView
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.ScreenTest
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.tap
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.WeatherWidget
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URL
import kotlin.math.roundToInt

class PinpointTest : ScreenTest() {

    @Test
    fun noticeboardShowsNewsUpcomingEventsAndFavourites() {
        // This single favourite is the only source for the entry that the expected order puts
        // after "Oblíbené".
        CityguidePrefs.favoriteItems = hashSetOf(6202L)
        val activity = open("cityguide://noticeboard")
        assertTrue(activity.screen() is PinpointFragment)
        val texts = activity.rowTexts()
        val order = listOf("Poslední aktuality", "Uzavírka Nádražní ulice", "Nový sběrný dvůr je otevřen", "Koupaliště zahajuje sezónu",
            "Blížící se akce", "Farmářský trh", "Koncert na náměstí", "Městský běh", "Oblíbené", "Rozhledna Na Vinici")
        // Filtering keeps only the expected texts, in the order they appear on screen. The assert
        // therefore checks relative order while other rows may sit between them. A missing or
        // doubled entry still fails, and the full row list is printed as the message.
        assertEquals(texts.toString(), order, texts.filter { it in order })
        // past, running and later events are left out
        assertFalse(texts.any { it in listOf("Dětský den", "Vinařské sklepy otevřené", "Výstava fotografií Proměny města") })
        // Puts the favourites back to an empty set once the checks have passed.
        CityguidePrefs.favoriteItems = hashSetOf()
    }

    @Test
    fun headerButtonOpensItsSectionOnce() {
        val activity = open("cityguide://noticeboard")
        // Taps the first view with this text anywhere under the window's decor view. The screen
        // must then leave the noticeboard.
        activity.window.decorView.tap("Zobrazit vše")
        settle()
        assertFalse(activity.screen() is PinpointFragment)
        activity.onBackPressed()
        settle()
        // a later change of the sections opens nothing by itself
        App.database.invalidationTracker.notifyObserversByTableNames("Section")
        settle()
        // This would fail if re-running the Section queries navigated again, as the earlier tap
        // did.
        assertTrue(activity.screen() is PinpointFragment)
    }

    @Test
    fun weatherWidgetShowsTheServersForecast() {
        val activity = open("cityguide://noticeboard")
        // Takes the weather widget's position in the adapter model and uses it as an index into
        // rows(), so both must count positions the same way.
        val index = (activity.screen() as PinpointFragment).w.adapter!!.model.items.indexOfFirst { it is WeatherWidget }
        val row = activity.rows()[index]
        // Settles only after the row is found, so the forecast has loaded and been bound into it.
        settle()
        // Reads the same five-day metric forecast directly from the test server, for the default
        // coordinates.
        val days = JSONObject(URL("${server.baseUrl}/forecast/daily?units=metric&cnt=5" +
            "&lat=${c.weatherDefaultLatitude}&lon=${c.weatherDefaultLongitude}").readText()).getJSONArray("list")
        // Each day becomes "day|night" rounded to whole degrees. For example, day 21.6 and night
        // 12.4 give "22|12".
        val expected = (0 until 5).map { i ->
            days.getJSONObject(i).getJSONObject("temp").let { "${it.getDouble("day").roundToInt()}|${it.getDouble("night").roundToInt()}" }
        }
        val ids = listOf(R.id.temperature1TextView, R.id.temperature2TextView, R.id.temperature3TextView,
            R.id.temperature4TextView, R.id.temperature5TextView)
        // The five TextViews must hold the five days in order.
        assertEquals(expected, ids.map { row.findViewById<TextView>(it).text.toString() })
        // The same strings must also be among the row's collected texts, in any order.
        assertTrue(rowTexts(row).containsAll(expected))
    }
}
