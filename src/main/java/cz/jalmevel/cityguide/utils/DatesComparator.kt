/*
 * Orders two date lists after each is cut down by ItemUtils.getRelevantDates. The first start date
 * is compared first, and on a tie the last end date decides, falling back to the first start date.
 * A missing date counts as Long.MIN_VALUE, so it sorts first.
 */
@file:JvmName("DatesComparatorKt")

package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.preparator.Date

fun compareDates(a: List<Date>?, b: List<Date>?): Int {
    val filteredA = ItemUtils.getRelevantDates(a)
        val filteredB = ItemUtils.getRelevantDates(b)
        //Nejprve porovnejme od kdy
        val difference = (filteredA?.firstOrNull()?.startDate?.time ?: Long.MIN_VALUE).compareTo(filteredB?.firstOrNull()?.startDate?.time ?: Long.MIN_VALUE)
        if (difference == 0) {
            //Pokud je startDate stejné porovnejme endDates
            val differenceEndDate = (filteredA?.lastOrNull()?.endDate?.time ?: filteredA?.firstOrNull()?.startDate?.time ?: Long.MIN_VALUE).compareTo(filteredB?.lastOrNull()?.endDate?.time ?: filteredB?.firstOrNull()?.startDate?.time ?: Long.MIN_VALUE)
            if (differenceEndDate > 0) {
                return 1
            } else if (differenceEndDate == 0) {
                return 0
            }
        } else if (difference > 0) {
            return 1
        }

        // Zero is returned only when both keys tie. A smaller start date, or an equal start with a
        // smaller end, ends here.
        return -1
}
