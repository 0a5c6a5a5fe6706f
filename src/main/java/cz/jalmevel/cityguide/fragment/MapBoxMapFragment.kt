package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import cz.jalmevel.cityguide.FilterPrefs
import cz.jalmevel.cityguide.R

/**
 * A screen showing a Mapbox map (R.layout.fragment_map): it runs the map view's lifecycle, hands
 * the map to initMapbox once it is ready, and gives the map screens the camera moves, the bottom
 * info window (R.id.infoWindowFrameLayout) and toolbar items with a badge.
 */
abstract class MapBoxMapFragment : BaseFragment() {

    /** The map of the current view; null before it is ready and after the view is gone. */
    var mapBoxMap: MapboxMap? = null

    /** True while the camera is moved by code, so camera listeners can tell it from the user. */
    var animationRunning = false

    /** Zoom to come back to when the map is shown again; the screens set and clear it. */
    var lastZoom: Double? = null

    private var mapView: MapView? = null
    /**
     * This is a fragment field, so it outlives the view. A recreated view gets initMapbox(false).
     */
    private var mapReadyBefore = false
    private var checkedMapBoxMap: MapboxMap? = null

    /** Sets the map up; [first] is false when the map comes back with a new view of this screen. */
    abstract fun initMapbox(first: Boolean)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_map, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapView = view.findViewById<MapView>(R.id.mapBoxMapView).apply {
            // The MapView needs onCreate with the saved state before any other lifecycle call. The
            // later lifecycle callbacks forward to it.
            onCreate(savedInstanceState)
            getMapAsync { map ->
                mapBoxMap = map
                // The map is stored before initMapbox so that initMapbox can use it. The flag is
                // set afterwards so the first call still sees true.
                initMapbox(!mapReadyBefore)
                mapReadyBefore = true
            }
        }
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        // Pause and stop reach the map before super, the reverse of start and resume.
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // The MapView belongs to the view, so it is destroyed here. Clearing both fields makes
        // later camera and map calls return early instead of touching a destroyed map.
        mapView?.onDestroy()
        mapView = null
        mapBoxMap = null
        super.onDestroyView()
    }

    /**
     * Whether the map is the one of the previous call, so what was built on the map then (a
     * SymbolManager) can still be used. The first call, and the first after a new view, is false.
     */
    fun isMapBoxMapSame(): Boolean {
        // Compared by identity. For example, the first call gives false, a second on the same map
        // gives true, and the first call after a new view gives false again.
        val same = checkedMapBoxMap != null && checkedMapBoxMap === mapBoxMap
        checkedMapBoxMap = mapBoxMap
        return same
    }

    /** Animates the camera to the point; a null zoom keeps the current one. */
    fun animateCameraToPosition(latLng: LatLng, zoom: Double?) {
        val map = mapBoxMap ?: return
        // Set before the move starts, so camera events fired by this animation already see true.
        // Both cancel and finish clear it.
        animationRunning = true
        map.animateCamera(
            CameraUpdateFactory.newLatLngZoom(latLng, zoom ?: map.cameraPosition.zoom),
            CAMERA_ANIMATION_MS,
            object : MapboxMap.CancelableCallback {
                override fun onCancel() {
                    animationRunning = false
                }

                override fun onFinish() {
                    animationRunning = false
                }
            })
    }

    /** Puts the camera on the point at once. */
    fun setCameraPosition(latLng: LatLng, zoom: Double) {
        // This is not animated, so animationRunning stays as it is.
        mapBoxMap?.cameraPosition = CameraPosition.Builder().target(latLng).zoom(zoom).build()
    }

    /** Shows or hides the bottom info window; the big one is taller, for several places. */
    fun showBottomInfoWindow(show: Boolean, showBigInfo: Boolean = false) {
        view?.findViewById<FrameLayout>(R.id.infoWindowFrameLayout)?.let { frame ->
            frame.layoutParams = frame.layoutParams.apply {
                // The big window gets a fixed height. Otherwise the frame wraps its content.
                height = if (showBigInfo) resources.getDimensionPixelSize(R.dimen.map_info_window_height_big)
                else ViewGroup.LayoutParams.WRAP_CONTENT
            }
            frame.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * A toolbar item drawn as its icon with a count badge (R.id.badgeTextView in its action view,
     * hidden until the screen sets a count).
     */
    fun createBadgedMenuItem(title: String, icon: Drawable?, onClick: () -> Unit): MenuItem? {
        // Gives null when createMenuItem gives null.
        val item = createMenuItem(title, icon, onClick) ?: return null
        item.actionView = layoutInflater.inflate(R.layout.map_menu_badge, null).apply {
            findViewById<ImageView>(R.id.mapMenuBadgeIcon).setImageDrawable(icon)
            contentDescription = title
            // With an action view set, the view takes the taps itself, so onClick is wired to it
            // here.
            setOnClickListener { onClick() }
        }
        return item
    }

    companion object {
        /**
         * In milliseconds.
         */
        const val CAMERA_ANIMATION_MS = 500
    }
}

/** Java-style access to the new options, as the map screens call it. */
fun FilterPrefs.getNewOptionsPredicates(): List<String> = newOptionsPredicates
