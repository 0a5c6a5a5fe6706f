// Stand-in for retrofit-progress (pl.gumyns.retrofit_progress.ProgressConverterFactory), which no
// registry serves here: turns a ProgressListener argument annotated with @DownloadProgress into
// the header value, a key under which the listener is registered in the pool.
package pl.gumyns.retrofit_progress

import java.lang.reflect.Type
import pl.gumyns.retrofit_progress.annotation.DownloadProgress
import retrofit2.Converter
import retrofit2.Retrofit

class ProgressConverterFactory(private val pool: ProgressListenerPool) : Converter.Factory() {

    override fun stringConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, String>? {
        if (annotations.none { it is DownloadProgress }) return null
        return Converter<ProgressListener, String> { listener -> pool.register(listener) }
    }
}
