package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.model.SectionFull

/**
 * One section, loaded with its items and controls once its guid is posted to sectionGuid.
 */
class SectionViewModel : ViewModel() {

    /**
     * Each posted guid replaces the query: switchMap drops the previous source, so only the latest
     * guid's section is emitted.
     */
    val sectionGuid: MutableLiveData<Long> = MutableLiveData()

    /** The section of sectionGuid as a one-element list; empty while it is not stored. */
    val sections: LiveData<List<SectionFull>> = Transformations.switchMap(sectionGuid) { guid ->
        App.database.sectionDao().loadFullListByGuid(listOf(guid))
    }
}
