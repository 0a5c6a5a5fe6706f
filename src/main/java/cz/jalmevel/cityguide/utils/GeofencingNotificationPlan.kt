/*
 * Loads the items that have a geofencing attribute, turns each into a geofence where
 * GeofencingUtils can, and logs the count. It then registers all of them in one request, but only
 * when fine location permission is granted.
 */
package cz.jalmevel.cityguide.utils

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.DebugLogManager
import cz.jalmevel.cityguide.DebugLogManager.Type.GEOFENCE
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.et_kutils.appContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Registers a geofence for each item with a geofencing attribute, all reporting to
 * GeofenceBroadcastReceiver. Needs the location permission; without it nothing is registered.
 */
@Suppress("FunctionName")
suspend fun GeofencingNotificationPlan() {
    // loadByAttributeType reads at once, so it runs on the IO dispatcher; the rest continues on
    // the caller's context.
    val items = withContext(Dispatchers.IO) {
        App.database.itemDao().loadByAttributeType(AttributeType.GEOFEONCING_NOTIFICATION.value)
    }
    // Items for which getGeofence gives null are skipped, so the logged counts can differ, e.g. 3
    // geofences of 5 items.
    val geofences = ArrayList(items.mapNotNull { GeofencingUtils.getGeofence(it) })
    DebugLogManager.log(GEOFENCE, "${geofences.size} geofences of ${items.size} items.")
    if (geofences.isEmpty()) return

    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        DebugLogManager.log(GEOFENCE, "No location permission, no geofences.")
        return
    }
    // Success or failure arrives later through the listeners and is only logged; the function
    // returns before then.
    LocationServices.getGeofencingClient(appContext)
        .addGeofences(GeofencingUtils.getGeofencingRequest(geofences), GeofencingUtils.getGeofenceIntent())
        .addOnSuccessListener { DebugLogManager.log(GEOFENCE, "Geofences added.") }
        .addOnFailureListener { e -> DebugLogManager.log(GEOFENCE, "Geofences not added: ${e.message}") }
}
