package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.et_kutils.network.NetworkResource
import cz.jalmevel.et_kutils.network.vo.Resource

/** Key of the public transport (MHD) vehicles in [MapViewModelNew.allItems]. */
const val ITEMS_MHD = "ITEMS_MHD"

/**
 * State of a map screen: the items it shows by kind, and which kinds still want the camera fitted
 * to them.
 */
class MapViewModelNew : ViewModel() {

    /** Spins the screen's refresh icon while a load runs. */
    interface RefreshIconDelegate {
        fun startAnimation()
        fun stopAnimation()
    }

    /**
     * The view model holds this for its whole life; a screen that sets it stays reachable until it
     * is set back to null.
     */
    var refreshIconDelegate: RefreshIconDelegate? = null

    /** A kind set to true here is zoomed to once it is shown, then set to false. */
    val shouldZoomeMap = HashMap<Any, Boolean>()

    /** Item lists by kind; starts empty because AllItemsObserver copies the current value. */
    val allItems = MediatorLiveData<Map<Any, Any>>().apply { value = hashMapOf() }

    /**
     * The source now feeding allItems, kept so the next load can detach it.
     */
    private var mhdSource: LiveData<Resource<CityguidePreparatorResponse>>? = null

    /**
     * Loads the vehicles (a feed response whose items are the vehicles) into ITEMS_MHD. A reload
     * drops the previous load, so a slow earlier answer cannot overwrite a newer one.
     */
    fun loadMhd(url: String) {
        // Detached before the new source is added, so only one load at a time writes ITEMS_MHD.
        mhdSource?.let { allItems.removeSource(it) }
        val source = object : NetworkResource<CityguidePreparatorResponse>() {
            override fun createCall() = CityguideClient.instance.import(url)
        }.asLiveData()
        mhdSource = source
        // The cast only widens the type for the shared observer; the emitted values are still feed
        // responses.
        @Suppress("UNCHECKED_CAST")
        allItems.addSource(source as LiveData<Resource<Any>>, AllItemsObserver(allItems, this))
    }
}
