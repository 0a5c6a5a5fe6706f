/*
 * Holds one app-wide LiveData of the network state. It is built on first request, listens to
 * connectivity broadcasts only while observed, and publishes the online flag from NetworkUtils.
 */
package cz.jalmevel.cityguide.preparator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.livedata.ConnectionInfo

/**
 * App-wide LiveData sources.
 */
object LiveDataRepository {

    /**
     * lazy builds the instance on the first getNetworkLiveData call and returns that same instance
     * afterwards, so all observers share one receiver.
     */
    private val networkLiveData = lazy<LiveData<ConnectionInfo>> { NetworkLiveData(appContext) }

    /**
     * The network state: the current one as soon as it is observed, then each change the system
     * broadcasts while it has observers.
     */
    fun getNetworkLiveData(): LiveData<ConnectionInfo> = networkLiveData.value

    private class NetworkLiveData(private val context: Context) : LiveData<ConnectionInfo>() {

        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                update()
            }
        }

        override fun onActive() {
            super.onActive()
            @Suppress("DEPRECATION")
            ContextCompat.registerReceiver(
                context, receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // Read once right after registering, so a new observer gets the state without waiting
            // for a broadcast.
            update()
        }

        override fun onInactive() {
            context.unregisterReceiver(receiver)
            super.onInactive()
        }

        private fun update() {
            val info = ConnectionInfo(NetworkUtils.isOnline())
            // Skipped when equal to the current value, so a broadcast with no change does not
            // notify observers again.
            if (value != info) value = info
        }
    }
}
