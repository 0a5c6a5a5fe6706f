package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/** Request code of the location permission asked by [lastKnownLocation]. */
internal const val RC_LOCATION = 2001

/**
 * The newest last known position of the enabled location providers, or null. Without the location
 * permission it asks for it and gives null, so the position is there on the next call.
 */
@Suppress("DEPRECATION")
internal fun Fragment.lastKnownLocation(): Location? {
    val context = context ?: return null
    val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // Either the fine or the coarse permission is enough to go on.
    if (permissions.none { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
        // The answer comes to the fragment under RC_LOCATION. This call does not wait for it.
        requestPermissions(permissions, RC_LOCATION)
        return null
    }
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return try {
        // Only enabled providers that hold a cached fix count, and the newest fix wins. No fresh
        // fix is asked for, so the position may be old.
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (e: SecurityException) {
        null
    }
}
