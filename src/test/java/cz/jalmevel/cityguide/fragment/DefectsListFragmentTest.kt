/*
 * Covers the defect-reporting screen. Sending needs a photo, a gallery pick attaches one, and a
 * sent defect reaches the test server's feed with the device's position, then appears in the list
 * after the next import. placeDevice() is shared with the feeling-map test and has to run before
 * the screen reads the position. The second test walks the storage permission request before the
 * gallery chooser starts and checks that an image that can't be decoded leaves the form without a
 * photo.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.cityguide.preparator.CityguideImporter
import cz.jalmevel.cityguide.tap
import cz.jalmevel.cityguide.type
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.cameraPicker.GalleryPicker
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Grants the location permission and puts the device at the position. */
fun placeDevice(latitude: Double, longitude: Double) {
    // The permission is granted on the application, so the app's permission check passes.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val locations = shadowOf(appContext.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // Only the GPS provider is enabled and given a last known fix, stamped with the current time.
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        it.time = System.currentTimeMillis()
    })
}

/**
 * Native graphics makes Bitmap.compress write a real PNG, which the app can then decode as the
 * picked photo.
 */
@Config(qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DefectsListFragmentTest : AppTest() {

    @Test
    fun defectWithGalleryPhotoAndPositionIsSentAndListedAfterTheNextImport() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        placeDevice(48.7612, 16.8801)
        val activity = open("cityguide://defects")
        assertTrue(activity.screen() is DefectsListFragment)
        assertTrue(activity.texts().containsAll(listOf("Rozbitá lavička", "Přiložte prosím fotografii závady.")))
        // The list has no Závada row before the import, because the sent defect only appears once
        // the feed is imported again.
        assertFalse(activity.texts().contains("Závada"))
        val root = activity.window.decorView

        root.tap("Odeslat závadu")
        // Sending without a photo stops at a toast.
        assertEquals("Chybí fotografie závady.", ShadowToast.getTextOfLatestToast())

        root.tap("Vybrat z galerie")
        // The gallery button starts a chooser for a result, and its intent is passed back to
        // receiveResult to deliver the pick.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        val picked = File(activity.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers the pick as clipData holding one Uri; the second test delivers a single pick as
        // the data Uri instead.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(picked)) })
        settle()
        // The photo hint disappears once a photo is attached.
        assertFalse(activity.texts().contains("Přiložte prosím fotografii závady."))

        root.type("Popis závady *", "Vyvrácená dopravní značka")
        root.tap("Odeslat závadu")
        settle()
        assertEquals("Děkujeme, závada byla nahlášena.", ShadowToast.getTextOfLatestToast())
        val feed = URL("${server.baseUrl}/database.xml").readText()
        // The feed must hold the position given to placeDevice and a thumbnail under uploads named
        // defect-<digits>.<extension>, followed by the description.
        assertTrue(Regex("""latitude="48.7612" longitude="16.8801" thumbnailUrl="[^"]*/uploads/defect-\d+\.\w+"><text>Vyvrácená dopravní značka""")
            .containsMatchIn(feed))

        // Runs the import to completion, so the database holds the new item before the list is
        // opened again.
        runBlocking { CityguideImporter.importFeed() }
        activity.navigator.navigate("cityguide://defects")
        settle()
        assertTrue(activity.texts().toString(), activity.texts().containsAll(listOf("Rozbitá lavička", "Závada")))
    }

    @Test
    fun galleryOpensOnceTheStoragePermissionIsGrantedAndTakesASinglePickedPhoto() {
        val activity = open("cityguide://defects")
        activity.window.decorView.tap("Vybrat z galerie")
        // Without the storage permission, tapping the gallery button records a permission request,
        // which is answered further down.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(GalleryPicker.RC_STORAGE, shadowOf(activity).nextStartedActivityForResult.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        // An all-zero IntArray means every permission is PERMISSION_GRANTED, whose value is 0,
        // matching the grant just made.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        // Exactly one chooser starts after the grant.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // an image that can't be decoded is skipped; a single picked one comes as the data Uri
        val broken = File(activity.cacheDir, "broken.png").apply { writeText("no image") }
        // A file holding only text can't be decoded as an image, so the photo hint stays.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(broken)) })
        settle()
        assertTrue(activity.texts().contains("Přiložte prosím fotografii závady."))
        val picked = File(activity.cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // This time the single pick comes through setData rather than clipData.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        settle()
        assertFalse(activity.texts().contains("Přiložte prosím fotografii závady."))
    }
}
