package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.et_kutils.DateUtils

fun ItemFull.getDateSubtitleString(): String {
    return CityguideDateUtils.getFormattedDate(dates)
}

/**
 * A null item yields whatever AttributeUtils returns for null attributes.
 */
fun ItemFull?.extractAttrs(vararg types: AttributeType): List<Attribute> {
    return AttributeUtils.extractAttrs(this?.attributes, *types)
}

object ItemUtils {
    /**
     * The dates not over yet (ending, or starting when there is no end, today or later), ordered
     * by start; null for no list.
     */
    fun getRelevantDates(dates: List<Date>?): List<Date>? {
        if (dates == null) return null
        val today = DateUtils.dayStart(java.util.Date())
        return dates
            .filter { date -> (date.endDate ?: date.startDate)?.let { !it.before(today) } == true }
            .sortedBy { it.startDate ?: it.endDate }
    }
}
