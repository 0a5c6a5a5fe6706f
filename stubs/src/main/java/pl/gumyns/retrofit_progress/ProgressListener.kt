// Stand-in for retrofit-progress (pl.gumyns.retrofit_progress.ProgressListener), which no registry
// serves here: receives the download progress of one request.
package pl.gumyns.retrofit_progress

fun interface ProgressListener {
    /**
     * Called after each read of the response body. [contentLength] is -1 when the server does not
     * send it; [done] is true when the read reached the end of the body.
     */
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}
