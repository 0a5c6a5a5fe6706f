package cz.jalmevel.cityguide

import timber.log.Timber

/**
 * Debug log of background features, tagged by the feature.
 */
object DebugLogManager {

    enum class Type {
        GEOFENCE
    }

    fun log(type: Type, message: String) {
        Timber.tag(type.name).d(message)
    }
}
