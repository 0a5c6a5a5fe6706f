package cz.jalmevel.et_kutils

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The Flipper network plugin's interceptor, set by a debug setup that has Flipper; null (no
 * Flipper) in every other build.
 */
var flipperInterceptor: Interceptor? = null

/**
 * Dev setting: the system property `cityguide.server` (e.g. http://127.0.0.1:8080) sends every
 * request to that server instead, keeping its path and query; the host it named goes along in the
 * X-Original-Host header. Unset, requests go where they were sent.
 */
val serverOverrideInterceptor = Interceptor { chain ->
    val request = chain.request()
    // Read on each request, so the property can be set or cleared while the app runs; an
    // unparsable value is ignored.
    val server = System.getProperty("cityguide.server")?.toHttpUrlOrNull()
        ?: return@Interceptor chain.proceed(request)
    val url = request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
    chain.proceed(request.newBuilder().url(url).header("X-Original-Host", request.url.host).build())
}

/**
 * The dev network hooks of every client: the local server setting ([serverOverrideInterceptor])
 * and [flipperInterceptor] when one is set.
 */
fun OkHttpClient.Builder.addFlipperInterceptor(): OkHttpClient.Builder {
    // An application interceptor, so network interceptors such as Flipper's see the rewritten url.
    addInterceptor(serverOverrideInterceptor)
    flipperInterceptor?.let { addNetworkInterceptor(it) }
    return this
}
