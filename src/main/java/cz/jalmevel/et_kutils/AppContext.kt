package cz.jalmevel.et_kutils

import android.content.Context

/**
 * The application Context, set by the app's Application class at start (appContext = this). The
 * utils below use it wherever a caller passes no Context.
 */
lateinit var appContext: Context

// The JVM name differs from the property's getter, which is also getAppContext.
@JvmName("appContextGet")
fun getAppContext(): Context = appContext
