/*
 * Declares the Retrofit service for the city guide's remote calls and builds the configured
 * clients that run it. Most endpoints return LiveData of ApiResponse through
 * LiveDataCallAdapterFactory, while importSync suspends and importForTest returns a raw Call. The
 * companion lazily builds one client per backend through getInstance. getInstance assembles OkHttp
 * with timeouts, debug interceptors and optional auth and progress interceptors, then pairs a base
 * URL with one converter: TikXml XML by default, Moshi JSON, or TextOrJsonConverterFactory, which
 * returns String answers as raw text. The single progress pool is shared with
 * CityguideClientConfig.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData

import com.chuckerteam.chucker.api.ChuckerInterceptor

import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.addFlipperInterceptor
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.util.LiveDataCallAdapterFactory

import java.util.Date
import java.util.concurrent.TimeUnit

import com.squareup.moshi.Moshi
import com.squareup.moshi.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.tickaroo.tikxml.retrofit.TikXmlConverterFactory

import java.lang.reflect.Type

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody

import pl.gumyns.retrofit_progress.ProgressInterceptor
import pl.gumyns.retrofit_progress.ProgressListener
import pl.gumyns.retrofit_progress.ProgressListenerPool
import pl.gumyns.retrofit_progress.annotation.DownloadProgress

import retrofit2.Call
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface CityguideClient {

    /**
     * Unlike the other parts, json is a Boolean rather than a RequestBody, so Retrofit encodes it
     * through the instance's request body converter.
     */
    @Multipart
    @POST("login")
    fun login(@Part("email") email: RequestBody,
              @Part("password") password: RequestBody,
              @Part("json") json: Boolean = true): LiveData<ApiResponse<UserInfo>>

    /**
     * The surname part is filled from lastname; json is sent as in login.
     */
    @Multipart
    @POST("register")
    fun registration(@Part("email") email: RequestBody,
                     @Part("password") password: RequestBody,
                     @Part("firstname") firstname: RequestBody,
                     @Part("surname") lastname: RequestBody,
                     @Part("phone") phoneNumber: RequestBody,
                     @Part("json") json: Boolean = true): LiveData<ApiResponse<UserInfo>>

    /**
     * Defaults ask for metric units, Czech text and five days; since they come first, lat, lon and
     * appId are passed by name, e.g. weather(lat = 50.0, lon = 14.4, appId = key).
     */
    @GET("forecast/daily")
    fun weather(@Query("units") unit: String = "metric",
            @Query("lang") lang: String = "cz",
            @Query("cnt") cnt: Int = 5,
            @Query("lat") lat: Double,
            @Query("lon") lon: Double,
            @Query("APPID") appId: String): LiveData<ApiResponse<WeatherResponse>>

    /**
     * A String answer comes back as the raw body only on instances built with
     * TextOrJsonConverterFactory; other instances hand String to their own converter.
     */
    @GET
    fun getGeojson(@Url url: String): LiveData<ApiResponse<String>>

    @GET
    fun getStyle(@Url url: String): LiveData<ApiResponse<String>>

    @GET
    fun getBusDeparts(@Url url: String,
                      @Query("busStopId") busStopId: String,
                      @Query("attributeItem") attributeItem: String): LiveData<ApiResponse<CityguidePreparatorResponse>>

    /**
     * The query string is fixed in the path, so every call asks for vote counts.
     */
    @GET("feeling_types?withVoteCount=1")
    fun getFelingTypes(): LiveData<ApiResponse<List<FeelingType>>>

    @GET("feelings")
    fun getFelings(): LiveData<ApiResponse<String>>

    @GET("get_ratings_info")
    fun getRating(@Query("guid") guid: String): LiveData<ApiResponse<Rating>>

    @GET("get_ratings")
    fun getRatingComments(@Query("guid") guid: String,
                        @Query("limit") limit: Int): LiveData<ApiResponse<List<RatingComment>>>

    /**
     * Sent as form fields rather than multipart parts.
     */
    @FormUrlEncoded
    @POST("add_rating")
    fun addRating(@Field("guid") guid: String,
                  @Field("rating") rating: Int,
                  @Field("description") description: String): LiveData<ApiResponse<ResponseBody>>

    /**
     * Although this is a POST, all data travels in the query string, and qaa adds one parameter
     * per map entry.
     */
    @POST
    fun sendSurvey(@Url url: String,
                   @Query("email") email: String,
                   @Query("surveyName") surveyName: String,
                   @QueryMap qaa: Map<String, String>,
                   @Query("validTo") validTo: String,
                   @Query("oneSignalId") oneSignalId: String
    ): LiveData<ApiResponse<String>>

    @FormUrlEncoded
    @POST("add_feeling")
    fun addFeeling(
        @Field("feelingTypeId") feelingTypeId: Int,
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double,
        @Field("description") description: String? = null
    ): LiveData<ApiResponse<ResponseBody>>

    @Multipart
    @POST
    fun getBookingDates(
        @Url url: String,
        @Part("cinnostID") cinnostID: RequestBody,
        @Part("attributeItem") attributeItem: RequestBody
    ): LiveData<ApiResponse<CityguidePreparatorResponse>>

    @Multipart
    @POST
    fun getBookingTerms(
        @Url url: String,
        @Part("cinnostID") cinnostID: RequestBody,
        @Part("day") day: RequestBody,
        @Part("attributeItem") attributeItem: RequestBody
    ): LiveData<ApiResponse<CityguidePreparatorResponse>>

    @Multipart
    @POST
    fun sendBooking(
        @Url url: String,
        @Part("cinnostID") customer: RequestBody,
        @Part("name") name: RequestBody,
        @Part("email") email: RequestBody,
        @Part("phone") phone: RequestBody?,
        @Part("day") day: RequestBody,
        @Part("time") time: RequestBody,
        @Part("attributeItem") attributeItem: RequestBody
    ): LiveData<ApiResponse<CityguidePreparatorResponse>>

    /**
     * attachment is a prebuilt MultipartBody.Part, so it carries its own name and headers; the
     * other parameters become named parts.
     */
    @Multipart
    @POST
    fun sendDefect(
            @Url url: String,
            @Part attachment: MultipartBody.Part,
            @Part("customer") customer: RequestBody,
            @Part("name") name: RequestBody,
            @Part("email") email: RequestBody,
            @Part("desc") desc: RequestBody,
            @Part("latitude") latitude: RequestBody,
            @Part("longitude") longitude: RequestBody,
            @Part("address") address: RequestBody,
            @Part("time") time: RequestBody,
            @Part("category") category: RequestBody,
            @Part("userId") userId: RequestBody
    ): LiveData<ApiResponse<CityguidePreparatorResponse>>

    /**
     * Each element of attachments is added as its own part, in list order.
     */
    @Multipart
    @POST
    fun sendEvent(
            @Url url: String,
            @Part attachments: List<MultipartBody.Part>,
            @Part("name") name: RequestBody,
            @Part("type") type: RequestBody,
            @Part("place") place: RequestBody,
            @Part("placeNote") placeNote: RequestBody,
            @Part("description") description: RequestBody,
            @Part("url") eventUrl: RequestBody,
            @Part("dateFrom") dateFrom: RequestBody,
            @Part("dateTo") dateTo: RequestBody,
            @Part("email") email: RequestBody,
            @Part("phone") phone: RequestBody,
            @Part("lat") lat: RequestBody,
            @Part("lng") lng: RequestBody
    ): LiveData<ApiResponse<ResponseBody>>

    /**
     * Suspends and returns the decoded body directly; a non-2xx answer makes Retrofit throw
     * HttpException instead of wrapping it in ApiResponse.
     */
    @GET
    suspend fun importSync(@Url url: String): CityguidePreparatorResponse

    @GET
    fun import(@Url url: String,
               @DownloadProgress @Header("X-DProgress") listener: ProgressListener? = null
    ): LiveData<ApiResponse<CityguidePreparatorResponse>>

    /**
     * Returns a plain Call, so the caller runs it with execute or enqueue.
     */
    @GET
    fun importForTest(@Url url: String): Call<CityguidePreparatorResponse>




    companion object {
        // One pool instance handed to every ProgressInterceptor built here and to the progress
        // pieces of CityguideClientConfig.
        val pool: ProgressListenerPool by lazy { ProgressListenerPool() }

        // Each lazy client is built once, on first access.
        val instance: CityguideClient by lazy { createInstance() }
        val surveyInstance: CityguideClient by lazy { createSurveyInstance() }
        // Not lazy: it is read from surveyInstance when the companion initializes, which builds
        // surveyInstance then, and both names refer to the same client.
        val mapInstance = surveyInstance

        // Same base URL as instance, but decodes JSON; Date fields use RFC 3339 and nullSafe lets
        // a JSON null become a null Date.
        val jsonInstance: CityguideClient by lazy {
            val moshi = Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            getInstance(
                c.clientBaseUrl,
                MoshiConverterFactory.create(moshi.add(KotlinJsonAdapterFactory()).build())
            )
        }
        // hasAuth is true, so every call through this client passes FirebaseAuthInterceptor.
        val ratingInstance: CityguideClient by lazy {
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            getInstance(
                c.ratingUrl,
                converterFactory = MoshiConverterFactory.create(moshi.add(KotlinJsonAdapterFactory()).build()),
                hasAuth = true
            )
        }
        // Uses a fixed absolute base URL instead of one from c; weather's forecast/daily path
        // resolves against it.
        val weatherInstance: CityguideClient by lazy {
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            getInstance(
                "http://api.openweathermap.org/data/2.5/",
                MoshiConverterFactory.create(moshi.add(KotlinJsonAdapterFactory()).build())
            )
        }

        val feelingsInstance: CityguideClient by lazy { createFeelingsInstance() }

        // Each call builds a new OkHttpClient and Retrofit, so the lazy properties keep the
        // results. With the defaults you get the CityguideClientConfig XML converter, no auth and
        // progress reporting.
        fun getInstance(
            url: String = c.clientBaseUrl,
            converterFactory: Converter.Factory = TikXmlConverterFactory.create(CityguideClientConfig().tikXml),
            hasAuth: Boolean = false,
            hasProgress: Boolean = true
        ): CityguideClient {
            val retrofitBuilder = Retrofit.Builder()
                .baseUrl(url)
            val builder = OkHttpClient.Builder()
            builder.readTimeout(
                    30,
                    TimeUnit.SECONDS
            )
            builder.writeTimeout(
                    30,
                    TimeUnit.SECONDS
            )
            builder.addFlipperInterceptor()
            // A network interceptor runs after all application interceptors, so Chucker sees
            // requests as auth has changed them; it is added only when DevPrefs returns true for
            // CHUCKER.
            if (DevPrefs.getBooleanReturnTrueIfDebug("CHUCKER")) {
                builder.addNetworkInterceptor(ChuckerInterceptor(appContext))
            }
            if(hasAuth) {
                // Application interceptors run in the order added, so auth runs before progress.
                builder.addInterceptor(FirebaseAuthInterceptor())
            }
            if(hasProgress) {
                builder.addInterceptor(ProgressInterceptor(pool))
            }
            val client = builder.build()
            // The given converter is the only factory added, so it must handle every body type the
            // called methods use.
            return  retrofitBuilder
                    .client(client)
                    .addCallAdapterFactory(LiveDataCallAdapterFactory())
                    .addConverterFactory(converterFactory)
                    .build()
                    .create(CityguideClient::class.java)
        }

        /** The services of clientBaseUrl; they answer in the feed's XML. */
        fun createInstance(): CityguideClient = getInstance(c.clientBaseUrl)

        /** Surveys and map layers: text answers. */
        fun createSurveyInstance(): CityguideClient = getInstance(c.surveyUrl, TextOrJsonConverterFactory(jsonConverterFactory()))

        /** The feelings map: JSON answers, and the feelings as text. */
        fun createFeelingsInstance(): CityguideClient = getInstance(c.feelingsUrl, TextOrJsonConverterFactory(jsonConverterFactory()))

        // The Date adapter is added first, so Moshi tries it before the reflective Kotlin factory.
        private fun jsonConverterFactory(): Converter.Factory = MoshiConverterFactory.create(
            Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
                .add(KotlinJsonAdapterFactory())
                .build()
        )
    }
}

/**
 * Reads String answers as the plain text of the body and hands every other type to json.
 */
private class TextOrJsonConverterFactory(private val json: Converter.Factory) : Converter.Factory() {

    /**
     * The type is compared exactly with String::class.java; any other type, such as
     * List<FeelingType>, goes to json, and body.string() reads the whole body into memory.
     */
    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? =
        if (type == String::class.java) Converter<ResponseBody, String> { body -> body.string() }
        else json.responseBodyConverter(type, annotations, retrofit)

    /**
     * Request bodies always go to json; the raw text path exists only for responses.
     */
    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? =
        json.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)
}
