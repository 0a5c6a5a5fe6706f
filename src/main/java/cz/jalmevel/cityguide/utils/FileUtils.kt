/*
 * Loads a bundled GPX track in the background: the raw resource is copied to track.gpx in the
 * cache directory, parsed, and posted to a LiveData that is returned before loading finishes.
 */
package cz.jalmevel.cityguide.utils

import androidx.lifecycle.MutableLiveData
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.gpx.Gpx
import java.io.File
import java.io.InputStream
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FileUtils {
    companion object {

        fun getGpxTestLiveData() = MutableLiveData<Gpx>().also { liveData ->
            GlobalScope.launch(Dispatchers.Default) { liveData.postValue(readTextGpxFromRaw()) }
        }

        private fun readTextGpxFromRaw(name: String = "budejce"): Gpx {
            var rawId = appContext.resources.getIdentifier(name, "raw", appContext.packageName);
            // Every call overwrites the same cache file, so concurrent loads share one path.
            return Gpx.parseGpx(appContext.resources.openRawResource(rawId).toFile(appContext.cacheDir.toString() + "/track.gpx"))
        }

        /**
         * Closes the source stream and returns a fresh File for the written path.
         */
        private fun InputStream.toFile(path: String): File {
            use { input ->
                val file = File(path)
                file.outputStream().use { input.copyTo(it) }
            }
            return File(path)
        }
    }

}
