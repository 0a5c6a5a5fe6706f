/*
 * Listens for device shakes and, when two come close together, captures the given view as a JPEG
 * in the cache directory and emails it with device and app details, optionally after a yes/no
 * dialog. hearShake drives the flow through takescreenshot, storeScreenshot, dialog and sendEmail
 * in that order, with the shake count and last report time shared between calls to throttle
 * reports.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.View
import androidx.core.content.FileProvider
import com.squareup.seismic.ShakeDetector
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.ArrayList
import java.util.Date

class ShakeReportUtil(
    val screenshotView: View,
    val context: Context,
    val reportText: String? = null,
    val showDialog: Boolean = true,
    val email: String = "support@mailhost.example",
    val shakeReportUtilDelegate: IShakeReportUtilDelegate? = null): ShakeDetector.Listener {
    init {
        val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sd = ShakeDetector(this)
        sd.start(sensorManager)
        // Shakes are heard while the reported screen's view is attached, so a closed screen
        // gets no reports and is not kept by the sensor service.
        screenshotView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                sd.start(sensorManager)
            }

            override fun onViewDetachedFromWindow(v: View) {
                sd.stop()
            }
        })
    }

    companion object {
        /**
         * Minimum gap in milliseconds between two reports; SHAKES is how many heard shakes trigger
         * one.
         */
        const val TIME_TRASH_HOLD = 1000L
        const val SHAKES = 2

        /**
         * Builds a new bitmap from the drawing cache before disabling it, so the result outlives
         * the cache.
         */
        fun takescreenshot(v: View): Bitmap {
            v.isDrawingCacheEnabled = true
            v.buildDrawingCache(true)
            val b = Bitmap.createBitmap(v.drawingCache)
            v.isDrawingCacheEnabled = false
            return b
        }

        /**
         * Overwrites one fixed cache file at full JPEG quality and returns it even if writing
         * failed; sendEmail checks that it exists and is readable.
         */
        private fun storeScreenshot(bitmap: Bitmap):File {
            val path = "${appContext.cacheDir.absolutePath}/Report.jpg"
            var out: OutputStream? = null
            val imageFile = File(path)
            try {
                out = FileOutputStream(imageFile)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            } catch (e: FileNotFoundException) {} catch (e: IOException) {
            } finally{ try { out?.close() } catch (e: Exception) {} }
            return imageFile
        }

        /**
         * Builds the plain-text device block placed under the email body; the display line puts
         * height first, e.g. 2340x1080 on a portrait phone.
         */
        fun getInfo(context: Context): String {
            return "OS Version: ${Build.VERSION.RELEASE}" +
                    "\nSDK Version: ${Build.VERSION.SDK_INT}" +
                    "\nModel, Product : ${Build.MODEL} ${Build.PRODUCT}" +
                    "\nDevice : ${Build.DEVICE}" +
                    "\nBrand : ${Build.BRAND}" +
                    "\nDisplay : ${Resources.getSystem().displayMetrics.heightPixels}x${Resources.getSystem().displayMetrics.widthPixels}" +
                    "\nID : ${Build.ID}" +
                    "\nType : ${Build.TYPE}" +
                    "\nVersion code : ${context.packageManager.getPackageInfo(context.packageName, 0).versionCode}" +
                    "\nVersion name : ${context.packageManager.getPackageInfo(context.packageName, 0).versionName}" +
                    "\nApplication ID : ${context.packageName}" +
                    "\n"
        }
    }

    var shake: Int = 0
    var lastShakeTime: Date? = null

    override fun hearShake() {
        shake++
        Handler().postDelayed(object : Runnable {
            override fun run() {
                shake = 0
            }
        }, 1_000)
        if (shake >= SHAKES) {
            // With SHAKES at 2, a second shake inside that window starts a report, unless the
            // previous one began under TIME_TRASH_HOLD ago, e.g. 400 ms.
            if (lastShakeTime!=null && lastShakeTime!!.time > Date().time - TIME_TRASH_HOLD) return
            dialog(email, storeScreenshot(takescreenshot(screenshotView)))
            lastShakeTime = Date()
            shake = 0
        }
    }

    var reportTitle = "Odeslat Report"
    var reportMessage = "Chcete odeslat report?"
    var reportCancel = "Odeslání reportu zrušeno"

    /**
     * Asks for confirmation when showDialog is set; cancelling only shows a toast.
     */
    private fun dialog(recipient: String, screenshot: File) {
        if (showDialog) {
            context.showYesNoDialog(reportTitle, reportMessage, { _, _ ->
                sendEmail(recipient, screenshot)
            }, { _, _ ->
                context.toast(reportCancel)
            })
        }else{
            sendEmail(recipient, screenshot)
        }
    }

    private fun sendEmail(recipient: String, screenshot: File) {
        val message = "Dobrý den, \n\n\n\n\n Zde, prosím, popište závadu:  \n\n\n\n\n------------------------\n${getInfo(context)}\n $reportText"
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.type = "text/plain"
        // The chooser opens only when the screenshot file was written and can be read; otherwise
        // nothing is sent and the delegate is not notified.
        if (screenshot!=null && screenshot.exists() && screenshot.canRead()) {
            val uris = ArrayList<Uri>()
            // The authority must match a FileProvider declared in the manifest, and the cache path
            // must be one it shares, or getUriForFile throws.
            uris.add(FileProvider.getUriForFile(appContext, "cz.jalmevel.et_kutils.fileprovider", screenshot))
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report")
            emailIntent.putExtra(Intent.EXTRA_TEXT, message)
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            context.startActivity(Intent.createChooser(emailIntent, "Select"))
            shakeReportUtilDelegate?.report()
        }
    }
}
