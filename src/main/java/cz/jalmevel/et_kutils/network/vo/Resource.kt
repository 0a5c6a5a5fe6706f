package cz.jalmevel.et_kutils.network.vo

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * A loaded value with its state: [data] is the result on SUCCESS, [message] the error text on
 * ERROR.
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        /**
         * The message is required; data may carry an earlier value to show next to the error.
         */
        fun <T> error(message: String, data: T? = null): Resource<T> = Resource(Status.ERROR, data, message)

        fun <T> loading(data: T? = null): Resource<T> = Resource(Status.LOADING, data, null)
    }
}

/**
 * Passes every value to [observer] (LOADING included) until the first SUCCESS or ERROR, then stops
 * observing.
 */
fun <T> LiveData<Resource<T>>.observeOnceWhenFinished(owner: LifecycleOwner, observer: Observer<in Resource<T>>) {
    observe(owner, object : Observer<Resource<T>> {
        override fun onChanged(resource: Resource<T>) {
            // The finished value reaches the observer before it is removed, so it gets exactly one
            // SUCCESS or ERROR. A finished value already held arrives at once.
            observer.onChanged(resource)
            if (resource.status != Status.LOADING) removeObserver(this)
        }
    })
}
