package cz.jalmevel.et_kutils

import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The Flipper network plugin's interceptor, set by a debug setup that has Flipper; null (no
 * Flipper) in every other build.
 */
var flipperInterceptor: Interceptor? = null

/** Adds [flipperInterceptor] as a network interceptor when one is set; otherwise adds nothing. */
fun OkHttpClient.Builder.addFlipperInterceptor(): OkHttpClient.Builder {
    flipperInterceptor?.let { addNetworkInterceptor(it) }
    return this
}
