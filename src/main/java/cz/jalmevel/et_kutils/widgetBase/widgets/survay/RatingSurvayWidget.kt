package cz.jalmevel.et_kutils.widgetBase.widgets.survay

import android.widget.RatingBar

import cz.jalmevel.et_kutils.R

/**
 * A question answered by stars, 1 to the element's rateMax (5 without one); [answer] is the number
 * of stars.
 */
class RatingSurvayWidget(index: Int) : BaseSurvayWidget(index) {
    override val viewLayoutId = R.layout.widget_base_survay_rating

    override fun bind(holder: DynamicViewHolder) {
        bindTitle(holder)
        val ratingBar = holder.itemView.findViewById<RatingBar>(R.id.widgetBaseSurvayRating)
        // The listener is dropped first, so setting stars and rating below writes no answer.
        ratingBar.onRatingBarChangeListener = null
        ratingBar.numStars = element?.rateMax ?: 5
        // With max equal to numStars and a step of 1, the rating is whole stars, e.g. 0 to 10 for
        // a rateMax of 10.
        ratingBar.max = ratingBar.numStars
        ratingBar.stepSize = 1f
        // An answer that is not a number shows no stars.
        ratingBar.rating = answer?.toFloatOrNull() ?: 0f
        ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            answer = rating.toInt().toString()
        }
    }
}
