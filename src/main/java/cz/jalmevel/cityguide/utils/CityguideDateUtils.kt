package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.preparator.Date
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Dates of items as Czech text, e.g. "5. 6. 2024 18:00 – 22:00" or "5. 6. 2024 – 7. 6. 2024";
 * a time of midnight is left out.
 */
object CityguideDateUtils {

    /**
     * Fixed to Czech, so the text does not follow the device language.
     */
    private val locale = Locale("cs", "CZ")

    fun getFormattedDate(date: Date): String {
        val start = date.startDate
        val end = date.endDate
        // Only an end gives that end alone; no date at all gives "".
        if (start == null) return end?.let { format(it) } ?: ""
        // Equal instants are printed once.
        if (end == null || end == start) return format(start)
        // Days are compared in the default time zone, the same one the formatters use. Start 18:00
        // and end 22:00 on one day give "<day> 18:00 – 22:00"; a midnight start gives "<day> 0:00
        // – 22:00".
        return if (sameDay(start, end)) {
            // The day is written once; a midnight start still shows its time against the end's.
            "${format(start, forceTime = true)} – ${time(end)}"
        } else {
            "${format(start)} – ${format(end)}"
        }
    }

    /**
     * The first date that is not over yet, or the first date when all are over; "" without dates.
     */
    fun getFormattedDate(dates: List<Date>?): String {
        // An empty list of relevant dates also falls back to the first date.
        val date = ItemUtils.getRelevantDates(dates)?.firstOrNull() ?: dates?.firstOrNull() ?: return ""
        return getFormattedDate(date)
    }

    private fun format(date: java.util.Date, forceTime: Boolean = false): String {
        // SimpleDateFormat is not thread-safe, so a new one is made on each call.
        val day = SimpleDateFormat("d. M. yyyy", locale).format(date)
        return if (forceTime || !isMidnight(date)) "$day ${time(date)}" else day
    }

    private fun time(date: java.util.Date): String = SimpleDateFormat("H:mm", locale).format(date)

    private fun isMidnight(date: java.util.Date): Boolean = Calendar.getInstance().run {
        time = date
        get(Calendar.HOUR_OF_DAY) == 0 && get(Calendar.MINUTE) == 0
    }

    private fun sameDay(a: java.util.Date, b: java.util.Date): Boolean {
        val ca = Calendar.getInstance().apply { time = a }
        val cb = Calendar.getInstance().apply { time = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }
}
