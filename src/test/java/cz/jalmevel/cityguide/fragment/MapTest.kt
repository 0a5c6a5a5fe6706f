/*
 * Tests the map screens through the map library's rendered features rather than through views.
 * What a layer draws is read by querying the features at a screen point, and the assertions
 * compare the features' properties. shown() zooms out to 0 so every feature in town falls under
 * one point, and tapMap() zooms in to 17, sends a tap to the map view and returns the info
 * window's view. The tests cover the layer filter dialog, a section map started as its own
 * activity, a trail's GPX route and maps fed by the test server.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import cz.jalmevel.cityguide.MapActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.ScreenTest
import cz.jalmevel.cityguide.tap
import cz.jalmevel.cityguide.viewModel.ITEMS_MHD
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

class MapTest : ScreenTest() {

    /**
     * The query point for shown(); at zoom 0 every feature near it falls under its one screen
     * point.
     */
    private val town = LatLng(48.765, 16.875)

    /** The properties of what the layer shows in town: at zoom 0 a point covers the whole town. */
    private fun MapBoxMapFragment.shown(layer: String): List<JsonObject> {
        // The camera has to move before the projection is used, since toScreenLocation depends on
        // the camera's position.
        setCameraPosition(town, 0.0)
        // Queries only the named layer and returns each feature's properties.
        return mapBoxMap!!.queryRenderedFeatures(mapBoxMap!!.projection.toScreenLocation(town), layer).map { it.properties()!! }
    }

    /**
     * Collects into a set, so order doesn't count and two features with the same value count once.
     */
    private fun List<JsonObject>.values(key: String) = map { it[key].asString }.toSet()

    /** Zooms in to the point and taps the map there; gives the info window shown. */
    private fun MapBoxMapFragment.tapMap(lat: Double, lon: Double): View {
        setCameraPosition(LatLng(lat, lon), 17.0)
        val p = mapBoxMap!!.projection.toScreenLocation(LatLng(lat, lon))
        val map = requireView().findViewById<MapView>(R.id.mapBoxMapView)
        // Sends down and up at the same point straight to MapView.onTouchEvent, which makes a tap
        // there.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { map.onTouchEvent(MotionEvent.obtain(0, 0, it, p.x, p.y, 0)) }
        settle()
        // The info window is a child fragment inside infoWindowFrameLayout, and the !! fails when
        // the tap opened none.
        return childFragmentManager.findFragmentById(R.id.infoWindowFrameLayout)!!.requireView()
    }

    @Test
    fun cityMapShowsTheUrlsLayersFiltersThemAndATapOpensThePlace() {
        val activity = launch().get()
        activity.navigator.navigateToSection(7)
        settle()
        val map = activity.screen() as AdvancedMapFragment
        // etguid and ettitle are keys in the features' properties.
        assertEquals(setOf("cyklo-1", "cyklo-2"), map.shown("cyklo").values("etguid"))
        assertEquals(setOf("Sklep U Lisu", "Vinotéka Na Kopci"), map.shown("sklepy").values("ettitle"))

        activity.clickMenu("Filter")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Index 0 of the dialog's list is Cyklotrasy and index 1 is Vinné sklepy.
        assertEquals(listOf("Cyklotrasy", "Vinné sklepy"), (0..1).map { dialog.listView.adapter.getItem(it).toString() })
        // all layers start checked; OK shows the layers checked and hides the others
        dialog.listView.performItemClick(null, 0, 0L)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // The unchecked layer draws nothing, while sklepy keeps both of its features.
        assertEquals(emptyList<JsonObject>(), map.shown("cyklo"))
        assertEquals(2, map.shown("sklepy").size)

        val info = map.tapMap(48.7688, 16.8660)
        // The info window lists the place's title, text, hours and address, in that order.
        assertEquals(listOf("Sklep U Lisu", "Degustace místních vín.", "Pá–Ne 14:00–22:00", "Sklepní 3, Lipnice"), texts(info))
        // the info marker is put where the map was tapped
        map.infoMarker!!.latLng!!.run { assertEquals(48.7688, latitude, 1e-6); assertEquals(16.8660, longitude, 1e-6) }
        // Tapping the title in the info window opens the place's detail.
        info.tap("Sklep U Lisu")
        settle()
        assertTrue(activity.screen() is DetailFragment)
        assertTrue(activity.rowTexts().toString(), activity.rowTexts().containsAll(listOf("Sklep U Lisu", "Degustace místních vín.")))
    }

    @Test
    fun sectionMapShowsASymbolPerItemAndATapShowsTheItem() {
        val activity = launch().get()
        activity.navigator.navigateToSection(4)
        settle()
        activity.click("Budovy úřadu na mapě")
        // The section map runs in MapActivity; the activity is built by hand from the intent the
        // click started, because Robolectric doesn't launch it.
        val mapActivity = Robolectric.buildActivity(MapActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        settle()
        assertEquals("Budovy úřadu na mapě", mapActivity.title)
        val map = mapActivity.supportFragmentManager.findFragmentById(R.id.mapActivityContainer) as SectionMapFragment
        // Sorted, so the comparison doesn't depend on the order the query returns.
        assertEquals(listOf("4211", "4212"), map.shown("items").map { it["etguid"].asString }.sorted())
        assertEquals(listOf("Úřad – pracoviště Jih", "Matrika a evidence obyvatel.", "Jižní 8, Lipnice"), texts(map.tapMap(48.7550, 16.8710)))
    }

    @Test
    fun trailListedUnderItsCategoryOpensAndItsMapDrawsTheGpxRoute() {
        val activity = launch().get()
        activity.click("Turistika")
        // The category heading comes before the trail row.
        assertEquals(listOf("Trasy", "Vinařská stezka"), activity.rowTexts().take(2))
        // the trail's category (Příroda) unticked hides it, ticked again shows it
        fun tickNature() {
            activity.clickMenu("Filtr")
            (ShadowDialog.getLatestDialog() as AlertDialog).run {
                // Index 1 of the filter list is the trail's category. Each call toggles it, so
                // calling twice restores the list.
                listView.performItemClick(null, 1, 1L)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            settle()
        }
        tickNature()
        assertTrue("Vinařská stezka" !in activity.rowTexts())
        tickNature()

        activity.click("Vinařská stezka")
        activity.click("Zobrazit trasu na mapě")
        val map = activity.screen() as SectionMapFragment
        // Each GPX element with lat and lon attributes gives one LatLng.
        val points = Regex("""lat="([\d.]+)" lon="([\d.]+)"""").findAll(URL("${server.baseUrl}/files/route.gpx").readText())
            .map { LatLng(it.groupValues[1].toDouble(), it.groupValues[2].toDouble()) }.toList()
        // The served route has ten points.
        assertEquals(10, points.size)
        points.forEach { point ->
            map.setCameraPosition(point, 17.0)
            // At zoom 17, centred on each GPX point, exactly one route feature lies under that
            // point, so the drawn line passes through every point.
            assertEquals(1, map.mapBoxMap!!.queryRenderedFeatures(map.mapBoxMap!!.projection.toScreenLocation(point), "route").size)
        }
    }

    @Test
    fun parkingAndVehicleMapsShowTheServersAnswer() {
        // Builds a set of etguid followed by ettext for each feature; for example guid 5 with the
        // text "volno 12" gives "5volno 12".
        val parking = {
            JSONObject(URL("${server.baseUrl}/parking").readText()).getJSONArray("features").let { f ->
                (0 until f.length()).map { f.getJSONObject(it).getJSONObject("properties").let { p -> p["etguid"].toString() + p["ettext"] } }.toSet()
            }
        }
        // Builds the set of vehicle guids from the guid attributes in the answer.
        val vehicles = { Regex("""guid="(\d+)"""").findAll(URL("${server.baseUrl}/mhd_positions").readText()).map { it.groupValues[1] }.toSet() }
        val activity = launch().get()
        // what the map shows was loaded between the two answers of the server
        var before = parking()
        activity.navigator.navigate("cityguide://parking")
        settle()
        var map = activity.screen() as SectionMapFragment
        // The parking layer draws three features.
        assertEquals(3, map.shown("parking").size)
        // The shown properties are read as strings and joined the same way as parking(), so the
        // sets compare directly.
        assertTrue(map.shown("parking").map { it["etguid"].asString + it["ettext"].asString }.toSet() in listOf(before, parking()))

        before = vehicles()
        activity.navigator.navigate("cityguide://mhdPositions")
        settle()
        map = activity.screen() as SectionMapFragment
        // The vehicle layer's id is ITEMS_MHD.
        assertTrue(map.shown(ITEMS_MHD).values("etguid") in listOf(before, vehicles()))
    }
}
