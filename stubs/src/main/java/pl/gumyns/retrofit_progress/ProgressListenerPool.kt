// Stand-in for retrofit-progress (pl.gumyns.retrofit_progress.ProgressListenerPool), which no
// registry serves here: hands listeners from ProgressConverterFactory to ProgressInterceptor
// through a key sent in the request's X-DProgress header.
package pl.gumyns.retrofit_progress

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ProgressListenerPool {
    private val listeners = ConcurrentHashMap<String, ProgressListener>()
    private val lastKey = AtomicLong()

    /** Stores [listener] and returns the key that finds it. */
    fun register(listener: ProgressListener): String {
        val key = lastKey.incrementAndGet().toString()
        listeners[key] = listener
        return key
    }

    /** Takes the listener stored under [key] out of the pool; null when there is none. */
    fun remove(key: String): ProgressListener? = listeners.remove(key)
}
