// Stand-in for the Mapbox annotation plugin's symbols (com.mapbox.mapboxsdk.plugins.annotation),
// part of the Mapbox map SDK that is left out here because it is a native renderer that cannot
// start on the JVM. The manager keeps its symbols with their options and its layer settings;
// nothing is drawn.
package com.mapbox.mapboxsdk.plugins.annotation

import androidx.collection.LongSparseArray
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

class SymbolOptions {
    var iconAnchor: String? = null
        private set
    var iconImage: String? = null
        private set
    var latLng: LatLng? = null
        private set

    fun withIconAnchor(iconAnchor: String) = apply { this.iconAnchor = iconAnchor }
    fun withIconImage(iconImage: String) = apply { this.iconImage = iconImage }
    fun withLatLng(latLng: LatLng) = apply { this.latLng = latLng }
}

class Symbol internal constructor(val id: Long, options: SymbolOptions) {
    val iconAnchor = options.iconAnchor
    val iconImage = options.iconImage
    val latLng = options.latLng
}

/**
 * The view, map and style are ignored here. The SDK adds the symbols' source and layer to the
 * style.
 */
class SymbolManager(mapView: MapView, mapboxMap: MapboxMap, style: Style) {

    var iconAllowOverlap: Boolean? = null
    var iconTranslate: Array<Float>? = null
    var iconRotationAlignment: String? = null

    /** The symbols by id, in the order created. */
    val annotations = LongSparseArray<Symbol>()
    private var nextId = 0L

    fun create(options: SymbolOptions): Symbol = Symbol(nextId++, options).also { annotations.put(it.id, it) }

    fun deleteAll() = annotations.clear()
}
