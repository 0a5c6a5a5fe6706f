/*
 * Tests rating an item against the test server's rating service. The helpers read the server's
 * stored ratings directly, so the screen can be compared with them and a new rating can be
 * counted. One test signs in with a server token, checks the detail screen against the server,
 * then sends a rating from the detail form. The other test drives the rating dialog signed out and
 * then signed in, checking the server count and the refresh callback.
 */
package cz.jalmevel.cityguide.fragment

import android.widget.EditText
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.tap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@Config(qualifiers = "w360dp-h2400dp")
class RatingTest : AppTest() {

    /**
     * Reads a service of the test server for "et-6201" directly, bypassing the app.
     */
    private fun get(service: String) = URL("${server.baseUrl}/$service?guid=et-6201").readText()
    /**
     * The number of stored ratings. It is read before and after sending to prove that exactly one
     * rating was added.
     */
    private fun count() = JSONObject(get("get_ratings_info")).getInt("count")

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun detailShowsTheServersRatingsAndSendsTheUsersRating() {
        // Setting doOutput makes this a POST of the form credentials. The token from the JSON
        // reply is then given to the Firebase test user as its ID token.
        val token = (URL("${server.baseUrl}/login").openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.write("email=jana.novakova@city.example&password=heslo123".toByteArray())
            JSONObject(inputStream.reader().readText()).getString("token")
        }
        FirebaseAuth.getInstance().signInForTest("u1", "jana.novakova@city.example", "Jana N.", idToken = token)
        val activity = launch().get()
        activity.navigator.navigateToDetail(guid = 6201)
        settle()
        val root = activity.window.decorView
        // Re-reads the server each time it is called. The screen must show the average formatted
        // to one decimal and "<count> hodnocení", for example "3 hodnocení" for a count of 3. It
        // must also show every non-empty user, date text and description of each rating.
        fun assertShowsTheServersRatings() {
            val info = JSONObject(get("get_ratings_info"))
            val comments = JSONArray(get("get_ratings")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            val texts = activity.texts()
            assertTrue(texts.toString(), texts.containsAll(listOf("%.1f".format(info.getDouble("avgRating")), "${info.getInt("count")} hodnocení") +
                comments.flatMap { listOf(it.getString("user"), it.getString("createdAtText"), it.getString("description")) }.filter { it.isNotEmpty() }))
        }
        assertShowsTheServersRatings()
        // A rating by another user must already be on the server before this user sends one.
        assertTrue(activity.texts().containsAll(listOf("Petr K.", "Krásná prohlídka, ochotný průvodce.")))

        val count = count()
        root.tap("ohodnotit")
        settle()
        // Fills the inline form that the "ohodnotit" tap opened: two stars and a comment.
        root.findViewById<RatingBar>(R.id.commentRatingBar).rating = 2f
        root.findViewById<EditText>(R.id.commentEditText).setText("Dlouhé čekání.")
        root.tap("Odeslat")
        settle()
        assertEquals(count + 1, count())
        // Index 0 is taken as the rating just sent, so the server's list must have it first.
        val mine = JSONArray(get("get_ratings")).getJSONObject(0)
        assertEquals(listOf("Jana N.", 2, "Dlouhé čekání."), listOf(mine.get("user"), mine.get("rating"), mine.get("description")))
        // The screen must have refreshed to match the server, now including the new rating.
        assertShowsTheServersRatings()
    }

    @Test
    fun ratingDialogSendsOnlyForASignedInUserAndStaysOpenOnError() {
        val activity = launch().get()
        // Counts the calls to the delegate passed to the dialog.
        var refreshed = 0
        activity.navigator.navigateToRatingDialogFragment("et-6201", object : IRefreshDelegate { override fun refresh() { refreshed++ } })
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The star bar must be set before sending, to one star.
        dialog.findViewById<SimpleRatingBar>(R.id.ratingBar)!!.rating = 1f
        val count = count()

        // signed out: the server refuses, the dialog stays open with the error
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("Hodnocení se nepodařilo odeslat. Zkuste to prosím znovu.", ShadowToast.getTextOfLatestToast())
        // The refused send stored nothing and did not call refresh.
        assertEquals(listOf(count, 0), listOf(count(), refreshed))
        assertTrue(dialog.isShowing)

        // Signs in while the same dialog is still open, and sends again with the one star still
        // set.
        FirebaseAuth.getInstance().signInForTest("u2")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Exactly one rating was stored and refresh ran once. The dialog then closes.
        assertEquals(listOf(count + 1, 1), listOf(count(), refreshed))
        assertEquals(1, JSONArray(get("get_ratings")).getJSONObject(0).getInt("rating"))
        assertFalse(dialog.isShowing)
    }
}
