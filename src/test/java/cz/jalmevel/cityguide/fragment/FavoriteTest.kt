/*
 * Toggles a detail's favourite through its toolbar item and checks both the stored set and the
 * favourites list in between.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.ScreenTest
import cz.jalmevel.cityguide.utils.CityguidePrefs
import org.junit.Assert.assertEquals
import org.junit.Test

class FavoriteTest : ScreenTest() {

    @Test
    fun heartInTheDetailTogglesTheFavouriteThatFavoritesList() {
        // Starts from an empty set, so the asserted set holds only this item.
        CityguidePrefs.favoriteItems = hashSetOf()
        val activity = launch().get()
        activity.navigator.navigateToDetail(guid = 1102)
        settle()
        activity.clickMenu("Oblíbené")
        assertEquals(setOf(1102L), CityguidePrefs.favoriteItems)

        activity.navigator.navigate(FavoriteFragment())
        settle()
        // The list's first two texts are the section heading and the item.
        assertEquals(listOf("Aktuality", "Nový sběrný dvůr je otevřen"), activity.rowTexts().take(2))

        // Returns to the detail, so the same toolbar item can turn the favourite off.
        activity.onBackPressed()
        settle()
        activity.clickMenu("Oblíbené")
        assertEquals(setOf<Long>(), CityguidePrefs.favoriteItems)
    }
}
