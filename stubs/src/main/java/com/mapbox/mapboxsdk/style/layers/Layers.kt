// Stand-in for the Mapbox map SDK's layers and their properties (com.mapbox.mapboxsdk.style.layers),
// left out here because the SDK is a native renderer that cannot start on the JVM. A layer keeps
// its source id and its properties by name; nothing is drawn.
package com.mapbox.mapboxsdk.style.layers

import androidx.annotation.ColorInt

class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T)

open class Layer internal constructor(val id: String, val sourceId: String?) {

    private val properties = HashMap<String, PropertyValue<*>>()

    fun setProperties(vararg values: PropertyValue<*>) {
        values.forEach { properties[it.name] = it }
    }

    /** The layer's "visibility" property, "visible" unless set otherwise. */
    val visibility: PropertyValue<String>
        get() = PropertyValue("visibility", properties["visibility"]?.value as? String ?: Property.VISIBLE)
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

object Property {
    const val VISIBLE = "visible"
    const val NONE = "none"
    const val ICON_ANCHOR_CENTER = "center"
    const val ICON_ROTATION_ALIGNMENT_VIEWPORT = "viewport"
}

object PropertyFactory {
    @JvmStatic fun visibility(value: String) = PropertyValue("visibility", value)
    @JvmStatic fun iconImage(value: String) = PropertyValue("icon-image", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun lineColor(@ColorInt value: Int) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
}
