/*
 * Fills and sends two surveys and checks the toast, the sent mark and the stored answers in
 * CityguidePrefs. The first survey is sent and then shown as a read-only list of answers. The
 * second is refused by the server, so its answer is kept but it is not marked as sent.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.EditText
import android.widget.RatingBar
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.cityguide.allViews
import cz.jalmevel.cityguide.tap
import cz.jalmevel.cityguide.utils.CityguidePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Runs on a 360dp wide, 2400dp tall screen configuration.
 */
@Config(qualifiers = "w360dp-h2400dp")
class SurveyFragmentTest : AppTest() {

    @Test
    fun answeredSurveyIsSentAndShownAsSent() {
        val activity = launch().get()
        activity.navigator.navigateToSurvey(8101)
        // Waits until the survey content is shown, not just for one settle.
        settleUntil { "Celková známka" in activity.texts() }
        assertTrue(activity.screen() is SurveyFragment)
        val root = activity.window.decorView
        assertTrue(activity.texts().toString(), activity.texts().containsAll(listOf("Jak jste spokojeni s úklidem ulic?", "Celková známka", "Vzkaz pro radnici")))
        root.tap("Spíše ano")
        root.tap("Parkování")
        root.tap("Více zeleně")
        // Takes the first rating bar and the first text field in the view tree. They belong to the
        // grade question and the message question.
        root.allViews().filterIsInstance<RatingBar>().first().rating = 4f
        root.allViews().filterIsInstance<EditText>().first().setText("Více laviček")
        root.tap("Odeslat dotazník")
        settle()

        assertEquals("Děkujeme za vyplnění dotazníku.", ShadowToast.getTextOfLatestToast())
        assertTrue(CityguidePrefs.isSurveySent(8101))
        val texts = activity.texts()
        // The answers are listed by question id. The multi-choice answer shows "Více zeleně,
        // Parkování", the reverse of the order it was tapped in, so the listed order is not the
        // tap order.
        assertTrue(texts.toString(), texts.containsAll(listOf("Dotazník jste již odeslali. Vaše odpovědi:",
            "q1: Spíše ano", "q2: Více zeleně, Parkování", "q3: 4", "q4: Více laviček")))

        // A survey past its end: the server refuses it, the answer stays kept, no sent mark.
        activity.navigator.navigateToSurvey(8102)
        settle()
        root.tap("Lipový háj")
        root.tap("Odeslat dotazník")
        settle()
        assertEquals("Dotazník se nepodařilo odeslat. Zkuste to prosím znovu.", ShadowToast.getTextOfLatestToast())
        assertFalse(CityguidePrefs.isSurveySent(8102))
        // Only q1 was answered, and it stays stored for 8102 after the failed send.
        assertEquals(mapOf("q1" to "Lipový háj"), CityguidePrefs.getSurveyForGuid(8102))
    }
}
