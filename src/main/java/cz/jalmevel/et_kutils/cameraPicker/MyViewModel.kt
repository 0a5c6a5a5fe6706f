/*
 * Holds picker state as lazily created LiveData that observers read; the setters assign value, so
 * they must be called on the main thread.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MyViewModel : ViewModel() {
    val end by lazy { MutableLiveData<Boolean>() }
    val toGal by lazy { MutableLiveData<Boolean>() }
    val finishedImagesLive by lazy { MutableLiveData<ArrayList<Uri>>() }

    fun setEnd(bool: Boolean) {
        end.value = bool
    }

    fun setToGal(bool: Boolean) {
        toGal.value = bool
    }

    fun addToFinishedImages(list: ArrayList<Uri>) {
        this.finishedImagesLive.value = list
        this.finishedImagesLive.value!!.size
    }
}
