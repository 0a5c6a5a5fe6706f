package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.ItemUtils

/**
 * The same sections with their items narrowed to those shown on a map: items marked hidden are
 * dropped, and so are items with dates of which none is still to come.
 */
fun LiveData<List<SectionFull>>.ignoreHiddenAndPassed(): LiveData<List<SectionFull>> =
    Transformations.map(this) { sections ->
        sections.onEach { section ->
            section.items = section.items?.filterNot { it.isHiddenOrPassed() }
        }
    }

/**
 * An item with no dates at all is kept, and a null hidden counts as not hidden. It is dropped only
 * when every date was filtered out.
 */
private fun ItemFull.isHiddenOrPassed(): Boolean =
    hidden == true || (dates.isNotEmpty() && ItemUtils.getRelevantDates(dates).isNullOrEmpty())
