package cz.jalmevel.et_kutils.livedata

/** The device's network state as a LiveData delivers it. */
data class ConnectionInfo(val isConnected: Boolean)
