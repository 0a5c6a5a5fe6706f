package cz.jalmevel.et_kutils

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Passes the first value the LiveData delivers to [observer] and stops observing. It observes
 * without a lifecycle, so it must be called on the main thread.
 */
fun <T> LiveData<T>.observeOnce(observer: Observer<in T>) {
    observeForever(object : Observer<T> {
        override fun onChanged(t: T) {
            // Removed before delivery, so a value the observer sets itself does not reach it
            // again.
            removeObserver(this)
            observer.onChanged(t)
        }
    })
}

/**
 * As [LiveData.observeOnce]; the observer may declare the value as any (nullable) subtype, e.g. a
 * MutableList for a LiveData of List, and gets the value cast to it.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("observeOnceOf")
fun <T, R : T?> observeOnce(liveData: LiveData<T>, observer: Observer<R>) {
    // The cast is unchecked: a value of another type throws ClassCastException only where the
    // observer uses it.
    liveData.observeOnce(Observer { observer.onChanged(it as R) })
}
