package cz.jalmevel.et_kutils

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.et_kutils.cameraPicker.CameraActivity
import cz.jalmevel.et_kutils.cameraPicker.CameraSettings
import cz.jalmevel.et_kutils.cameraPicker.FlashMode
import cz.jalmevel.et_kutils.cameraPicker.Location
import cz.jalmevel.et_kutils.cameraPicker.PhotoProperties
import cz.jalmevel.et_kutils.cameraPicker.PhotoResolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The picker without the camera permission: CameraX can't start under Robolectric (no camera
 * device), so the tests stay on the screens the picker shows before and after a capture.
 */
class CameraPickerTest : AppTest() {

    private fun start(): CameraActivity {
        awaitImport()
        val intent = Intent().putExtra("setting", CameraSettings())
            .putExtra("photoProperties", PhotoProperties("photo", Location.CASH, PhotoResolution.LOW, Bitmap.CompressFormat.JPEG))
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get().also { settle() }
    }

    private fun CameraActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun withoutThePermissionThePickerAsksForItAndCancelReturnsCanceled() {
        val activity = start()
        assertEquals(listOf(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.findViewById<View>(R.id.btn_cancel).performClick()
        settle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun flashButtonCyclesTheFlashModeAndItsIcon() {
        val activity = start()
        val flash = activity.findViewById<Button>(R.id.btn_flash)
        val states = (1..3).map {
            flash.performClick()
            activity.cameraPickerFragment.flashMode to shadowOf(flash.background).createdFromResId
        }
        assertEquals(listOf(FlashMode.OFF, FlashMode.ON, FlashMode.AUTO).map { it to it.iconRes }, states)
    }

    @Test
    fun capturedPhotoIsReviewedAndDeletingItReturnsToTheCamera() {
        val activity = start()
        val photo = File(activity.cacheDir, "cachePhoto1.jpg")
        Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo.outputStream())
        // what CameraX's onImageSaved does with the photo it wrote
        activity.cameraPickerFragment.capturedImages.add(Uri.fromFile(photo))
        activity.model!!.setToGal(true)
        settle()
        assertEquals(listOf(true, true, false, false, false), listOf(R.id.floating_button_accept, R.id.floating_button_delete,
            R.id.floating_button_take, R.id.floating_button_add, R.id.btn_flash).map { activity.shown(it) })

        activity.findViewById<View>(R.id.floating_button_delete).performClick()
        settle()
        assertFalse(photo.exists())
        assertEquals(listOf(true, true, false), listOf(R.id.floating_button_take, R.id.viewFinder, R.id.imageViewPhoto).map { activity.shown(it) })
        assertFalse(activity.isFinishing)
    }
}
