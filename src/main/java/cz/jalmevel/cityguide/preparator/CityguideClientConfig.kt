/*
 * Adapts the shared preparator client setup from BasePreparatorClientConfig to the city guide. It
 * registers the Commands XML adapter, and in dev or debug builds it makes TikXml fail on unread
 * XML. It supplies an OkHttp client with debug and progress interceptors and 20-second timeouts,
 * puts a progress converter on Retrofit, and sizes image paths. Both progress pieces use
 * CityguideClient.pool, the pool the clients in CityguideClient share.
 */
package cz.jalmevel.cityguide.preparator

import com.chuckerteam.chucker.api.ChuckerInterceptor
import com.tickaroo.tikxml.TikXml

import cz.jalmevel.cityguide.c
import cz.jalmevel.et_importer.data.BasePreparatorClientConfig
import cz.jalmevel.et_importer.data.model.Commands
import cz.jalmevel.et_importer.data.typeadapterxml.CommandsTypeAdapter
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.addFlipperInterceptor
import cz.jalmevel.et_kutils.appContext

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import pl.gumyns.retrofit_progress.ProgressConverterFactory
import pl.gumyns.retrofit_progress.ProgressInterceptor

import retrofit2.Retrofit

class CityguideClientConfig: BasePreparatorClientConfig() {

    override fun interceptTikXml(builder: TikXml.Builder) {

        builder.addTypeAdapter(Commands::class.java,
                CommandsTypeAdapter(commandsLambda)
        )

        if(DevPrefs.isDevOrDebug()) {
            // Parsing then throws on XML that no adapter reads, so unexpected elements surface in
            // dev builds, while other builds pass over them.
            builder.exceptionOnUnreadXml(true)
        }
    }

    override fun getHttpClient(): OkHttpClient = OkHttpClient.Builder().apply {
        addFlipperInterceptor()
        // Unlike getInstance, Chucker is added here without checking DevPrefs.
        addNetworkInterceptor(ChuckerInterceptor(appContext))
        addInterceptor(ProgressInterceptor(CityguideClient.pool))
        readTimeout(20, TimeUnit.SECONDS)
        writeTimeout(20, TimeUnit.SECONDS)
    }.build()

    override fun interceptRetrofit(builder: Retrofit.Builder) {
        // Added before the base class's converters, so Retrofit tries it first.
        builder.addConverterFactory(ProgressConverterFactory(CityguideClient.pool))
        super.interceptRetrofit(builder)
    }

    override fun interceptStringPath(value: String?): String? =
            if(c.googleContentRezise <= 0) value ?: "" else getGoogleContentUrl(value, c.googleContentRezise)

    /**
     * Null or blank URLs give "", and only googleusercontent.com URLs get the size suffix.
     */
    private fun getGoogleContentUrl(url: String?, imageSize: Int) =
            if (url.isNullOrBlank()) ""
            else if (url.contains("googleusercontent.com")) "$url=s$imageSize"
            else url
}
