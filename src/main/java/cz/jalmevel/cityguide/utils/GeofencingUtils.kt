/*
 * Turns an item's geofencing-notification attribute JSON into a Play Services geofence, wraps
 * geofences in a request and supplies the PendingIntent for GeofenceBroadcastReceiver.
 * planGeofencingNotification logs, then runs GeofencingNotificationPlan on the calling thread.
 */
package cz.jalmevel.cityguide.utils

import android.app.PendingIntent
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
import com.google.android.gms.location.Geofence.NEVER_EXPIRE
import com.google.android.gms.location.GeofencingRequest
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.DebugLogManager
import cz.jalmevel.cityguide.DebugLogManager.Type.GEOFENCE
import cz.jalmevel.cityguide.GeofenceBroadcastReceiver
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.lets
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class GeofencingUtils {
    companion object {

        /**
         * runBlocking keeps the caller waiting until GeofencingNotificationPlan() returns; the
         * result is the log call's value.
         */
        fun planGeofencingNotification() = DebugLogManager.log(GEOFENCE, "planGeofencingNotification().")
            .also { runBlocking { GeofencingNotificationPlan() } }

        fun getGeofence(item: ItemFull): Geofence? {
            var g: Geofence? = null
            val attr = item.attributes.find { attr: Attribute -> attr.type == AttributeType.GEOFEONCING_NOTIFICATION.value }
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val adapter = moshi.adapter(GeofenceNotif::class.java)
            attr?.value?.let { value: String ->
                val geofencingNotif = adapter.fromJson(value)
                // center holds latitude at index 0 and longitude at index 1. The geofence is built
                // only inside lets' block, so g stays null if that block does not run.
                lets(geofencingNotif?.center?.get(0), geofencingNotif?.center?.get(1), geofencingNotif?.radius, geofencingNotif?.minDelay) { lat, lng, radius, minDelay ->
                    try {
                        // The item guid is the request id, so events map back to the item. The
                        // fence never expires and fires on entry only; a builder exception is
                        // logged and leaves null.
                        g = Geofence.Builder()
                            .setRequestId("${item.guid}")
                            .setCircularRegion(lat, lng, radius.toFloat())
                            .setExpirationDuration(NEVER_EXPIRE)
                            .setTransitionTypes(GEOFENCE_TRANSITION_ENTER)
                            .build()

                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }

            }
            return g
        }



        fun getGeofencingRequest(list: ArrayList<Geofence>): GeofencingRequest {
            return GeofencingRequest.Builder().apply {
                // A device already inside a fence when it is added gets an enter event at once.
                setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                addGeofences(list)
            }.build()
        }


        fun getGeofenceIntent(): PendingIntent {
            val intent = Intent(appContext, GeofenceBroadcastReceiver::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call.
            return PendingIntent.getBroadcast(appContext, 0, intent, FLAG_UPDATE_CURRENT)
        }

    }
}
