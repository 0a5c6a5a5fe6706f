package cz.jalmevel.et_kutils

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo

/**
 * Developer switches kept in their own shared preferences ("dev_prefs"); the key DEV marks a
 * developer install of a release build.
 */
object DevPrefs {
    const val DEV = "DEV"

    /**
     * Looked up on each use, so it works only once appContext is set.
     */
    private val prefs: SharedPreferences
        get() = appContext.getSharedPreferences("dev_prefs", Context.MODE_PRIVATE)

    private fun isDebug(): Boolean = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * A debug build counts as dev whatever DEV holds.
     */
    fun isDevOrDebug(): Boolean = isDebug() || prefs.getBoolean(DEV, false)

    /** The stored switch; when it was never set, true in a debug build and false otherwise. */
    fun getBooleanReturnTrueIfDebug(key: String): Boolean = prefs.getBoolean(key, isDebug())
}
