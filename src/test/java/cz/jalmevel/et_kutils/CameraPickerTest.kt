/*
 * Drives CameraActivity under Robolectric on the emulated back camera, and checks ImageOptions'
 * scaling and saving. Tests that need the camera call grant before start, because start resumes
 * the activity, which then either asks for permissions or opens the camera at once. A capture is
 * simulated by writing a JPEG into the activity's cache and handing its Uri to the picker fragment
 * and the model. The review, delete and accept buttons are then checked through visibility lists.
 * The defects test reuses the app's real request intent and delivers the picker's result back to
 * the calling screen.
 */
package cz.jalmevel.et_kutils

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.cityguide.tap
import cz.jalmevel.host.FakeCamera
import cz.jalmevel.et_kutils.cameraPicker.CameraActivity
import cz.jalmevel.et_kutils.cameraPicker.CameraSettings
import cz.jalmevel.et_kutils.cameraPicker.FlashMode
import cz.jalmevel.et_kutils.cameraPicker.ImageOptions
import cz.jalmevel.et_kutils.cameraPicker.Location
import cz.jalmevel.et_kutils.cameraPicker.PhotoProperties
import cz.jalmevel.et_kutils.cameraPicker.PhotoResolution
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The picker on the device stand-in (one back camera, FakeCamera); it takes no pictures, so a
 * capture is handed over by hand as CameraX's onImageSaved does.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraPickerTest : AppTest() {

    /**
     * Waits for the app's import before building, then setup() takes the activity through create,
     * start and resume. settle lets the permission request or camera binding this starts come
     * back. The default extras ask for a LOW JPEG named photo with Location.CASH.
     */
    private fun start(intent: Intent = Intent().putExtra("setting", CameraSettings())
        .putExtra("photoProperties", PhotoProperties("photo", Location.CASH, PhotoResolution.LOW, Bitmap.CompressFormat.JPEG))): CameraActivity {
        awaitImport()
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get().also { settle() }
    }

    /** The user grants what the picker asks for, on a device with a back camera. */
    private fun grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        FakeCamera.install()
    }

    /**
     * One flag per id, in the given order; a view counts as shown only when VISIBLE, so INVISIBLE
     * and GONE both give false.
     */
    private fun CameraActivity.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * Clicks, then settles, so work the click posts to the main looper has run before the next
     * assertion.
     */
    private fun CameraActivity.press(id: Int) = findViewById<View>(id).performClick().also { settle() }

    @Test
    fun withoutThePermissionThePickerAsksForItAndCancelReturnsCanceled() {
        val activity = start()
        // With nothing granted, the picker asks for all three permissions in this order, and
        // cancelling then finishes with RESULT_CANCELED.
        assertEquals(listOf(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.press(R.id.btn_cancel)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    /** CameraX keeps its camera provider for the process: each test starts on a new device. */
    @After
    fun shutDownCameraX() {
        // Settling after shutdown lets it finish before the next test builds a fresh provider.
        ProcessCameraProvider.shutdown()
        settle()
    }

    @Test
    fun withThePermissionTheBackCameraOpensAndTheFlashButtonCyclesTheFlashModeAndItsIcon() {
        grant()
        val activity = start()
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        val back = ProcessCameraProvider.getInstance(activity).get().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA)
        assertEquals(CameraState.Type.OPEN, back.cameraState.value!!.type)
        assertEquals(listOf(true, true, true), activity.shown(R.id.floating_button_take, R.id.btn_flash, R.id.viewFinder))
        val flash = activity.findViewById<Button>(R.id.btn_flash)
        // Each of three clicks is paired with the fragment's flash mode and the resource the
        // button's background was made from. The expected list means the first click gives OFF and
        // the third AUTO, each with its own icon.
        val states = (1..3).map {
            flash.performClick()
            activity.cameraPickerFragment.flashMode to shadowOf(flash.background).createdFromResId
        }
        assertEquals(listOf(FlashMode.OFF, FlashMode.ON, FlashMode.AUTO).map { it to it.iconRes }, states)
    }

    @Test
    fun photoTakenForADefectIsReviewedDeletedOrAcceptedAndReturnedScaledToTheDefectsScreen() {
        grant()
        // Opens the defects screen by its deep link and reuses the intent it started for a result,
        // so the picker gets the extras that screen really sends.
        val main = open("cityguide://defects")
        main.window.decorView.tap("Vyfotit")
        val request = shadowOf(main).nextStartedActivityForResult
        val activity = start(request.intent)
        val photo = File(activity.cacheDir, "cachePhoto1.jpg")
        fun capture() {
            // A 2000 x 1000 picture; once accepted, it comes back as 1280 x 640, keeping its 2:1
            // shape.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo.outputStream())
            // as CameraX's onImageSaved does
            activity.cameraPickerFragment.capturedImages.add(Uri.fromFile(photo))
            activity.model!!.setToGal(true)
            settle()
        }
        capture()
        assertEquals(listOf(true, true, false, false, false), activity.shown(R.id.floating_button_accept,
            R.id.floating_button_delete, R.id.floating_button_take, R.id.floating_button_add, R.id.btn_flash))

        // a quick second tap finds nothing left to delete
        val errors = mutableListOf<Throwable>()
        // Uncaught exceptions from the double tap are collected instead of ending the test, and
        // the default handler is put back before anything is asserted.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        // The first tap does not settle, so both taps land before the deletion's posted work runs.
        activity.findViewById<View>(R.id.floating_button_delete).performClick()
        activity.press(R.id.floating_button_delete)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), errors)
        assertFalse(photo.exists())
        assertEquals(listOf(true, true, false), activity.shown(R.id.floating_button_take, R.id.viewFinder, R.id.imageViewPhoto))
        assertFalse(activity.isFinishing)

        capture()
        activity.press(R.id.floating_button_accept)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        val saved = result.getParcelableArrayListExtra("returnedList", Uri::class.java)!!.single()
        // Accepting also removes the cache copy; the returned Uri points at the scaled file.
        assertFalse(photo.exists())
        BitmapFactory.decodeFile(saved.path).let { assertEquals(1280 to 640, it.width to it.height) }

        assertTrue(main.texts().contains("Přiložte prosím fotografii závady."))
        // The hint disappears only once the picker's result is delivered to the defects screen.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result)
        settle()
        assertFalse(main.texts().contains("Přiložte prosím fotografii závady."))
    }

    @Test
    fun aSavedPictureFitsBothLimitsAndIsStoredWithItsImageType() {
        val context = RuntimeEnvironment.getApplication()
        // Worked through for the first assertion: 800 x 1000 is over the 500 width only, so it is
        // scaled by 500/800 = 0.625 to 500 x 625, well under the 2000 height.
        val options = ImageOptions(PhotoProperties("photo", Location.EXTERNAL, PhotoResolution.CUSTOM, Bitmap.CompressFormat.PNG,
            maxHeight = 2000, maxWidth = 500), context)
        // portrait and over the width limit only
        assertEquals(500 to 625, options.resizeBitmap(Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888)).let { it.width to it.height })
        options.savePicture(Bitmap.createBitmap(8, 10, Bitmap.Config.ARGB_8888))
        // The shadow ContentResolver records each insert, so the last one shows the MIME type
        // savePicture gave the PNG.
        assertEquals("image/png", shadowOf(context.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }
}
