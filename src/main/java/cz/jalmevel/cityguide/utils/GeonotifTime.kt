package cz.jalmevel.cityguide.utils

/**
 * When the geofence notification of an item was last shown (milliseconds since the epoch).
 */
data class GeonotifTime(val guid: Long, var time: Long) {

    /**
     * Changes this instance in place; its equals and hashCode change with it.
     */
    fun setShownTime(time: Long) {
        this.time = time
    }
}
