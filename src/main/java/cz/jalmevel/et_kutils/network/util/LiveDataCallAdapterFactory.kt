/*
 * Adapts Retrofit calls so that service methods can return LiveData<ApiResponse<T>>. The factory
 * checks the declared return type, takes the body type from inside ApiResponse and hands it to
 * LiveDataCallAdapter. Retrofit then asks that adapter for the type its converter must parse, and
 * for the LiveData that wraps each call. The LiveData enqueues its call on its first activation
 * and posts the response or the failure, converted by ApiResponse.create.
 */
package cz.jalmevel.et_kutils.network.util

import androidx.lifecycle.LiveData

import cz.jalmevel.et_kutils.network.api.ApiResponse

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Lets Retrofit service methods return LiveData<ApiResponse<T>>. Other return types (Call, suspend
 * functions) are left to Retrofit's own adapters.
 */
class LiveDataCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try its other adapters for any return type that is not
        // LiveData.
        if (getRawType(returnType) != LiveData::class.java) return null
        // For LiveData<ApiResponse<User>>, observableType is ApiResponse<User>.
        val observableType = getParameterUpperBound(0, returnType as ParameterizedType)
        require(getRawType(observableType) == ApiResponse::class.java) { "LiveData type must be ApiResponse" }
        require(observableType is ParameterizedType) { "ApiResponse must be parameterized" }
        // The inner type (User in that example) is passed on as the response type.
        return LiveDataCallAdapter<Any>(getParameterUpperBound(0, observableType))
    }
}

/**
 * The call is enqueued once, when the LiveData first becomes active; its outcome is posted as an
 * ApiResponse.
 */
class LiveDataCallAdapter<R>(private val responseType: Type) : CallAdapter<R, LiveData<ApiResponse<R>>> {

    override fun responseType(): Type = responseType

    override fun adapt(call: Call<R>): LiveData<ApiResponse<R>> = object : LiveData<ApiResponse<R>>() {
        private val started = AtomicBoolean(false)

        override fun onActive() {
            super.onActive()
            // compareAndSet stops a later activation from enqueuing the same call again, which
            // Retrofit rejects for a call that was already executed.
            if (started.compareAndSet(false, true)) {
                call.enqueue(object : Callback<R> {
                    override fun onResponse(call: Call<R>, response: Response<R>) {
                        // postValue can be called from whatever thread the callback runs on.
                        postValue(ApiResponse.create(response))
                    }

                    override fun onFailure(call: Call<R>, throwable: Throwable) {
                        postValue(ApiResponse.create(throwable))
                    }
                })
            }
        }
    }
}
