package cz.jalmevel.cityguide

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import cz.jalmevel.host.FakeAndroidKeyStore
import cz.jalmevel.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the tests that run the app as its host does: the local stand-in server answers for the
 * app's servers, App imports the feed, MainActivity shows the screens.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /** Waits for App's import, then starts MainActivity (with the intent, if any) and settles. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        awaitImport()
        // Without an intent, the activity starts as it would from the launcher.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(Intent.ACTION_MAIN)).setup()
        settle()
        return controller
    }

    /** Starts the app and opens the link as an intent to the running app would. */
    fun open(link: String): MainActivity {
        val controller = launch()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        settle()
        return controller.get()
    }

    /**
     * With no import job this returns at once.
     */
    fun awaitImport() = runBlocking { App.importJob?.join() }

    /** Runs the main looper until the app's background work (database, network) has come back. */
    fun settle(rounds: Int = 15) {
        // Each round runs the main looper, then sleeps 60 ms so background threads can post their
        // results. The default 15 rounds sleep about 0.9 s in all.
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(60)
        }
        // A last idle runs whatever the final sleep let in.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settles until [shown] holds (the screen's data has come), at most about ten seconds. */
    fun settleUntil(shown: () -> Boolean) {
        // This gives at most 40 × 3 rounds of 60 ms, about 7.2 s of sleep. It stops settling once
        // shown holds, and it does not fail when shown never does.
        repeat(40) { if (!shown()) settle(3) }
    }

    fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    /** The texts shown on the screen, in view order. */
    fun MainActivity.texts(): List<String> = texts(window.decorView)

    fun texts(view: View): List<String> = when {
        // Hidden views and their children are left out; texts are trimmed and blank ones dropped.
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            FakeAndroidKeyStore.install()
            server = StubServer().start()
            // Set before any test of the class launches the app.
            System.setProperty("cityguide.server", server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            // Cleared so a later test class does not reach a stopped server.
            System.clearProperty("cityguide.server")
        }
    }
}
