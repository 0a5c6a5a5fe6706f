package cz.jalmevel.cityguide

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.Rating
import cz.jalmevel.cityguide.preparator.RatingComment
import cz.jalmevel.et_kutils.network.api.ApiResponse
import okhttp3.ResponseBody

/**
 * Calls of the rating service (c.ratingUrl); adding a rating is sent with the signed-in user's
 * token.
 */
object API {

    /** How many of the newest comments are loaded. */
    const val RATING_COMMENTS_LIMIT = 50

    fun rating(guid: String): LiveData<ApiResponse<Rating>> =
        CityguideClient.ratingInstance.getRating(guid)

    fun ratingComments(guid: String): LiveData<ApiResponse<List<RatingComment>>> =
        CityguideClient.ratingInstance.getRatingComments(guid, RATING_COMMENTS_LIMIT)

    fun addRating(guid: String, rating: Int, description: String): LiveData<ApiResponse<ResponseBody>> =
        CityguideClient.ratingInstance.addRating(guid, rating, description)
}
