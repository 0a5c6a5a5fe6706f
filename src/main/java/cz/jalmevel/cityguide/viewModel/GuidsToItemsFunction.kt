/*
 * Maps a list of GUIDs to a LiveData of the matching stored items, for use as the function of a
 * switchMap.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.network.util.AbsentLiveData

object GuidsToItemsFunction : Function<List<Long>?, LiveData<List<ItemFull>>> {
    override fun apply(input: List<Long>?): LiveData<List<ItemFull>> {
        return if (input == null) {
            // Null input yields absent data and no database query.
            AbsentLiveData.create()
        } else {
            App.database.itemDao().loadByGuids(input)
        }
    }
}
