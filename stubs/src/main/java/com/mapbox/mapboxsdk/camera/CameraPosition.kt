// Stand-in for the Mapbox map SDK's camera classes (com.mapbox.mapboxsdk.camera), left out here
// because the SDK is a native renderer that cannot start on the JVM. The camera is a plain value:
// a target and a zoom; updates compute the next position from the current one.
package com.mapbox.mapboxsdk.camera

import android.graphics.PointF
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import kotlin.math.ln
import kotlin.math.min

/**
 * Unlike the SDK's camera, this one has no bearing or tilt, only a target and a zoom.
 */
class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double) {

    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(mapboxMap: MapboxMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate { cameraPosition }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom) }

    /**
     * The camera that shows the box inside the map view less [padding] pixels on each side: the
     * zoom is found from the box's size on screen at the current zoom.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val projection = map.projection
        val northEast = projection.toScreenLocation(LatLng(bounds.latitudeNorth, bounds.longitudeEast))
        val southWest = projection.toScreenLocation(LatLng(bounds.latitudeSouth, bounds.longitudeWest))
        val center = projection.fromScreenLocation(PointF((northEast.x + southWest.x) / 2, (northEast.y + southWest.y) / 2))
        val scale = min(
            (projection.width - 2 * padding) / (northEast.x - southWest.x).toDouble(),
            (projection.height - 2 * padding) / (southWest.y - northEast.y).toDouble()
        )
        CameraPosition(center, (map.cameraPosition.zoom + ln(scale) / ln(2.0)).coerceIn(0.0, 22.0))
    }
}
