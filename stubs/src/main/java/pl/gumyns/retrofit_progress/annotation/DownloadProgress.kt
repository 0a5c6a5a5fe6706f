// Stand-in for retrofit-progress (pl.gumyns.retrofit_progress.annotation.DownloadProgress), which
// no registry serves here: marks the ProgressListener parameter (sent as the X-DProgress header)
// that ProgressConverterFactory registers in the pool.
package pl.gumyns.retrofit_progress.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class DownloadProgress
