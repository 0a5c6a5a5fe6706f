package cz.jalmevel.cityguide.model

/**
 * Map position used when the user's own position is not known.
 */
data class DefaultLocation(
    val latitude: Double,
    val longitude: Double,
    /** Whether maps start at the user's position when it is known. */
    val useUserLocation: Boolean = false
)
