/*
 * Starts the app on the imported feed and checks the dashboard. The first test checks that the
 * tiles show the feed's section titles. The second checks that on a 360 dp xxhdpi screen the tile
 * grid has two columns.
 */
package cz.jalmevel.cityguide

import androidx.recyclerview.widget.GridLayoutManager
import cz.jalmevel.cityguide.fragment.DashboardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class DashboardTest : AppTest() {

    @Test
    fun startShowsTheDashboardTilesOfTheImportedFeed() {
        // launch waits for the feed import first, so the tiles come from the imported sections.
        val activity = launch().get()
        assertTrue(activity.screen() is DashboardFragment)
        val texts = activity.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Aktuality", "Kalendář akcí", "Nástěnka")))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun tilesKeepTheirMinimalWidthOnADenseScreen() {
        val dashboard = launch().get().screen() as DashboardFragment
        // 360 dp less the gaps leaves room for two tiles of at least 100 dp
        assertEquals(2, (dashboard.w.recyclerView!!.layoutManager as GridLayoutManager).spanCount)
    }
}
