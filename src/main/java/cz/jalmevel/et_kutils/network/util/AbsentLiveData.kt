package cz.jalmevel.et_kutils.network.util

import androidx.lifecycle.LiveData

/** A LiveData holding null, for a source that has nothing to load. */
class AbsentLiveData<T : Any?> private constructor() : LiveData<T>() {
    init {
        // Posted, not set, so construction works off the main thread too.
        postValue(null)
    }

    companion object {
        fun <T> create(): LiveData<T> = AbsentLiveData()
    }
}
