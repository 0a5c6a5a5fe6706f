/*
 * Checks which details offer a share item and what they share. A detail shares the item's URL when
 * it has one and its title otherwise, and offers no share item when sharable is left null under
 * this build's configuration. share() opens the detail, presses the toolbar item found by its
 * title and unwraps the intent inside the chooser.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import androidx.appcompat.widget.Toolbar
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DetailFragmentShareTest : AppTest() {

    /** Opens the item's detail and taps its share item; the text shared, or null without the item. */
    private fun MainActivity.share(guid: Long, sharable: Boolean?): Intent? {
        navigator.navigateToDetail(guid = guid, sharable = sharable)
        settle()
        assertTrue(screen() is DetailFragment)
        val menu = findViewById<Toolbar>(R.id.toolbar).menu
        // Returns null instead of failing when no item is titled Sdílet, so callers can assert
        // that sharing is absent.
        val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title == "Sdílet" } ?: return null
        menu.performIdentifierAction(item.itemId, 0)
        settle()
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra without a class argument is deprecated on newer API levels, hence the
        // suppression.
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)
    }

    @Test
    fun sharableDetailSharesTheItemUrlOrElseItsTitle() {
        val activity = launch().get()
        // Item 1103 has a URL, so the URL is the shared text and the title is the subject.
        val shared = activity.share(1103, true)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("Koupaliště zahajuje sezónu", shared.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("https://city.example/koupaliste", shared.getStringExtra(Intent.EXTRA_TEXT))

        // Item 1102 shares its title as the text.
        assertEquals("Nový sběrný dvůr je otevřen", activity.share(1102, true)!!.getStringExtra(Intent.EXTRA_TEXT))
        // This build's configuration (shareEnabled = false) offers no sharing by default.
        assertNull(activity.share(1101, null))
    }
}
