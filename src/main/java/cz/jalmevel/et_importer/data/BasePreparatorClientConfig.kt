package cz.jalmevel.et_importer.data

import com.tickaroo.tikxml.TikXml
import com.tickaroo.tikxml.retrofit.TikXmlConverterFactory
import cz.jalmevel.et_importer.data.model.Commands
import cz.jalmevel.et_importer.data.type.DateTypeConverter
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_importer.data.type.StringPathTypeConverter
import kotlinx.coroutines.CancellationException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import timber.log.Timber
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Client of the preparator feed (database.xml): the XML parser, the HTTP client and Retrofit, each
 * with a hook for the app's config, and the import run that downloads, parses and hands the feed
 * over to be stored.
 */
abstract class BasePreparatorClientConfig {

    /** Commands of the last feed parsed with this config; null while none had any. */
    var receivedCommands: Commands? = null
        /**
         * Only this config and its subclasses set it, through commandsLambda.
         */
        protected set

    /** Receives the commands of a feed while it is parsed; keeps them in receivedCommands. */
    open val commandsLambda: (Commands) -> Unit = { commands ->
        Timber.i("Feed commands: %s", commands)
        receivedCommands = commands
    }

    /**
     * The parser of the feed: StringPath values go through interceptStringPath, dates are ISO
     * 8601, XML without a mapping is skipped; interceptTikXml may change all of that.
     */
    val tikXml: TikXml by lazy {
        // Lazy, so it is built on first use, after subclass construction has finished and their
        // overrides of interceptTikXml and interceptStringPath are ready.
        TikXml.Builder()
            .addTypeConverter(StringPath::class.java, StringPathTypeConverter { interceptStringPath(it) })
            .addTypeConverter(Date::class.java, DateTypeConverter())
            .exceptionOnUnreadXml(false)
            .also { interceptTikXml(it) }
            .build()
    }

    /** Adds type adapters and converters to the parser, or changes its settings. */
    open fun interceptTikXml(builder: TikXml.Builder) {
    }

    /** HTTP client of this config's Retrofit. */
    open fun getHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Adds the XML converter; converters added before this call take precedence over it.
     */
    open fun interceptRetrofit(builder: Retrofit.Builder) {
        // This is the first use of tikXml for a service, and the parser is built here.
        builder.addConverterFactory(TikXmlConverterFactory.create(tikXml))
    }

    /** Rewrites each file path read from the feed; a null result leaves the field without a path. */
    open fun interceptStringPath(value: String?): String? = value

    /** A Retrofit service on baseUrl built with this config's client and converters. */
    fun <S> createService(service: Class<S>, baseUrl: String): S =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(getHttpClient())
            .also { interceptRetrofit(it) }
            .build()
            .create(service)

    /**
     * One import run: download fetches and parses the feed at url through a service of this
     * config, then store saves the result. When the feed cannot be reached or parsed, store is
     * not called and the stored data stays as it was. Returns whether store was called.
     */
    suspend fun <S, R> import(service: Class<S>, url: String, download: suspend S.(String) -> R, store: (R) -> Unit): Boolean {
        val response = try {
            // A malformed url throws IllegalArgumentException here; it is caught below and the run
            // returns false.
            val feedUrl = url.toHttpUrl()
            // Retrofit needs a base url ending in '/', so the feed's directory is used: for
            // .../feed/database.xml the base is .../feed/.
            createService(service, (feedUrl.resolve("./") ?: feedUrl).toString()).download(url)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine is not logged and reported as a failed
            // import.
            throw e
        } catch (e: Exception) {
            Timber.w(e, "Feed %s not imported", url)
            return false
        }
        // Called outside the try: an exception from store reaches the caller instead of being
        // reported as an unreachable feed.
        store(response)
        return true
    }
}
