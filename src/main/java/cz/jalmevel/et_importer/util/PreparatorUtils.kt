package cz.jalmevel.et_importer.util

import android.net.Uri
import java.io.File

/**
 * Where the files named by the feed's StringPath values are opened from.
 */
object PreparatorUtils {

    /**
     * The path as something to open: an existing local file as a "file://" uri, anything else (a
     * url) as it is; null for a blank path.
     */
    fun getLocalFilePath(path: String?): String? {
        if (path.isNullOrBlank()) return null
        val file = if (path.startsWith("file://")) Uri.parse(path).path?.let { File(it) } else File(path)
        // A relative path, or one naming no existing file (e.g. a url), is returned unchanged.
        return if (file != null && file.isAbsolute && file.isFile) Uri.fromFile(file).toString() else path
    }

    /**
     * What Glide loads for the path: the local file, or the url of an http(s) path; null when the
     * path is neither, so the caller loads the raw string itself.
     */
    fun getImageToLoadByGlide(path: String?): Any? {
        val localPath = getLocalFilePath(path) ?: return null
        return when {
            // Glide gets the File itself, not the uri string.
            localPath.startsWith("file://") -> Uri.parse(localPath).path?.let { File(it) }
            localPath.startsWith("http://") || localPath.startsWith("https://") -> localPath
            else -> null
        }
    }
}
