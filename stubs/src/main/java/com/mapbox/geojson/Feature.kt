// Stand-in for mapbox-java's GeoJSON Feature (com.mapbox.geojson), part of the Mapbox map SDK that
// is left out here. A feature read from GeoJSON text: its properties as a Gson object and its
// geometry, which the map stand-in uses to tell whether a screen point hits it.
package com.mapbox.geojson

import android.graphics.PointF
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.math.hypot

class Feature internal constructor(private val json: JsonObject) {

    fun properties(): JsonObject? = json.get("properties")?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Whether [point] lies within [tolerance] pixels of a Point or LineString, or inside a
     * Polygon's outer ring; [toScreen] projects a GeoJSON position ([longitude, latitude]).
     */
    internal fun hits(point: PointF, tolerance: Float, toScreen: (JsonArray) -> PointF): Boolean {
        val geometry = json.get("geometry")?.takeIf { it.isJsonObject }?.asJsonObject ?: return false
        val coordinates = geometry.get("coordinates") as? JsonArray ?: return false
        return when (geometry.get("type")?.asString) {
            "Point" -> toScreen(coordinates).let { hypot(it.x - point.x, it.y - point.y) <= tolerance }
            "LineString" -> coordinates.map { toScreen(it.asJsonArray) }.zipWithNext().any { (a, b) ->
                segmentDistance(point, a, b) <= tolerance
            }
            "Polygon" -> coordinates.firstOrNull()?.asJsonArray?.map { toScreen(it.asJsonArray) }?.let { inside(point, it) } ?: false
            else -> false
        }
    }

    private fun segmentDistance(p: PointF, a: PointF, b: PointF): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val length2 = dx * dx + dy * dy
        val t = if (length2 == 0f) 0f else (((p.x - a.x) * dx + (p.y - a.y) * dy) / length2).coerceIn(0f, 1f)
        return hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy))
    }

    private fun inside(p: PointF, ring: List<PointF>): Boolean {
        var inside = false
        ring.zipWithNext().forEach { (a, b) ->
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) inside = !inside
        }
        return inside
    }

    companion object {
        /**
         * The features of a GeoJSON text: all of a FeatureCollection, a single Feature, or a bare
         * geometry as a feature without properties.
         */
        internal fun listFromJson(geoJson: String?): List<Feature> {
            if (geoJson.isNullOrBlank()) return emptyList()
            val root = JsonParser.parseString(geoJson).asJsonObject
            return when (root.get("type")?.asString) {
                "FeatureCollection" -> (root.get("features") as? JsonArray)?.map { Feature(it.asJsonObject) } ?: emptyList()
                "Feature" -> listOf(Feature(root))
                else -> listOf(Feature(JsonObject().apply { add("geometry", root) }))
            }
        }
    }
}
