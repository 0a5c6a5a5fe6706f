/*
 * Drives the geofence path end to end. It reads the items that have a geofencing notification
 * attribute, builds their fence, and sends an enter broadcast to the app's geofence PendingIntent.
 * It then checks for exactly one notification, for none after a repeated entry, and that the
 * notification's intent opens the item's detail.
 */
package cz.jalmevel.cityguide

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.utils.GeofencingUtils
import cz.jalmevel.et_kutils.appContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GeofenceBroadcastReceiverTest : AppTest() {

    /** What Play services send to the app's geofence PendingIntent when the fence is entered. */
    private fun enter(fence: Geofence) {
        // The fence is written into a parcel, and its marshalled bytes go into the list extra, one
        // byte array per fence.
        val parcel = Parcel.obtain()
        (fence as Parcelable).writeToParcel(parcel, 0)
        val entered = Intent()
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
        // Recycled only after marshall has returned the bytes as a separate array.
        parcel.recycle()
        // Sends the intent with these extras filled in. settle then runs the main looper, so the
        // receiver's work is done before the checks.
        GeofencingUtils.getGeofenceIntent().send(appContext, 0, entered)
        settle()
    }

    @Test
    fun enteringTheGeofenceOfAnItemNotifiesItOnceAndTheNotificationOpensTheItem() {
        val controller = launch()
        val items = runBlocking(Dispatchers.IO) {
            App.database.itemDao().loadByAttributeType(AttributeType.GEOFEONCING_NOTIFICATION.value)
        }
        // single fails unless exactly one loaded item yields a fence.
        val fence = items.mapNotNull { GeofencingUtils.getGeofence(it) }.single()
        assertEquals("6201", fence.requestId)
        assertEquals(48.7712, fence.latitude, 1e-6)
        assertEquals(16.8690, fence.longitude, 1e-6)
        assertEquals(150f, fence.radius)
        // With INITIAL_TRIGGER_ENTER, a device already inside the fence gets the enter event as
        // soon as the fence is added.
        assertEquals(GeofencingRequest.INITIAL_TRIGGER_ENTER, GeofencingUtils.getGeofencingRequest(arrayListOf(fence)).initialTrigger)

        enter(fence)
        val manager = appContext.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        val notification = notifications.allNotifications.single()
        assertEquals("Zámek Lipnice", notification.extras.getString(Notification.EXTRA_TITLE))

        // Entered again within the item's minDelay: no second notification.
        manager.cancelAll()
        enter(fence)
        assertTrue(notifications.allNotifications.isEmpty())

        // Hands the notification's saved intent to the running activity as a new intent, as
        // tapping the notification does.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        settle()
        val activity = controller.get()
        assertTrue(activity.screen() is DetailFragment)
        assertTrue(activity.texts().toString(), activity.texts().contains("Zámek Lipnice"))
    }
}
