// Stand-in for the Mapbox map SDK's MapView (com.mapbox.mapboxsdk.maps), left out here because the
// SDK is a native renderer that cannot start on the JVM. A plain FrameLayout that holds one
// MapboxMap: it hands it out through getMapAsync, calls the loading listeners when a style has
// loaded, turns a tap into a map click and keeps the camera across saved state. Nothing is drawn.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.hypot

open class MapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface OnDidFinishLoadingMapListener {
        fun onDidFinishLoadingMap()
    }

    interface OnDidFinishLoadingStyleListener {
        fun onDidFinishLoadingStyle()
    }

    private val mapboxMap = MapboxMap(this)
    private val loadingMapListeners = CopyOnWriteArrayList<OnDidFinishLoadingMapListener>()
    private val loadingStyleListeners = CopyOnWriteArrayList<OnDidFinishLoadingStyleListener>()
    private var downPoint: PointF? = null

    internal var isDestroyed = false
        private set

    /** The camera saved by onSaveInstanceState comes back here. */
    fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.getParcelable<LatLng>(STATE_TARGET)?.let { target ->
            mapboxMap.cameraPosition = CameraPosition(target, savedInstanceState.getDouble(STATE_ZOOM))
        }
    }

    /** The map is handed out from the main looper, never once the view is destroyed. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post {
            if (!isDestroyed) callback.onMapReady(mapboxMap)
        }
    }

    // Nothing is drawn, so there is no rendering to start, resume, pause or stop.
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit

    /**
     * This stub saves only the target and zoom. The SDK also saves bearing, tilt and the UI
     * settings.
     */
    fun onSaveInstanceState(outState: Bundle) {
        mapboxMap.cameraPosition.target?.let { outState.putParcelable(STATE_TARGET, it) }
        outState.putDouble(STATE_ZOOM, mapboxMap.cameraPosition.zoom)
    }

    /** After this no callback reaches the listeners. */
    fun onDestroy() {
        isDestroyed = true
        loadingMapListeners.clear()
        loadingStyleListeners.clear()
    }

    fun addOnDidFinishLoadingMapListener(listener: OnDidFinishLoadingMapListener) {
        loadingMapListeners.add(listener)
    }

    fun addOnDidFinishLoadingStyleListener(listener: OnDidFinishLoadingStyleListener) {
        loadingStyleListeners.add(listener)
    }

    internal fun onStyleLoaded() = loadingStyleListeners.forEach { it.onDidFinishLoadingStyle() }

    internal fun onMapLoaded() = loadingMapListeners.forEach { it.onDidFinishLoadingMap() }

    /** A tap (up near its down) is a map click at that point. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downPoint = PointF(event.x, event.y)
            MotionEvent.ACTION_UP -> downPoint?.let { down ->
                if (hypot(event.x - down.x, event.y - down.y) <= ViewConfiguration.get(context).scaledTouchSlop) {
                    performClick()
                    mapboxMap.click(PointF(event.x, event.y))
                }
                downPoint = null
            }
        }
        return true
    }

    private companion object {
        const val STATE_TARGET = "mapbox_camera_target"
        const val STATE_ZOOM = "mapbox_camera_zoom"
    }
}
