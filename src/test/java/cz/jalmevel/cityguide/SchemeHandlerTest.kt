/*
 * Checks how the app turns links into screens and actions. It covers intents to the running
 * MainActivity (scheme links, item guids and resolved web links), SchemeHandler's split of a url
 * into scheme, authority and decoded parameters, and its choice of fragment. It also covers the
 * navigator's handling of web links with and without the leave dialog, phone, store and lookup
 * links, and the toasts shown when these fail.
 */
package cz.jalmevel.cityguide

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import cz.jalmevel.cityguide.fragment.AboutFragment
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.SearchListFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SectionWidgetFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.model.SectionBrief
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SchemeHandlerTest : AppTest() {

    @Test
    fun linksAndItemGuidsOpenTheirScreensAndWebLinksGoToDeepLinkHandler() {
        val controller = launch()
        val activity = controller.get()
        // Every intent goes to the one running activity, so the same instance changes screen.
        controller.newIntent(Intent(ACTION_VIEW, Uri.parse("cityguide://settings")))
        settle()
        assertTrue(activity.screen() is SettingsFragment)
        // An explicit intent that carries only an item guid opens that item's detail.
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_ITEM_GUID, 1103L))
        settle()
        assertTrue(activity.screen() is DetailFragment)
        assertTrue(activity.texts().contains("Koupaliště zahajuje sezónu"))
        // A web link that Play services hands in resolved goes through DeepLinkHandler to its item's detail.
        controller.newIntent(Intent(ACTION_VIEW, Uri.parse("https://city.example/l/sberny-dvur")).also {
            // The serialized DynamicLinkData carries the deep link. Its guid 1102, not the short
            // link's path, decides which item is shown.
            SafeParcelableSerializer.serializeToIntentExtra(DynamicLinkData(null, "https://city.example/guid/1102", 0, 0L, null, null),
                it, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")
        })
        settle()
        assertTrue(activity.texts().contains("Nový sběrný dvůr je otevřen"))
    }

    @Test
    fun urlsSplitIntoSchemeScreenAndParametersAndMapToScreens() {
        // Parameter values come back percent-decoded, and the url keeps its own query.
        val link = SchemeHandler.parseUrl("cityguide://link?guid=1&url=https%3A%2F%2Fcity.example%2Fa%3Fx%3D1%26y%3D2")!!
        assertEquals(listOf("cityguide", "link", "1", "https://city.example/a?x=1&y=2"),
            listOf(link.scheme, link.authority, link.params.getValue("guid"), link.params.getValue("url")))
        assertNull(SchemeHandler.parseUrl(""))
        // A space makes parseUrl throw rather than return null.
        assertThrows(Exception::class.java) { SchemeHandler.parseUrl("cityguide://a b") }

        fun screen(url: String?, section: Boolean = false) = SchemeHandler.getSectionFragment(
            if (section) SectionBrief().also { it.url = url } else null, if (section) null else SchemeHandler.parseUrl(url))
        assertTrue(screen("cityguide://home") is DashboardFragment)
        assertTrue(screen("cityguide://search") is SearchListFragment)
        assertTrue(screen("cityguide://parking") is SectionMapFragment)
        assertNull(screen("cityguide://containers"))
        assertNull(screen("cityguide://news"))
        // with a section: unknown, web, malformed and missing urls give its list
        for (url in listOf("cityguide://news", "https://city.example", "cityguide://a b", null))
            // The malformed url does not throw here, unlike the direct parseUrl call above.
            assertTrue(url, screen(url, true) is SectionWidgetFragment)
    }

    @Test
    fun webLinksAskBeforeLeavingAndSpecialLinksAct() {
        val activity = launch().get()
        fun go(url: String) = activity.navigator.navigate(url).also { settle() }
        // nextStartedActivity takes the entry off Robolectric's queue, so each call sees only what
        // was started since the last call, or null.
        fun started() = shadowOf(getApplication()).nextStartedActivity?.dataString
        go("https://city.example/x")
        assertEquals("https://city.example/x", started())
        c.useLeaveAppDialog = true
        try {
            go("https://www.facebook.com/x")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Nothing is started until the positive button is pressed.
            assertNull(started())
            dialog.getButton(BUTTON_POSITIVE).performClick()
            settle()
            assertEquals("https://www.facebook.com/x", started())
            go("cityguide://about")
            assertTrue(activity.screen() is AboutFragment)
            // A scheme link navigates in the app without opening a new dialog, even with the
            // setting on.
            assertTrue(ShadowDialog.getLatestDialog() === dialog)
        } finally {
            // Restored in finally, so later tests navigate without the dialog.
            c.useLeaveAppDialog = false
        }
        go("cityguide://phone?number=%2B420123")
        // The number is percent-decoded and turned into a tel: uri.
        assertEquals("tel:+420123", started())
        // Without a number, the link shows a toast instead of dialling.
        go("cityguide://phone")
        assertEquals("Nelze vytočit požadované číslo", ShadowToast.getTextOfLatestToast())
        go("cityguide://open?androidPackage=com.example.x")
        // An app link opens the store entry of its package.
        assertEquals("market://details?id=com.example.x", started())
        go("cityguide://link?guid=999&url=cityguide%3A%2F%2Fsettings")
        assertTrue(activity.screen() is SettingsFragment)
        // With a guid but no url, the link shows a toast instead of navigating.
        go("cityguide://link?guid=999")
        assertEquals("Odkaz nebyl nalezen", ShadowToast.getTextOfLatestToast())
    }
}
