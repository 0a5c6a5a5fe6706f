package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.fragment.DashboardFragment
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardTest : AppTest() {

    @Test
    fun startShowsTheDashboardTilesOfTheImportedFeed() {
        val activity = launch().get()
        assertTrue(activity.screen() is DashboardFragment)
        val texts = activity.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Aktuality", "Kalendář akcí", "Nástěnka")))
    }
}
