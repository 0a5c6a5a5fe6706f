package cz.jalmevel.cityguide.utils

/**
 * The JSON value of an item's geofencing attribute: the circle's centre as latitude and
 * longitude, its radius in metres and the minimal time between two notifications in seconds.
 */
data class GeofenceNotif(
    val center: List<Double>? = null,
    val radius: Double? = null,
    val minDelay: Long? = null
)
