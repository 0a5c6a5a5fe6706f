// Stand-in for retrofit-progress (pl.gumyns.retrofit_progress.ProgressInterceptor), which no
// registry serves here: reports the download of a response body to the listener that the
// request's X-DProgress header names in the pool. The header itself is not sent.
package pl.gumyns.retrofit_progress

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Removes the listener before the request proceeds, so each key serves one request; a request
 * without the header passes untouched, and a response without a body or listener comes back
 * unwrapped.
 */
class ProgressInterceptor(private val pool: ProgressListenerPool) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val key = request.header(HEADER) ?: return chain.proceed(request)
        val listener = pool.remove(key)
        val response = chain.proceed(request.newBuilder().removeHeader(HEADER).build())
        val body = response.body
        if (listener == null || body == null) return response
        return response.newBuilder().body(ProgressResponseBody(body, listener)).build()
    }

    private class ProgressResponseBody(
        private val body: ResponseBody,
        private val listener: ProgressListener
    ) : ResponseBody() {

        private val progressSource: BufferedSource by lazy {
            object : ForwardingSource(body.source()) {
                var bytesRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    if (read != -1L) bytesRead += read
                    listener.onProgress(bytesRead, body.contentLength(), read == -1L)
                    return read
                }
            }.buffer()
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = progressSource
    }

    companion object {
        const val HEADER = "X-DProgress"
    }
}
