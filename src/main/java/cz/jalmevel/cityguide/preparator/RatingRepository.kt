/*
 * Exposes the rating API calls as LiveData of Resource and writes attribute updates to the local
 * database. Each network method returns a fresh anonymous NetworkResource whose createCall
 * supplies the request. asLiveData turns that request into the observable stream the caller
 * watches.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.API
import cz.jalmevel.cityguide.DB
import cz.jalmevel.et_kutils.network.NetworkResource
import cz.jalmevel.et_kutils.network.vo.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

class RatingRepository {
    fun rating(guid: String): LiveData<Resource<Rating>> = object : NetworkResource<Rating>() {
        override fun createCall() = API.rating(guid)
    }.asLiveData()

    fun ratingComments(guid: String): LiveData<Resource<List<RatingComment>>> = object : NetworkResource<List<RatingComment>>() {
        override fun createCall() = API.ratingComments(guid)
    }.asLiveData()

    fun addRating(guid: String, rating: Int, description: String): LiveData<Resource<ResponseBody>> = object : NetworkResource<ResponseBody>() {
        override fun createCall() = API.addRating(guid, rating, description)
    }.asLiveData()

    @Throws(InterruptedException::class)
    fun updateRatingToDB(attribute: Attribute) {
        runBlocking { withContext(Dispatchers.IO) {
            DB.attributeDao().update(attribute)
        }}
    }
}
