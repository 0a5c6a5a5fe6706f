/*
 * Reacts to a resource stream: the loading status drives the refresh icon animation, and a
 * successful payload has its extracted items merged into the shared allItems map under ITEMS_MHD,
 * with zooming requested for that key the first time it appears.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status

class AllItemsObserver(
    private val allItems: MediatorLiveData<Map<Any, Any>>,
    private val mapViewModel: MapViewModelNew,
) : Observer<Resource<Any>> {

    override fun onChanged(it: Resource<Any>) {
        when (it.status) {
            // Every status other than LOADING, including an error, stops the animation.
            Status.LOADING -> mapViewModel.refreshIconDelegate?.startAnimation()
            else -> mapViewModel.refreshIconDelegate?.stopAnimation()
        }

        when (it.status) {
            Status.SUCCESS -> {
                it.data?.let {
                    // The payload is cast to CityguidePreparatorResponse; null entities or a null
                    // extraction result leave allItems untouched.
                    val items =
                        (it as CityguidePreparatorResponse).entities?.extractItemsFull()

                    items?.let {
                        val map = hashMapOf<Any, Any>()
                        // Requires allItems to already hold a value, or this throws; existing
                        // entries are copied so only ITEMS_MHD is replaced.
                        map.putAll(allItems.value!!)

                        map[ITEMS_MHD] = it

                        // An existing flag is kept even when it is false.
                        if (!mapViewModel.shouldZoomeMap.containsKey(ITEMS_MHD)) {
                            mapViewModel.shouldZoomeMap[ITEMS_MHD] = true
                        }

                        allItems.postValue(map)
                    }
                }
            }
        }
    }
}
