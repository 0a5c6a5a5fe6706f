package cz.jalmevel.cityguide.preparator

/**
 * Daily forecast of the weather service (forecast/daily), read by Moshi: one Day per day, its
 * time in seconds, its temperatures and its conditions.
 */
data class WeatherResponse(
    val list: List<Day>? = null
) {
    /**
     * Every field has a default, so Moshi leaves a missing key null instead of failing. dt × 1000
     * gives the milliseconds java.util.Date expects.
     */
    data class Day(
        /** Start of the day in seconds since the epoch. */
        val dt: Long? = null,
        val temp: Temp? = null,
        val weather: List<Weather>? = null
    ) {
        /** Temperatures in °C (units=metric). */
        data class Temp(
            val day: Double? = null,
            val night: Double? = null
        )

        /** A condition; the id picks the icon (e.g. 800 clear sky, 5xx rain). */
        data class Weather(
            val id: Int? = null
        )
    }
}
