// Stand-in for the Mapbox map SDK's LatLngBounds (com.mapbox.mapboxsdk.geometry), left out here
// because the SDK is a native renderer that cannot start on the JVM. A plain box of coordinates.
package com.mapbox.mapboxsdk.geometry

class LatLngBounds private constructor(
    @JvmField val latitudeNorth: Double,
    @JvmField val longitudeEast: Double,
    @JvmField val latitudeSouth: Double,
    @JvmField val longitudeWest: Double
) {

    class Builder {
        private val points = ArrayList<LatLng>()

        fun includes(latLngs: List<LatLng>) = apply { points.addAll(latLngs) }

        /** Like the SDK, a box needs at least two points. */
        fun build(): LatLngBounds {
            if (points.size < 2) throw IllegalArgumentException("Cannot create a LatLngBounds from ${points.size} items")
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude }
            )
        }
    }
}
