package cz.jalmevel.et_kutils.network

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.network.vo.Resource

/**
 * A value loaded from the network as a [Resource]: LOADING, then SUCCESS with the body or ERROR
 * with the error message. The call from [createCall] is made once, when [asLiveData] first gets
 * an active observer.
 */
abstract class NetworkResource<T> {

    private val result = object : MediatorLiveData<Resource<T>>() {
        private var started = false

        // started makes later activations reuse the result instead of calling again.
        override fun onActive() {
            super.onActive()
            if (!started) {
                started = true
                fetch()
            }
        }
    }

    private fun fetch() {
        // LOADING is set before createCall, so observers see it before any response.
        result.value = Resource.loading()
        val apiResponse = createCall()
        // The source is dropped on its first value, so only one response becomes a Resource.
        result.addSource(apiResponse) { response ->
            result.removeSource(apiResponse)
            result.value = when (response) {
                is ApiSuccessResponse -> Resource.success(response.body)
                is ApiErrorResponse -> Resource.error(response.errorMessage)
                else -> Resource.error("Unknown response")
            }
        }
    }

    abstract fun createCall(): LiveData<ApiResponse<T>>

    fun asLiveData(): LiveData<Resource<T>> = result
}
