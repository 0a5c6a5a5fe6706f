package cz.jalmevel.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.stubserver.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: Robolectric, the app's host here, does what a device does when the app is
 * launched. It starts the local stand-in server and points the app at it (`cityguide.server`),
 * gives the device a back camera (FakeCamera), creates MainActivity with the manifest's App, lets
 * the app import the feed and show the dashboard, then opens the optional `-Dlink=` (a
 * cityguide:// url, an item guid or a web link) as an intent to the running app. Each screen's
 * texts are printed and its picture is written to target/screens/.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    private var screens = 0

    @Test
    fun start() {
        FakeCamera.install()
        runBlocking { App.importJob?.join() }
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        settle()
        show(controller, "dashboard")
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() } ?: return
        val intent = if (link.all { it.isDigit() }) {
            Intent(controller.get(), MainActivity::class.java).putExtra(MainActivity.EXTRA_ITEM_GUID, link.toLong())
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }
        controller.newIntent(intent)
        settle()
        show(controller, link)
    }

    /** Runs the main looper until the app's background work (loads, network) has come back. */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(controller: ActivityController<MainActivity>, name: String) {
        val root = controller.get().window.decorView
        println("== screen ${++screens}: $name")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/%02d-%s.png".format(screens, name.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_')))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (picture: ${file.absolutePath})")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        private var server: StubServer? = null

        @BeforeClass
        @JvmStatic
        fun startServer() {
            FakeAndroidKeyStore.install()
            server = StubServer().start()
            System.setProperty("cityguide.server", server!!.baseUrl)
            println("Local stand-in server: ${server!!.baseUrl}")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.stop()
            System.clearProperty("cityguide.server")
        }
    }
}
