/*
 * Shows photos in a swiping ViewPager2, one zoomable PhotoView per page. newInstance packs the
 * photo list and the selected id into the arguments; onViewCreated reads them back, hands the list
 * to PhotoAdapter and, on first creation only, jumps to the selected photo's page. Each page loads
 * its photo through Glide, preferring the path to the url.
 */
package cz.jalmevel.et_gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView

import cz.jalmevel.et_kutils.R

import java.io.Serializable

/**
 * Full-screen gallery: swipes through [Photo]s, each zoomable, starting at the selected one.
 */
class PhotoPagerFragment : Fragment() {

    /** One image: a local [path] (file path or URI) or, without one, a [url]. */
    class Photo : Serializable {
        /**
         * Compared with selectedPhotoId to pick the starting page; when ids repeat, the first
         * match wins.
         */
        var id: Long = 0
        var path: String? = null
        var url: String? = null
    }

    companion object {
        private const val ARG_PHOTOS = "photos"
        private const val ARG_SELECTED_PHOTO_ID = "selectedPhotoId"

        /** The gallery opens at the photo with [selectedPhotoId], or at the first one. */
        fun newInstance(photos: ArrayList<Photo>, selectedPhotoId: Long): PhotoPagerFragment =
            PhotoPagerFragment().apply {
                arguments = Bundle().apply {
                    // Photo is Serializable so the whole list fits in the arguments bundle, which
                    // the fragment keeps across recreation.
                    putSerializable(ARG_PHOTOS, photos)
                    putLong(ARG_SELECTED_PHOTO_ID, selectedPhotoId)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.gallery_photo_pager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val photos = arguments?.getSerializable(ARG_PHOTOS) as? ArrayList<Photo> ?: arrayListOf()
        val selectedPhotoId = arguments?.getLong(ARG_SELECTED_PHOTO_ID)

        val pager = view.findViewById<ViewPager2>(R.id.gallery_pager)
        pager.adapter = PhotoAdapter(photos)
        // On recreation the pager restores its own page.
        if (savedInstanceState == null) {
            // indexOfFirst gives -1 when no id matches, or when selectedPhotoId is null, and
            // coerceAtLeast turns that into page 0. With ids 4, 7, 9 and selected 7, page 1 opens.
            // false skips the scroll animation.
            pager.setCurrentItem(photos.indexOfFirst { it.id == selectedPhotoId }.coerceAtLeast(0), false)
        }
    }

    private class PhotoViewHolder(val photoView: PhotoView) : RecyclerView.ViewHolder(photoView)

    private class PhotoAdapter(private val photos: List<Photo>) : RecyclerView.Adapter<PhotoViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            // ViewPager2 requires its pages to fill the pager, and this view has no parent yet, so
            // the params are set here.
            val photoView = PhotoView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            return PhotoViewHolder(photoView)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            val photo = photos[position]
            // The same drawable is shown while loading and on failure.
            Glide.with(holder.photoView)
                .load(photo.path ?: photo.url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(holder.photoView)
        }

        override fun getItemCount(): Int = photos.size
    }
}
