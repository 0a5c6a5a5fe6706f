/*
 * Plays the url from its arguments in a VideoView with a MediaController attached and pauses
 * playback when the fragment pauses. Without a url nothing is set up.
 */
package cz.jalmevel.cityguide.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView
import cz.jalmevel.cityguide.R

/**
 * Plays the video at the url of a cityguide://video?url=... link, with the system play controls.
 */
class VideoFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.video_title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A link without a url leaves the player empty.
        val url = arguments?.getString(BUNDLE_URL) ?: return
        val videoView = view.findViewById<VideoView>(R.id.videoView)
        // Anchoring the controller to the video view places its play and seek bar over the player.
        videoView.setMediaController(MediaController(view.context).apply { setAnchorView(videoView) })
        videoView.setVideoURI(Uri.parse(url))
        videoView.start()
    }

    override fun onPause() {
        super.onPause()
        // No reference is kept, so the view is looked up again. Before the view exists this does
        // nothing.
        view?.findViewById<VideoView>(R.id.videoView)?.pause()
    }

    companion object {
        private const val BUNDLE_URL = "BUNDLE_URL"

        /**
         * A null url is stored as it is and later leaves the player empty.
         */
        fun newInstance(url: String?): VideoFragment {
            return VideoFragment().apply {
                arguments = Bundle().apply { putString(BUNDLE_URL, url) }
            }
        }
    }
}
