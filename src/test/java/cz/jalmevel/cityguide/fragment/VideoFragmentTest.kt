/*
 * Sends a video deep link to the running activity and checks that VideoFragment plays the URL
 * given in the link's query. It also checks that pausing the activity pauses the VideoView, using
 * Robolectric's VideoView shadow.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.net.Uri
import android.widget.VideoView
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.cityguide.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

class VideoFragmentTest : AppTest() {

    @Test
    fun videoLinkPlaysItsUrlAndPausesWithTheApp() {
        val url = "${server.baseUrl}/files/video/prohlidka.mp4"
        val controller = launch()
        // The URL is encoded as a query value, so its own colon and slashes stay inside the url
        // parameter. newIntent hands the link to the already running activity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cityguide://video?url=" + Uri.encode(url))))
        settle()
        val activity = controller.get()
        assertTrue(activity.screen() is VideoFragment)
        val video = shadowOf(activity.findViewById<VideoView>(R.id.videoView))
        assertEquals(url, video.videoURIString)
        // START means playback was started right after the screen opened.
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        controller.pause()
        // Pausing the activity must move the video into the paused state.
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
    }
}
