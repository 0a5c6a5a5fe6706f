/*
 * Checks the feeling types with their vote counts and that adding a feeling needs a device
 * position. Once placeDevice sets one, a note typed in the dialog raises that type's votes and the
 * total by one.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.allViews
import cz.jalmevel.cityguide.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class FeelingMapFragmentTest : AppTest() {

    /**
     * Keeps the seven texts that begin at the first type: three name and count pairs followed by
     * the total heading.
     */
    private fun MainActivity.feelings() = texts().dropWhile { it != "Tady se mi líbí" }.take(7)

    @Test
    fun feelingTypesShowTheirVotesAndAFeelingIsAddedAtTheDevicePosition() {
        val activity = open("cityguide://feelingMap")
        assertTrue(activity.screen() is FeelingMapFragment)
        assertEquals(listOf("Tady se mi líbí", "Hlasů: 2", "Tady se necítím bezpečně", "Hlasů: 1",
            "Tady by to chtělo zlepšit", "Hlasů: 1", "Pocity na mapě (4)"), activity.feelings())
        val root = activity.window.decorView
        root.tap("Tady se necítím bezpečně")
        // Before placeDevice no position is available, so the tap only shows this toast.
        assertEquals("Poloha není k dispozici. Povolte ji prosím.", ShadowToast.getTextOfLatestToast())

        placeDevice(48.7560, 16.8790)
        root.tap("Tady se necítím bezpečně")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog holds exactly one text field, for the note.
        dialog.window!!.decorView.allViews().filterIsInstance<EditText>().single().setText("Tmavá ulice")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("Děkujeme, pocit byl přidán.", ShadowToast.getTextOfLatestToast())
        // Only the tapped type goes from 1 vote to 2, and the total from 4 to 5.
        assertEquals(listOf("Tady se mi líbí", "Hlasů: 2", "Tady se necítím bezpečně", "Hlasů: 2",
            "Tady by to chtělo zlepšit", "Hlasů: 1", "Pocity na mapě (5)"), activity.feelings())
    }
}
