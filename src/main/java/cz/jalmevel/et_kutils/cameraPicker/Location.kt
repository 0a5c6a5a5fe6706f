/*
 * Maps each storage choice to the path that ImageOptions saves under: the cache dir, the
 * MediaStore Pictures folder name, or a camera_picker folder in the app data dir.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.content.Context
import android.os.Environment
import java.io.File

enum class Location {
    CASH,
    EXTERNAL,
    INTERNAL,
    CUSTOM;

    fun getPath(context: Context): String? {
        return when (this) {
            CASH -> context.cacheDir.absolutePath
            EXTERNAL -> Environment.DIRECTORY_PICTURES
            INTERNAL -> {
                val directory = File("${context.applicationInfo.dataDir}/camera_picker")
                // mkdir's result is ignored, so an existing folder is simply reused.
                directory.mkdir()
                directory.absolutePath
            }
            CUSTOM -> null
        }
    }
}
