package cz.jalmevel.et_kutils

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Robolectric has no camera device: the picker runs without the permission, captures are made by hand. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraPickerTest : AppTest() {

    private fun start(): CameraActivity {
        awaitImport()
        val intent = Intent().putExtra("setting", CameraSettings())
            .putExtra("photoProperties", PhotoProperties("photo", Location.CASH, PhotoResolution.LOW, Bitmap.CompressFormat.JPEG))
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get().also { settle() }
    }

    private fun CameraActivity.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }

    private fun CameraActivity.press(id: Int) = findViewById<View>(id).performClick().also { settle() }

    @Test
    fun withoutThePermissionThePickerAsksForItAndCancelReturnsCanceled() {
        val activity = start()
        assertEquals(listOf(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.press(R.id.btn_cancel)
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
    fun capturedPhotoIsReviewedDeletedOrAcceptedAndReturned() {
        val activity = start()
        val photo = File(activity.cacheDir, "cachePhoto1.jpg")
        fun capture() {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo.outputStream())
            // as CameraX's onImageSaved does
            activity.cameraPickerFragment.capturedImages.add(Uri.fromFile(photo))
            activity.model!!.setToGal(true)
            settle()
        }
        capture()
        assertEquals(listOf(true, true, false, false, false), activity.shown(R.id.floating_button_accept,
            R.id.floating_button_delete, R.id.floating_button_take, R.id.floating_button_add, R.id.btn_flash))

        activity.press(R.id.floating_button_delete)
        assertFalse(photo.exists())
        assertEquals(listOf(true, true, false), activity.shown(R.id.floating_button_take, R.id.viewFinder, R.id.imageViewPhoto))
        assertFalse(activity.isFinishing)

        capture()
        activity.press(R.id.floating_button_accept)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val saved = shadowOf(activity).resultIntent.getParcelableArrayListExtra("returnedList", Uri::class.java)!!.single()
        assertFalse(photo.exists())
        BitmapFactory.decodeFile(saved.path).let { assertEquals(640 to 320, it.width to it.height) }
    }
}
