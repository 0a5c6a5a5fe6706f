package cz.jalmevel.cityguide.widget

import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.Rating
import cz.jalmevel.cityguide.preparator.RatingComment
import cz.jalmevel.cityguide.preparator.RatingRepository
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

import java.util.Locale

/**
 * Average rating (stars and number) and the count of ratings of the content with the ET [guid],
 * loaded from the rating service on the first bind.
 */
class RatingWidget(var guid: String) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_rating

    /**
     * Null until a load succeeds; a failed load keeps the value shown before.
     */
    var rating: Rating? = null
    /**
     * Results of loads and sends are drawn into this holder, so they land in whatever row it shows
     * when they arrive.
     */
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        lastHolder = holder
        // Loads only while no rating is kept, so a failed load is retried on the next bind; later
        // binds just redraw.
        if (rating == null) loadValue(guid, null) else refreshView(holder)
    }

    /**
     * Loads the rating of [guid] and shows it; [onLoaded] runs when the request has finished,
     * whether it succeeded or not. Nothing is loaded before the first bind.
     */
    fun loadValue(guid: String, onLoaded: Runnable?) {
        this.guid = guid
        // With no holder bound there is no lifecycle owner to observe on, so only the guid is kept
        // for the first bind.
        val holder = lastHolder ?: return
        holder.itemView.findViewById<ProgressBar>(R.id.ratingProgressBar).visible(true)
        RatingRepository().rating(guid).observeOnceWhenFinished(
            holder.itemView.context as LifecycleOwner,
            Observer<Resource<Rating>> { resource ->
                if (resource.status == Status.LOADING) return@Observer
                if (resource.status == Status.SUCCESS) {
                    rating = resource.data
                }
                // Read lastHolder again: the row may have been rebound while the request ran. The
                // progress bar is hidden on failure too.
                lastHolder?.let { refreshView(it) }
                onLoaded?.run()
            })
    }

    fun reload() {
        loadValue(guid, null)
    }

    /**
     * Shows the user's new rating from [commentaryData] at once (replacing [oldCommentData]'s
     * rating when the user had rated before), sends it, and reloads this widget and the
     * commentary widget of the same guid in [model] when the service has answered.
     */
    fun setValue(guid: String, commentaryData: RatingComment?, oldCommentData: RatingComment?, model: MyDynamicWidgetListModel) {
        val newRating = commentaryData?.rating ?: return
        val current = rating ?: Rating(guid)
        val oldRating = oldCommentData?.rating
        // A change of the user's rating keeps the count: average 4.0 over 5, old 2, new 5 gives
        // (20 - 2 + 5) / 5 = 4.6. The count check also keeps the division off zero.
        rating = if (oldRating != null && current.count > 0) {
            current.copy(avgRating = (current.avgRating * current.count - oldRating + newRating) / current.count)
        } else {
            // A first rating adds one: average 4.0 over 5 plus 5 gives 25 / 6 ≈ 4.17 over 6.
            current.copy(avgRating = (current.avgRating * current.count + newRating) / (current.count + 1), count = current.count + 1)
        }
        val holder = lastHolder ?: return
        refreshView(holder)
        RatingRepository().addRating(guid, newRating, commentaryData.description ?: "").observeOnceWhenFinished(
            holder.itemView.context as LifecycleOwner,
            Observer { resource ->
                if (resource.status == Status.LOADING) return@Observer
                // The reload replaces this local estimate with the service's figures, whether the
                // send succeeded or not.
                reload()
                model.filterIsInstance<RatingCommentaryWidget>()
                    .filter { it.guid == guid }
                    .forEach { it.reaload() }
            })
    }

    private fun refreshView(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<ProgressBar>(R.id.ratingProgressBar).visible(false)
            val value = rating
            findViewById<RatingBar>(R.id.averageRatingBar).rating = value?.avgRating ?: 0f
            findViewById<TextView>(R.id.averageTextView).text =
                value?.let { String.format(Locale.getDefault(), "%.1f", it.avgRating) } ?: ""
            // Without a rating the stars show 0 and the count line says the rating is unavailable.
            findViewById<TextView>(R.id.countTextView).text =
                if (value == null) context.getString(R.string.widget_rating_unavailable)
                else context.resources.getQuantityString(R.plurals.widget_rating_count, value.count, value.count)
        }
    }
}
