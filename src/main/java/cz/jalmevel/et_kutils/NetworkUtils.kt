/*
 * Reports the device online only when the connectivity service, reached through appContext, has an
 * active network that is connected; no active network gives false.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /** True when the active network is connected. */
    @Suppress("DEPRECATION")
    fun isOnline(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
