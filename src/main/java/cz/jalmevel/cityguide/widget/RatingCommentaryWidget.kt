/*
 * Shows the rating comments fetched for guid and an inline form for the user's own rating. The
 * state lives on the widget: comments holds the last finished load (null until one finishes),
 * editable decides whether the form shows, and lastHolder is the view that asynchronous callbacks
 * redraw. bind wires the two buttons and starts the first load. After that, every change goes
 * through refreshView, which rebuilds the whole view from that state.
 */
package cz.jalmevel.cityguide.widget

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.RatingComment
import cz.jalmevel.cityguide.preparator.RatingRepository
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * The rating comments of the content with the ET [guid], loaded on the first bind, and the form
 * for the user's own rating, shown once [onEditableState] has run. Sending fills
 * [commentaryData] and runs [onComentarySend]; cancelling runs [onComentaryAbort].
 */
class RatingCommentaryWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_rating_commentary

    var guid: String? = null
    var onComentarySend: Runnable? = null
    var onComentaryAbort: Runnable? = null

    /** The rating and text the user sent last. */
    var commentaryData: RatingComment? = null

    /** The user's rating sent before [commentaryData], null before a second send. */
    var oldCommentData: RatingComment? = null

    var comments: List<RatingComment>? = null
    var editable: Boolean = false
    /**
     * Replaced on each bind, so callbacks that finish later redraw the most recently bound view.
     */
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    /** Opens the rating form. */
    val onEditableState = Runnable {
        editable = true
        // Before the first bind only the flag changes, and the form appears the next time the view
        // is redrawn.
        lastHolder?.let { refreshView(it) }
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        lastHolder = holder
        with(holder.itemView) {
            findViewById<Button>(R.id.sendButton).setOnClickListener {
                val rating = findViewById<RatingBar>(R.id.commentRatingBar).rating.toInt()
                val description = findViewById<EditText>(R.id.commentEditText).text.toString()
                // The previous send is kept so that RatingWidget.setValue can replace that earlier
                // rating in the average instead of counting a second one.
                oldCommentData = commentaryData
                commentaryData = RatingComment(description = description, guid = guid, rating = rating)
                editable = false
                // The form is closed and redrawn before the callback runs, so the callback sees
                // commentaryData already filled and editable false.
                refreshView(holder)
                onComentarySend?.run()
            }
            findViewById<Button>(R.id.cancelButton).setOnClickListener {
                editable = false
                refreshView(holder)
                onComentaryAbort?.run()
            }
        }
        // comments is null only until a load has finished, so a rebind after loading redraws from
        // the kept list instead of fetching again.
        if (comments == null) reaload() else refreshView(holder)
    }

    /** Loads the comments again and shows them; nothing is loaded before the first bind. */
    fun reaload() {
        // Without a bound view or a guid there is nowhere to show the result, so the call returns
        // without loading.
        val holder = lastHolder ?: return
        val ratingGuid = guid ?: return
        holder.itemView.findViewById<ProgressBar>(R.id.commentsProgressBar).visible(true)
        // The observer is tied to the view's context cast to LifecycleOwner, so this widget must
        // sit in a view whose context is a lifecycle owner, or the cast throws.
        RatingRepository().ratingComments(ratingGuid).observeOnceWhenFinished(
            holder.itemView.context as LifecycleOwner,
            Observer<Resource<List<RatingComment>>> { resource ->
                if (resource.status == Status.LOADING) return@Observer
                // A failure, or a success with no data, is stored as an empty list. The empty
                // message then shows, and comments is no longer null, so bind stops fetching.
                comments = if (resource.status == Status.SUCCESS) resource.data ?: listOf() else listOf()
                // This redraws the current lastHolder, which may not be the holder the request
                // started with if the widget was rebound in the meantime.
                lastHolder?.let { refreshView(it) }
            })
    }

    private fun refreshView(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<ProgressBar>(R.id.commentsProgressBar).visible(false)
            findViewById<LinearLayout>(R.id.editLayout).visible(editable)
            if (editable) {
                // The form is prefilled with the last sent rating and text, or with 0 and an empty
                // text before any send.
                findViewById<RatingBar>(R.id.commentRatingBar).rating = (commentaryData?.rating ?: 0).toFloat()
                findViewById<EditText>(R.id.commentEditText).setText(commentaryData?.description ?: "")
            }

            val list = comments ?: listOf()
            // The empty message needs a finished load: while comments is null it stays hidden even
            // though the list used is empty.
            findViewById<TextView>(R.id.emptyTextView).visible(comments != null && list.isEmpty())
            val commentsLayout = findViewById<LinearLayout>(R.id.commentsLayout)
            // Rows are rebuilt from scratch on every redraw, so repeated refreshes never duplicate
            // comments.
            commentsLayout.removeAllViews()
            val inflater = LayoutInflater.from(context)
            list.forEach { comment ->
                val row = inflater.inflate(R.layout.widget_rating_comment_row, commentsLayout, false)
                row.findViewById<TextView>(R.id.userTextView).text = comment.user ?: ""
                row.findViewById<TextView>(R.id.dateTextView).text = comment.createdAtText ?: ""
                row.findViewById<RatingBar>(R.id.rowRatingBar).rating = (comment.rating ?: 0).toFloat()
                row.findViewById<TextView>(R.id.descriptionTextView).also {
                    it.text = comment.description ?: ""
                    // A null or blank description hides its text view, leaving only user, date and
                    // stars in the row.
                    it.visible(!comment.description.isNullOrBlank())
                }
                commentsLayout.addView(row)
            }
        }
    }
}
