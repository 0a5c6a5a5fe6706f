package cz.jalmevel.cityguide

import android.net.UrlQuerySanitizer

/**
 * A url split by SchemeHandler.parseUrl: the original text, its scheme, its authority (the screen
 * for "cityguide" urls) and its query parameters.
 */
data class ParsedUrl(
    val orig: String,
    val scheme: String?,
    val authority: String?,
    val params: UrlQuerySanitizer
)
