/*
 * Fills the event form and shows that sending without the start date is refused with a toast and
 * reaches nothing on the server. It then picks the date through the field's picker dialog and
 * checks that the event lands in the server's feed with that start date.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.cityguide.field
import cz.jalmevel.cityguide.tap
import cz.jalmevel.cityguide.type
import java.net.URL
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w360dp-h2400dp")
class EventFragmentTest : AppTest() {

    @Test
    fun filledEventFormIsSentToTheEventService() {
        val activity = open("cityguide://addEvent")
        assertTrue(activity.screen() is EventFragment)
        val root = activity.window.decorView
        root.type("Název akce *", "Jarmark u kostela")
        root.type("Místo *", "Kostelní náměstí")
        root.type("Popis *", "Řemesla a občerstvení.")
        root.type("E-mail *", "poradatel@city.example")
        root.tap("Odeslat akci")
        // The form is refused without the required start date, even though the text fields and the
        // e-mail are filled.
        assertEquals("Vyplňte prosím všechny povinné položky s * a platný e-mail.", ShadowToast.getTextOfLatestToast())
        assertFalse(URL("${server.baseUrl}/database.xml").readText().contains("Jarmark u kostela"))

        val day = LocalDate.now().plusDays(10)
        root.field("Datum od *").performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months are zero-based.
        picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // The field shows the day padded to two digits and the month unpadded.
        assertEquals("%02d.%d.%d".format(day.dayOfMonth, day.monthValue, day.year), root.field("Datum od *").text.toString())
        root.tap("Odeslat akci")
        settle()

        assertEquals("Děkujeme, akce byla odeslána.", ShadowToast.getTextOfLatestToast())
        // A successful send leaves the form screen.
        assertFalse(activity.screen() is EventFragment)
        val feed = URL("${server.baseUrl}/database.xml").readText()
        // LocalDate's toString gives the ISO form year-month-day, which is what startDate must
        // hold.
        assertTrue(Regex("""title="Jarmark u kostela" place="Kostelní náměstí"[^>]*><text>Řemesla a občerstvení.</text></item><date [^>]*startDate="$day""")
            .containsMatchIn(feed))
    }
}
