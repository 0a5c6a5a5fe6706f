package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SectionListTest : ScreenTest() {

    @Test
    fun tileOpensTheSectionListWithHeadersSubsectionsAndItemRows() {
        val activity = launch().get()
        activity.click("Městský úřad")
        assertTrue(activity.screen() is SectionWidgetFragment)
        assertEquals(listOf("Odbory a formuláře", "Odbor dopravy", "Kontakty a objednání", "Formuláře", "Ke stažení",
            "Kde nás najdete", "Mapa", "Budovy úřadu na mapě"), activity.rowTexts())

        activity.click("Odbor dopravy")
        assertEquals(411L, (activity.screen() as SectionWidgetFragment).section.guid)
        // business card (of item 4901), booking row, detail row
        assertEquals(listOf("Ing. Jana Horáková", "vedoucí odboru dopravy", "+420 519 000 110", "jana.horakova@city.example",
            "Objednat konzultaci", "Odbor dopravy"), activity.rowTexts())

        activity.click("Objednat konzultaci")
        assertTrue(activity.screen() is BookingFragment)
        activity.onBackPressed()
        settle()
        activity.click("Odbor dopravy")
        assertTrue(activity.screen() is DetailFragment)
    }
}
