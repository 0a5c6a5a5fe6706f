/*
 * Lets the user choose images from the gallery once storage permissions are held, then saves each
 * chosen image again through ImageOptions and returns the new Uris. start calls checkPermission,
 * which opens the picker or asks for the permissions through EasyPermissions. Because of
 * @AfterPermissionGranted(RC_STORAGE), EasyPermissions calls checkPermission again when the grant
 * arrives. This only happens if the host forwards permission results to onRequestPermissionsResult
 * here. The picker returns to the host activity under request code 1, and the Intent it delivers
 * is what saveData reads.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class GalleryPicker(val myActivity: Activity, val myContext: Context, photoProperties: PhotoProperties, val singleMode: Boolean) :
    EasyPermissions.PermissionCallbacks {

    private val title = "Select picture(s) from gallery."
    /**
     * Built once, so every decoded bitmap is saved with the same photo properties.
     */
    private val options = ImageOptions(photoProperties, myContext)

    fun start() {
        checkPermission()
    }

    /**
     * EasyPermissions invokes this method on the receiver passed to its
     * onRequestPermissionsResult, here this, once every permission requested under RC_STORAGE is
     * granted.
     */
    @AfterPermissionGranted(RC_STORAGE)
    fun checkPermission() {
        val perms = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
        )

        if (EasyPermissions.hasPermissions(myContext, *perms)) {
            pickImageFromGallery()
        } else {
            EasyPermissions.requestPermissions(myActivity, "Allow Perms?", RC_STORAGE, *perms)
        }
    }

    private fun pickImageFromGallery() {
        val intent = Intent()
        intent.type = "image/*"
        // EXTRA_ALLOW_MULTIPLE lets the picker return several images as clipData.
        if (singleMode) intent.putExtra(Intent.EXTRA_STREAM, true) else intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.action = Intent.ACTION_PICK
        // Request code 1 differs from RC_STORAGE; the host must match results on 1.
        myActivity.startActivityForResult(Intent.createChooser(intent, title), 1)
    }

    fun saveData(data: Intent): ArrayList<Uri> {
        val listOfUri = ArrayList<Uri>()

        // Several picked images come as clipData, a single one as the data Uri.
        for (i in 0 until (data.clipData?.itemCount ?: 1)) {
            // With three picked images, itemCount is 3 and i runs 0 to 2. With one image, clipData
            // is null, the loop runs once, and data.data is used.
            val uri = data.clipData?.getItemAt(i)?.uri ?: data.data

            // ImageDecoder exists from API 28; older versions use the MediaStore call.
            // An image that fails to decode is skipped.
            val bitmap = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Android >= 28
                    val source = if (uri == null) null else ImageDecoder.createSource(myActivity.contentResolver, uri)
                    // A null uri gives a null bitmap, so the item is skipped.
                    if (source == null) null else ImageDecoder.decodeBitmap(source)
                } else {
                    MediaStore.Images.Media.getBitmap(myActivity.contentResolver, uri)
                }
            } catch (e: Exception) {
                null
            }

            if (bitmap != null) {
                val result = options.savePicture(bitmap)

                // A null result from savePicture drops that image, so the list can be shorter than
                // the selection or empty.
                if (result != null) {
                    listOfUri.add(result)
                }
            }
        }

        // Uris keep the order in which the picker returned the images.
        return listOfUri
    }

    /**
     * Only a permanent denial opens the app settings dialog; a plain denial does nothing until
     * start is called again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(myActivity, perms)) {
            AppSettingsDialog.Builder(myActivity).build().show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // The picker opens from checkPermission once every permission is held.
    }

    /**
     * The host activity must route its permission results here so EasyPermissions can reach these
     * callbacks and the annotated method.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    companion object {
        const val RC_STORAGE = 9999
    }
}
