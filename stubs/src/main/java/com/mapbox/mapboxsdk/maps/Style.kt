// Stand-in for the Mapbox map SDK's Style (com.mapbox.mapboxsdk.maps), left out here because the
// SDK is a native renderer that cannot start on the JVM. A style keeps its uri, its JSON text and
// its sources, layers and images by id; nothing is drawn.
package com.mapbox.mapboxsdk.maps

import android.graphics.Bitmap
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.sources.Source

class Style internal constructor(val uri: String, val json: String?) {

    private val sources = LinkedHashMap<String, Source>()
    private val images = HashMap<String, Bitmap>()

    /** In drawing order: the last one is on top. */
    internal val layers = ArrayList<Layer>()

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    fun getSource(id: String): Source? = sources[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as? T

    fun addLayer(layer: Layer) {
        // A layer with a repeated id replaces the old one here. The SDK throws for it.
        layers.removeAll { it.id == layer.id }
        layers.add(layer)
    }

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    fun addImage(name: String, bitmap: Bitmap) {
        images[name] = bitmap
    }

    fun getImage(name: String): Bitmap? = images[name]

    class Builder {
        internal var uri: String = ""
        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
