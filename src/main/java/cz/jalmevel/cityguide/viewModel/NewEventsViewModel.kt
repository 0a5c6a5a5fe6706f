/*
 * Holds the GUIDs of new events and exposes the matching items, which are reloaded through
 * GuidsToItemsFunction each time itemsGuids changes, alongside a nullable filter map.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import cz.jalmevel.cityguide.model.ItemFull

import java.util.TreeMap

class NewEventsViewModel : ViewModel() {
    val itemsGuids: MutableLiveData<List<Long>> by lazy { MutableLiveData<List<Long>>() }
    val items: LiveData<List<ItemFull>> by lazy { Transformations.switchMap(itemsGuids, GuidsToItemsFunction) }
    /**
     * The TreeMap keeps the filter keys sorted.
     */
    val filters: MutableLiveData<TreeMap<String, Set<String>>?> by lazy { MutableLiveData<TreeMap<String, Set<String>>?>() }
}
