/*
 * Feeds accelerometer events through Robolectric's SensorManager shadow to a ShakeReportUtil
 * attached to a live activity. shake() produces one detected shake from strong readings whose
 * timestamps it advances itself. Two shakes open the report dialog, later shakes add none, and
 * confirming sends a mail chooser with a screenshot. A destroyed screen must get no dialog.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.net.Uri
import cz.jalmevel.cityguide.AppTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor

class ShakeReportUtilTest : AppTest() {

    private val sensors get() = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    /**
     * Sensor timestamps are in nanoseconds and keep running across shakes, so each later shake is
     * also later in time.
     */
    private var time = 0L

    /** Strong acceleration for 0.26 s: one shake for the shake detector. */
    private fun shake() = repeat(14) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEvent(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, time, floatArrayOf(30f, 30f, 30f)))
        // 20 ms per reading: the 14 readings sit at 0, 20, … 260 ms.
        time += 20_000_000
    }

    @Test
    fun twoShakesOfferTheReportMailWithTheScreenshot() {
        val activity = launch().get()
        // The sensor is added before ShakeReportUtil is made, so an accelerometer is present when
        // the util registers.
        shadowOf(sensors).addSensor(accelerometer)
        var reports = 0
        ShakeReportUtil(activity.window.decorView, activity, "Build 7", shakeReportUtilDelegate = object : IShakeReportUtilDelegate {
            override fun report() { reports++ }
        })
        shake()
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        shake()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Shaken again within TIME_TRASH_HOLD: no second report.
        shake()
        shake()
        // This is still the same dialog object, so the extra shakes created no new one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        assertArrayEquals(arrayOf("support@mailhost.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Build 7"))
        assertTrue("Version name : 1.0" in mail.getStringExtra(Intent.EXTRA_TEXT)!!)
        @Suppress("DEPRECATION")
        val screenshot = mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        assertEquals("content://cz.jalmevel.et_kutils.fileprovider/cache/Report.jpg", screenshot.toString())
        // The screenshot is served through the FileProvider from the cache; reading it back
        // non-empty shows it was written.
        assertTrue(activity.contentResolver.openInputStream(screenshot)!!.use { it.readBytes() }.isNotEmpty())
        // The delegate ran exactly once over four shakes and the confirmation.
        assertEquals(1, reports)
    }

    @Test
    fun aClosedScreenGetsNoReport() {
        val screen = launch()
        shadowOf(sensors).addSensor(accelerometer)
        ShakeReportUtil(screen.get().window.decorView, screen.get())
        // The activity is destroyed before the shakes, so any dialog would have to come from a
        // listener left behind.
        screen.pause().stop().destroy()
        shake()
        shake()
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }
}
