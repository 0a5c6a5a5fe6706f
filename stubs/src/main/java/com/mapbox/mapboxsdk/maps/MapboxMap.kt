// Stand-in for the Mapbox map SDK's MapboxMap (com.mapbox.mapboxsdk.maps), left out here because the
// SDK is a native renderer that cannot start on the JVM. It keeps the style, the camera, the UI
// settings and the listeners and calls them back; nothing is drawn. A style is read from its uri
// (http(s)://, asset:// or file://) off the main thread, with the GeoJSON of its geojson sources;
// a uri it cannot read (mapbox://) gives a style without JSON. Screen points follow Web Mercator
// over the map view's size, so taps and queries find the features under a point.
package com.mapbox.mapboxsdk.maps

import android.graphics.PointF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}

/**
 * These flags are only stored here and change nothing. In the SDK they switch the gestures and the
 * attribution on and off.
 */
class UiSettings {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isAttributionEnabled = true
}

class Projection internal constructor(private val mapView: MapView, private val map: MapboxMap) {

    private val worldSize get() = 512.0 * mapView.resources.displayMetrics.density * 2.0.pow(map.cameraPosition.zoom)

    private fun x(longitude: Double) = (longitude + 180.0) / 360.0 * worldSize

    private fun y(latitude: Double): Double {
        val sinLat = sin(latitude.coerceIn(-85.05112878, 85.05112878) * PI / 180.0)
        return (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)) * worldSize
    }

    private val center get() = map.cameraPosition.target ?: LatLng(0.0, 0.0)

    /** The map view's size; the display's while the view is not laid out. */
    internal val width get() = mapView.width.takeIf { it > 0 } ?: mapView.resources.displayMetrics.widthPixels
    internal val height get() = mapView.height.takeIf { it > 0 } ?: mapView.resources.displayMetrics.heightPixels

    fun toScreenLocation(latLng: LatLng) = PointF(
        (x(latLng.longitude) - x(center.longitude) + width / 2.0).toFloat(),
        (y(latLng.latitude) - y(center.latitude) + height / 2.0).toFloat()
    )

    fun fromScreenLocation(point: PointF): LatLng {
        val worldX = point.x - width / 2.0 + x(center.longitude)
        val worldY = point.y - height / 2.0 + y(center.latitude)
        val latitude = (2 * atan(exp(PI - 2 * PI * worldY / worldSize)) - PI / 2) * 180.0 / PI
        return LatLng(latitude, worldX / worldSize * 360.0 - 180.0)
    }
}

class MapboxMap internal constructor(private val mapView: MapView) {

    interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    interface CancelableCallback {
        fun onCancel()
        fun onFinish()
    }

    val uiSettings = UiSettings()
    val projection = Projection(mapView, this)

    /** The loaded style; null until the first setStyle has finished loading. */
    var style: Style? = null
        private set

    private var styleRequest = 0
    private val cameraMoveListeners = CopyOnWriteArrayList<OnCameraMoveListener>()
    private val mapClickListeners = CopyOnWriteArrayList<OnMapClickListener>()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        set(value) {
            field = value
            cameraMoveListeners.forEach { it.onCameraMove() }
        }

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) {
        cameraMoveListeners.add(listener)
    }

    /** Listeners are asked in the order added; the first returning true consumes the click. */
    fun addOnMapClickListener(listener: OnMapClickListener) {
        mapClickListeners.add(listener)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(this)
    }

    /** Nothing is drawn, so the animation ends at once: the camera moves, then onFinish is called. */
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
        // durationMs is ignored here. The SDK animates over that many milliseconds and calls
        // onFinish at the end.
        moveCamera(update)
        callback?.onFinish()
    }

    /** Features of the visible layers (all, or those named) under [point], the topmost layer first. */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val style = style ?: return emptyList()
        val tolerance = TAP_TOLERANCE_DP * mapView.resources.displayMetrics.density
        return style.layers.asReversed()
            .filter { (layerIds.isEmpty() || it.id in layerIds) && it.visibility.value != Property.NONE }
            .flatMap { layer ->
                val source = layer.sourceId?.let { style.getSourceAs<GeoJsonSource>(it) }
                source?.features?.filter { feature ->
                    feature.hits(point, tolerance) { position ->
                        projection.toScreenLocation(LatLng(position[1].asDouble, position[0].asDouble))
                    }
                } ?: emptyList()
            }
    }

    internal fun click(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        mapClickListeners.firstOrNull { it.onMapClick(latLng) }
    }

    /**
     * Reads the style off the main thread and applies it on the main thread; a later setStyle wins
     * over one still loading.
     */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded?) {
        val request = ++styleRequest
        val uri = builder.uri
        Thread {
            val json = read(uri)
            val sourcesJson = HashMap<String, String?>()
            val layers = ArrayList<Layer>()
            try {
                json?.let { JsonParser.parseString(it).asJsonObject }?.let { root ->
                    root.getAsJsonObject("sources")?.entrySet()?.forEach { (id, source) ->
                        val data = (source as? JsonObject)?.takeIf { it.get("type")?.asString == "geojson" }?.get("data")
                        if (data != null) sourcesJson[id] = if (data.isJsonPrimitive) read(data.asString) else data.toString()
                    }
                    (root.get("layers") as? JsonArray)?.forEach { element ->
                        val layer = element.asJsonObject
                        val id = layer.get("id").asString
                        val sourceId = layer.get("source")?.asString ?: ""
                        layers.add(when (layer.get("type")?.asString) {
                            "symbol" -> SymbolLayer(id, sourceId)
                            "line" -> LineLayer(id, sourceId)
                            else -> Layer(id, sourceId)
                        }.apply {
                            layer.getAsJsonObject("layout")?.get("visibility")?.asString?.let {
                                setProperties(PropertyFactory.visibility(it))
                            }
                        })
                    }
                }
            } catch (e: RuntimeException) {
                // Text that is not a style: the style keeps its JSON text but has no sources.
            }
            Handler(Looper.getMainLooper()).post {
                if (request != styleRequest || mapView.isDestroyed) return@post
                val loaded = Style(uri, json)
                sourcesJson.forEach { (id, geoJson) -> loaded.addSource(GeoJsonSource(id, geoJson)) }
                layers.forEach { loaded.addLayer(it) }
                style = loaded
                mapView.onStyleLoaded()
                callback?.onStyleLoaded(loaded)
                mapView.onMapLoaded()
            }
        }.start()
    }

    private fun read(uri: String): String? = try {
        when (Uri.parse(uri).scheme) {
            "http", "https" -> httpClient.newCall(Request.Builder().url(uri).build()).execute().use {
                if (it.isSuccessful) it.body?.string() else null
            }
            "asset" -> mapView.context.assets.open(uri.removePrefix("asset://")).bufferedReader().use { it.readText() }
            "file" -> File(Uri.parse(uri).path!!).readText()
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    companion object {
        private const val TAP_TOLERANCE_DP = 20f
        private val httpClient by lazy { OkHttpClient() }
    }
}
