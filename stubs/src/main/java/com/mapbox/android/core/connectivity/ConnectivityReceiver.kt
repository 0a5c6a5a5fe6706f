// Stand-in for the Mapbox SDK's ConnectivityReceiver (com.mapbox.android.core.connectivity), part of
// the Mapbox map SDK that is left out here (a native renderer that cannot start on the JVM).
// Asks the system's ConnectivityManager, which Robolectric shadows.
package com.mapbox.android.core.connectivity

import android.content.Context
import android.net.ConnectivityManager

class ConnectivityReceiver {
    companion object {
        /** True when the system reports an active, connected network. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun isConnected(context: Context?): Boolean {
            val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            return cm.activeNetworkInfo?.isConnected == true
        }
    }
}
