/*
 * Drives the reservation screen against the test server. The days and terms offered must match the
 * server's own endpoint answers, and a reservation sent through the form must drop its term from
 * later answers. served() reads the server directly, so each assertion compares the screen with a
 * fresh answer. openCourt() reaches the court by clicking row texts from the start screen, and
 * pickDay() fills the date through the picker dialog. touch() sends real touch events, so the
 * button's enabled state counts, which performClick alone would bypass.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.Spinner
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.ScreenTest
import cz.jalmevel.cityguide.allViews
import cz.jalmevel.cityguide.field
import cz.jalmevel.cityguide.type
import cz.jalmevel.cityguide.viewWithText
import java.net.URL
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@Config(qualifiers = "w360dp-h2400dp")
class BookingTest : ScreenTest() {

    /**
     * Takes the first group of every match, the text between the value tags, so an answer with no
     * values gives an empty list.
     */
    private fun served(query: String) =
        Regex("<value>([^<]*)</value>").findAll(URL("${server.baseUrl}/$query").readText()).map { it.groupValues[1] }.toList()

    private fun openCourt() = launch().get().apply {
        click("Rezervace")
        click("Tenisový kurt u sokolovny")
    }

    /** Picks the day [days] from today (tomorrow by default) in the date field; gives it as the server writes it. */
    private fun MainActivity.pickDay(days: Long = 1): String {
        // A negative number picks a past day; aDayWithoutFreeTermsOffersNone passes -1 for
        // yesterday.
        val day = LocalDate.now().plusDays(days)
        window.decorView.field("Datum *").performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from zero, hence monthValue - 1.
        picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Pads the day to two digits but leaves the month unpadded. Day 9 of month 3 gives "09.3."
        // followed by the year, the same text the terms query expects.
        return "%02d.%d.%d".format(day.dayOfMonth, day.monthValue, day.year)
    }

    /** A finger's tap: a disabled button ignores it. */
    private fun View.touch() {
        // Down and up at (1, 1) with timestamp 0 form a tap, and a View only turns a tap into a
        // click while it is enabled.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }
        settle()
    }

    @Test
    fun courtOffersTheServersDaysAndTermsAndReservesThePickedTerm() {
        val activity = openCourt()
        // loadedDays must equal the server's day list exactly, in the same order.
        assertEquals(served("available_days?cinnostID=101"), (activity.screen() as BookingFragment).loadedDays)
        val day = activity.pickDay()
        val terms = served("available_terms?cinnostID=101&day=$day")
        // The test server offers every whole hour from 08:00 to 19:00 for that day, which is
        // twelve terms.
        assertEquals((8..19).map { "%02d:00".format(it) }, terms)
        val root = activity.window.decorView
        val spinner = root.allViews().filterIsInstance<Spinner>().single()
        // The spinner's items, read in position order, must be exactly the server's terms.
        assertEquals(terms, (0 until spinner.count).map { spinner.getItemAtPosition(it) })

        // Position 2 is the third term, 10:00, which is the term the last assertion expects to be
        // gone.
        spinner.setSelection(2)
        root.type("Jméno *", "Petr Novák")
        root.type("E-mail *", "petr@city.example")
        settle()
        root.viewWithText("Odeslat rezervaci").touch()
        // the confirmation, and the term is no longer offered
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Subtracting an element from a list removes only its first occurrence, so exactly the
        // booked term disappears.
        assertEquals(terms - "10:00", served("available_terms?cinnostID=101&day=$day"))
    }

    @Test
    fun onlyANameAValidEmailAPickedTermAndAValidOrNoPhoneAreSent() {
        val activity = openCourt()
        val root = activity.window.decorView
        fun send() = root.viewWithText("Odeslat rezervaci")
        // Types a bad value and expects the send button disabled. It then taps the button anyway,
        // so a send would show in the final server check. Last, it restores a good value, so the
        // next check starts from a valid form.
        fun refused(label: String, bad: String, good: String) {
            root.type(label, bad)
            settle()
            assertFalse("$label $bad", send().isEnabled)
            send().touch()
            root.type(label, good)
            settle()
        }
        root.type("Jméno *", "Petr Novák")
        // no term before a day is picked; then the picker takes the day's first free term
        refused("E-mail *", "petr@city.example", "petr@city.example")
        val day = activity.pickDay()
        val free = served("available_terms?cinnostID=101&day=$day")
        // With a day picked, the name, the e-mail and the preselected term make the form sendable,
        // and no phone is needed.
        assertTrue(send().isEnabled)
        refused("Jméno *", " ", "Petr Novák")
        refused("E-mail *", "petr@city", "petr@city.example")
        // The phone field is optional, but an invalid phone still blocks sending.
        refused("Telefon (nepovinné) *", "603 12x", "+420 603 123 456")
        assertTrue(send().isEnabled)
        // The free terms are unchanged, so none of the refused taps reserved anything.
        assertEquals(free, served("available_terms?cinnostID=101&day=$day"))
    }

    @Test
    fun aDayWithoutFreeTermsOffersNone() {
        val activity = openCourt()
        // The test expects no free terms on yesterday, so the spinner must hold no items.
        activity.pickDay(-1)
        assertEquals(0, activity.window.decorView.allViews().filterIsInstance<Spinner>().single().count)
    }

    @Test
    fun aFullyBookedActivityStillShowsItsForm() {
        // every free term of the consultations (activity 102) taken
        served("available_days?cinnostID=102").forEach { day ->
            served("available_terms?cinnostID=102&day=$day").forEach { time ->
                URL("${server.baseUrl}/reserve?cinnostID=102&name=Jan&email=jan@city.example&day=$day&time=$time").readText()
            }
        }
        // After every free term is reserved through the reserve endpoint, the server lists no day
        // for activity 102.
        assertEquals(listOf<String>(), served("available_days?cinnostID=102"))
        val activity = launch().get()
        // Reaches the consultation form from the start screen through these three rows.
        listOf("Městský úřad", "Odbor dopravy", "Objednat konzultaci").forEach { activity.click(it) }
        assertEquals(listOf<String>(), (activity.screen() as BookingFragment).loadedDays)
        // No assertion follows; the test relies on field() finding the name field, which shows
        // that the form is still built.
        activity.window.decorView.field("Jméno *")
    }
}
