/*
 * Saves a bitmap as an image file in the place picked by a PhotoProperties value, after shrinking
 * it to fit the set maximum size. The constructor copies the size limits, quality, name, format
 * and location, and resolves the target path once. savePicture then opens an output stream and a
 * uri for that location, passes the bitmap through resizeBitmap and compresses it into the stream.
 * A MediaStore entry is used for EXTERNAL, and a plain file under the resolved path for every
 * other location.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import cz.jalmevel.et_kutils.showOkDialog
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.math.roundToInt

class ImageOptions(photoProperties: PhotoProperties, val myContext: Context) {
    var quality: Int
    var maxWidth: Int
    var maxHeight: Int
    var path: String? = null
    private val fileName: String
    private val format: Bitmap.CompressFormat
    private val location: Location

    init {
        // Both size limits must be set, or construction fails; PhotoProperties fills them from its
        // resolution unless that resolution is CUSTOM.
        this.maxHeight = photoProperties.maxHeight ?: throw Exception("Nezadaná výška!")
        this.maxWidth = photoProperties.maxWidth ?: throw Exception("Nezadaná šířka!")
        this.quality = photoProperties.quality
        this.fileName = photoProperties.name
        this.format = photoProperties.format
        this.location = photoProperties.location
        // For CASH, EXTERNAL and INTERNAL the path comes from Location.getPath, so for EXTERNAL it
        // is a relative folder name rather than a file system path. CUSTOM requires customPath,
        // which PhotoProperties keeps only for that location.
        this.path = if (this.location != Location.CUSTOM) photoProperties.location.getPath(myContext) else photoProperties.customPath ?: throw Exception("Nezadaná cesta!")
    }


    fun savePicture(bitmap: Bitmap): Uri? {
        val resolver: ContentResolver
        val values: ContentValues
        val uri: Uri?
        val fos: OutputStream?
        val fileExtension = when(format){
            Bitmap.CompressFormat.JPEG -> ".${format.name}"
            Bitmap.CompressFormat.PNG -> ".${format.name}"
            @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP -> ".${format.name}"
            // WEBP_LOSSY and WEBP_LOSSLESS (API 30) are named the same way.
            else -> ".${format.name}"
        }
        // The current time in milliseconds goes between the name and the extension, giving names
        // like "photo" + millis + ".PNG", so repeated saves with one base name get distinct files.
        val realName = "${fileName}${System.currentTimeMillis()}$fileExtension"

        when (location) {
            Location.CASH -> {
                val image = File(path, realName)
                fos = FileOutputStream(image)
                uri = Uri.fromFile(image)
            }
            Location.EXTERNAL -> {
                resolver = myContext.contentResolver
                values = ContentValues()
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, realName)
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, path)
                // The MIME subtype is the lowercased format name cut at the first underscore, so
                // JPEG gives image/jpeg and WEBP_LOSSY gives image/webp.
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/${format.name.lowercase().substringBefore('_')}")
                try {
                    // A failed insert or stream open is wrapped and rethrown to the caller, unlike
                    // resize or compress errors below.
                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw NullPointerException()
                    fos = resolver.openOutputStream(uri) ?: throw NullPointerException()
                } catch (e: Exception) {
                    throw Exception(e)
                }
            }
            Location.INTERNAL -> {
                val image = File(path, realName)
                fos = FileOutputStream(image)
                uri = Uri.fromFile(image)
            }
            Location.CUSTOM -> {
                val image = File(this.path, realName)
                fos = FileOutputStream(image)
                uri = Uri.fromFile(image)
            }
        }
        // Resize or compress errors are shown to the user and not rethrown; the partial picture is
        // removed and no uri is returned.
        try {
            val editedPicture = resizeBitmap(bitmap)
            editedPicture.compress(format, quality, fos)
        } catch (e: Exception) {
            Toast.makeText(myContext, e.toString(), Toast.LENGTH_SHORT).show()
            showOkDialog(myContext, "Error", e.toString())
            // An EXTERNAL picture is a MediaStore row, so it is removed through the resolver; for
            // the other locations the file is deleted at the uri's path.
            if (location == Location.EXTERNAL) myContext.contentResolver.delete(uri, null, null) else uri?.path?.let { File(it).delete() }
            return null
        } finally {
            // The finally block closes the stream on every path out of the try, including the
            // early return after an error.
            fos?.close()
        }
        return uri
    }

    // Scales the side furthest over its limit to that limit and keeps the aspect ratio
    fun resizeBitmap(bitmap: Bitmap): Bitmap {
        val height = bitmap.height
        val width = bitmap.width
        return if (height > this.maxHeight || width > this.maxWidth) {
            val finalWidth: Float
            val finalHeight: Float
            // The side whose ratio to its limit is larger decides the scale. For a 4000x3000
            // bitmap with limits 1920x1080, the ratios are 2.08 and 2.78, so the height becomes
            // 1080 and the width becomes 1080 / 0.75 = 1440.
            if (height.toFloat() / maxHeight > width.toFloat() / maxWidth) {
                finalHeight = maxHeight.toFloat()
                finalWidth = finalHeight / (height.toFloat() / width)
            } else {
                finalWidth = maxWidth.toFloat()
                finalHeight = finalWidth / (width.toFloat() / height)
            }
            Bitmap.createScaledBitmap(bitmap, finalWidth.roundToInt(), finalHeight.roundToInt(), false)
        } else Bitmap.createScaledBitmap(bitmap, width, height, false)
    }
}
