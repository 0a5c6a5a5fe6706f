package cz.jalmevel.et_kutils

import java.util.Calendar
import java.util.Date

/** Calendar-day comparisons in the default time zone. */
object DateUtils {

    /** The start (midnight) of the date's day. */
    fun dayStart(date: Date): Date = Calendar.getInstance().apply {
        // Uses the default time zone at call time, so results follow a change of the device's
        // zone.
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

    /** Both dates fall on the same day. */
    fun isSame(date1: Date, date2: Date): Boolean = dayStart(date1) == dayStart(date2)

    /** [date1] falls on a later day than [date2]. */
    fun isAfter(date1: Date, date2: Date): Boolean = dayStart(date1) > dayStart(date2)
}
