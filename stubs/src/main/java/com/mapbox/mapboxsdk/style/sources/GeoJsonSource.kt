// Stand-in for the Mapbox map SDK's sources (com.mapbox.mapboxsdk.style.sources), left out here
// because the SDK is a native renderer that cannot start on the JVM. A source keeps its GeoJSON as
// features; nothing is drawn.
package com.mapbox.mapboxsdk.style.sources

import com.mapbox.geojson.Feature

abstract class Source(val id: String)

class GeoJsonSource(id: String, geoJson: String? = null) : Source(id) {

    internal var features: List<Feature> = Feature.listFromJson(geoJson)
        private set

    fun setGeoJson(geoJson: String?) {
        features = Feature.listFromJson(geoJson)
    }
}
