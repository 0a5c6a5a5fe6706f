/*
 * Shows places on a Mapbox map from several inputs named in the arguments: items passed in or
 * loaded by section id from the database, a GPX route read on an IO thread, GeoJSON layers fetched
 * by URL, and the transport items held in MapViewModelNew. Each input calls addSourcesIfAllIsReady
 * when it arrives. Once the style exists, that call writes one GeoJSON source and layer per input.
 * zoomToPlaces then fits the camera, but only after the map has loaded and only for inputs flagged
 * in the view model's shouldZoomeMap.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.EtAnimator
import cz.jalmevel.cityguide.viewModel.ITEMS_MHD
import cz.jalmevel.cityguide.viewModel.MapViewModelNew
import cz.jalmevel.et_kutils.getETBitmap
import cz.jalmevel.et_kutils.gpx.Gpx
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.File

/**
 * A map of places: the items of a section (rid) or the items handed over with their GPX route, a
 * GeoJSON layer, the parking places or the public transport (MHD) vehicles. Tapping a place shows
 * the info window of AdvancedMapFragment; the items' properties are the ones it reads.
 */
class SectionMapFragment : AdvancedMapFragment(), MapViewModelNew.RefreshIconDelegate {

    /**
     * Scoped to this fragment, so the transport items and zoom flags outlive a new view but not
     * the fragment.
     */
    private val mapViewModel: MapViewModelNew by viewModels()
    private val animator = EtAnimator(R.drawable.icon_refresh_anim_2)
    /**
     * The items now drawn; showItems replaces the whole list.
     */
    private var items: List<ItemFull> = emptyList()
    /**
     * The route's points: null until read, and empty if the file could not be read.
     */
    private val route = MutableLiveData<List<LatLng>>()
    /**
     * URLs with a request in flight, so each layer has at most one fetch running at a time.
     */
    private val loadingUrls = mutableSetOf<String>()
    /**
     * True from the map's finish-loading callback until onDestroyView; zoomToPlaces does nothing
     * while it is false.
     */
    private var mapLoaded = false

    /** Outside MainActivity (in MapActivity) the title goes to the activity's own toolbar. */
    override fun prepareNavigation(activity: FragmentActivity) {
        if (activity is MainActivity) super.prepareNavigation(activity) else activity.title = sectionTitle
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        val args = requireArguments()
        sectionTitle = args.getString(ARG_TITLE) ?: ""
        styleUrl = getString(R.string.map_default_style_url)
        // Only an explicit colour replaces the inherited default; the route line is drawn in this
        // colour.
        if (args.containsKey(ARG_SECTION_COLOR)) sectionColor = args.getInt(ARG_SECTION_COLOR)
        // Kept over a new view of the screen, with the GeoJSON already loaded.
        args.getString(ARG_GEOJSON_URL)?.let { geojsonUrlMap.getOrPut(SOURCE_GEOJSON) { GejsonMapData().apply { url = it } } }
        args.getString(ARG_PARKING_URL)?.let { geojsonUrlMap.getOrPut(SOURCE_PARKING) { GejsonMapData().apply { url = it } } }
        // sectionTitle, styleUrl, sectionColor and geojsonUrlMap are all set before the base setup
        // runs.
        super.onActivityCreated(savedInstanceState)

        // The list is stored as a Serializable, so a missing or differently typed value adds no
        // items.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        (args.getSerializable(ARG_ITEMS) as? ArrayList<ItemFull>)?.let { showItems(it) }
        if (args.containsKey(ARG_RID)) {
            // Each database emission replaces the items. A missing section gives an empty list,
            // which empties the item markers.
            App.database.sectionDao().loadFullByGuid(args.getLong(ARG_RID)).observe(viewLifecycleOwner, Observer { section ->
                showItems(section?.items.orEmpty())
            })
        }
        args.getString(ARG_GPX_PATH)?.let { path ->
            val cacheDir = requireContext().cacheDir
            // The route is read only while it holds no value, so a new view does not read it
            // again. postValue is used because the result is produced on an IO thread.
            if (route.value == null) GlobalScope.launch(Dispatchers.IO) { route.postValue(readRoute(path, cacheDir)) }
        }
        // An observer added after the value is set still receives it once it becomes active, so
        // the order against the launch does not matter.
        route.observe(viewLifecycleOwner, Observer { addSourcesIfAllIsReady() })
        // The view model gets this fragment as its RefreshIconDelegate, whose startAnimation and
        // stopAnimation drive the toolbar icon.
        mapViewModel.refreshIconDelegate = this
        // Transport items the view model already holds are not loaded again for a new view.
        args.getString(ARG_MHD_URL)?.let { url ->
            if (mapViewModel.allItems.value?.containsKey(ITEMS_MHD) != true) mapViewModel.loadMhd(url)
        }
        mapViewModel.allItems.observe(viewLifecycleOwner, Observer { addSourcesIfAllIsReady() })
    }

    override fun initMapbox(first: Boolean) {
        super.initMapbox(first)
        // Added after the listener of AdvancedMapFragment, so fitting the places wins over the
        // camera of the style.
        requireView().findViewById<MapView>(R.id.mapBoxMapView)
            .addOnDidFinishLoadingMapListener(object : MapView.OnDidFinishLoadingMapListener {
                override fun onDidFinishLoadingMap() {
                    // From here on zoomToPlaces may move the camera, so inputs that arrived
                    // earlier are fitted now.
                    mapLoaded = true
                    zoomToPlaces()
                }
            })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Only a live layer gets the refresh item, and its icon is the one the animator turns.
        if (requireArguments().getBoolean(ARG_HAS_MHD_LAYER)) {
            createMenuItem("Aktualizovat", animator.refreshDrawable) { refresh() }
        }
    }

    override fun onDestroyView() {
        // The next view's map must finish loading again before any camera move.
        mapLoaded = false
        // Cleared so that the view model does not call into this fragment while it has no view.
        mapViewModel.refreshIconDelegate = null
        super.onDestroyView()
    }

    override fun startAnimation() = animator.startRefreshAnimation()

    override fun stopAnimation() = animator.stopRefreshAnimation()

    /** Reloads the live layers: the vehicles and the parking places. */
    private fun refresh() {
        // Unlike onActivityCreated, this reloads the vehicles even when the view model already
        // holds them.
        requireArguments().getString(ARG_MHD_URL)?.let { mapViewModel.loadMhd(it) }
        geojsonUrlMap[SOURCE_PARKING]?.let { parking ->
            parking.geojsonData = null
            // Clearing the parking data makes addSourcesIfAllIsReady request the URL again. The
            // old parking markers stay until the answer arrives.
            addSourcesIfAllIsReady()
        }
    }

    private fun showItems(list: List<ItemFull>) {
        items = list
        // Only the first item list seen by this view model turns zooming on. Later lists, and a
        // new view after the first fit, leave the flag as it is, so the camera is not moved again.
        if (!mapViewModel.shouldZoomeMap.containsKey(SOURCE_ITEMS)) {
            mapViewModel.shouldZoomeMap[SOURCE_ITEMS] = true
        }
        addSourcesIfAllIsReady()
    }

    /** The route's points; a url is downloaded into the cache first. Unreadable gives no points. */
    private fun readRoute(path: String, cacheDir: File): List<LatLng> = try {
        // A path starting with http is downloaded, and each download overwrites the same cache
        // file route.gpx; any other path is read as a local file.
        val file = if (path.startsWith("http")) File(cacheDir, "route.gpx").also { file ->
            OkHttpClient().newCall(Request.Builder().url(path).build()).execute().use { file.writeBytes(it.body!!.bytes()) }
        } else File(path)
        Gpx.parseGpx(file).points.map { LatLng(it.latitude, it.longitude) }
    } catch (e: Exception) {
        Timber.w(e, "GPX route %s not read", path)
        emptyList()
    }

    private fun mhdItems(): List<ItemFull> =
        (mapViewModel.allItems.value?.get(ITEMS_MHD) as? List<*>)?.filterIsInstance<ItemFull>().orEmpty()

    /**
     * Puts what is loaded into the style, once the style is there; a GeoJSON layer not loaded yet
     * is loaded first and put in when it comes.
     */
    override fun addSourcesIfAllIsReady() {
        // Returns while the map has no style, so calls made before that draw nothing.
        val style = mapBoxMap?.style ?: return
        // Items and vehicles are rewritten on every call, so their markers always match the
        // current lists.
        setSymbols(style, SOURCE_ITEMS, itemsGeoJson(items), R.drawable.map_marker_item)
        setSymbols(style, ITEMS_MHD, itemsGeoJson(mhdItems()), R.drawable.map_marker_mhd)
        // Each pair is longitude then latitude, as GeoJSON requires, and the points form one
        // LineString. An empty route gives a line with no coordinates.
        route.value?.let { points ->
            val line = JSONObject().put("type", "LineString")
                .put("coordinates", JSONArray(points.map { JSONArray().put(it.longitude).put(it.latitude) }))
                .toString()
            // An existing source is updated in place; the source and its line layer are added only
            // the first time.
            style.getSourceAs<GeoJsonSource>(SOURCE_ROUTE)?.setGeoJson(line) ?: run {
                style.addSource(GeoJsonSource(SOURCE_ROUTE, line))
                style.addLayer(LineLayer(SOURCE_ROUTE, SOURCE_ROUTE).withProperties(
                    PropertyFactory.lineColor(sectionColor),
                    PropertyFactory.lineWidth(resources.getDimension(R.dimen.map_route_line_width))
                ))
            }
        }
        // Every URL layer uses the parking marker icon, the plain GeoJSON layer included.
        geojsonUrlMap.forEach { (sourceId, data) ->
            val geoJson = data.geojsonData
            val url = data.url
            if (geoJson != null) setSymbols(style, sourceId, geoJson, R.drawable.map_marker_parking)
            else if (url != null) loadGeojson(data, url)
        }
        // Each redraw also tries the zoom, which acts only on inputs that are still flagged.
        zoomToPlaces()
    }

    private fun loadGeojson(data: GejsonMapData, url: String) {
        // add returns false for a URL already in flight, so no second request is started.
        if (!loadingUrls.add(url)) return
        startAnimation()
        CityguideClient.mapInstance.getGeojson(url).observeOnce(Observer { response ->
            loadingUrls.remove(url)
            stopAnimation()
            // On failure the data stays null, so the next redraw requests the URL again.
            if (response is ApiSuccessResponse) {
                data.geojsonData = response.body
                addSourcesIfAllIsReady()
            }
        })
    }

    private fun setSymbols(style: Style, sourceId: String, geoJson: String, @DrawableRes icon: Int) {
        // The source id also names the icon image and the symbol layer, which gives each input its
        // own icon and layer.
        style.getSourceAs<GeoJsonSource>(sourceId)?.setGeoJson(geoJson) ?: run {
            style.addImage(sourceId, getETBitmap(requireContext(), icon))
            style.addSource(GeoJsonSource(sourceId, geoJson))
            // iconAllowOverlap(true) draws markers even where they collide, instead of hiding some
            // of them.
            style.addLayer(SymbolLayer(sourceId, sourceId).withProperties(
                PropertyFactory.iconImage(sourceId),
                PropertyFactory.iconAllowOverlap(true)
            ))
        }
    }

    /** Items with a position as GeoJSON points, with the properties the info window reads. */
    private fun itemsGeoJson(list: List<ItemFull>): String {
        val features = JSONArray()
        list.forEach { item ->
            val latitude = item.latitude ?: return@forEach
            val longitude = item.longitude ?: return@forEach
            // Point coordinates are longitude then latitude, and the property keys are the ones
            // the info window reads.
            features.put(JSONObject()
                .put("type", "Feature")
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(longitude).put(latitude)))
                .put("properties", JSONObject()
                    .put(ET_GUID, item.guid.toString())
                    .put(ET_TITLE, item.title)
                    .put(ET_TEXT, item.text)
                    .put(ET_WORKING_HOURS, item.time)
                    .put(ET_ADDRESS, item.place)
                    .put(ET_PHONE, contacts(item, 1))
                    .put(ET_EMAIL, contacts(item, 2))
                    .put(ET_WEB, contacts(item, 3))))
        }
        return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
    }

    /** The item's contacts of the type (1 phone, 2 email, 3 web) comma separated; null if none. */
    private fun contacts(item: ItemFull, type: Int): String? =
        item.contacts.filter { it.type == type }.mapNotNull { it.value }.joinToString(",").ifEmpty { null }

    /**
     * Fits the camera to the items and the route, and to the vehicles, each the first time they are
     * shown once the map has loaded.
     */
    private fun zoomToPlaces() {
        if (!mapLoaded) return
        // Items and route are fitted together as one group, and vehicles are fitted on their own.
        // Example: items at A and B plus a route through C give bounds around A, B and C.
        val places = mapOf(
            SOURCE_ITEMS to items.mapNotNull { item -> item.latitude?.let { lat -> item.longitude?.let { LatLng(lat, it) } } } + route.value.orEmpty(),
            ITEMS_MHD to mhdItems().mapNotNull { item -> item.latitude?.let { lat -> item.longitude?.let { LatLng(lat, it) } } }
        )
        places.forEach { (key, points) ->
            if (mapViewModel.shouldZoomeMap[key] == true && points.isNotEmpty()) {
                // The flag is cleared before the move, so each group is fitted at most once while
                // it stays flagged.
                mapViewModel.shouldZoomeMap[key] = false
                // A single point has no bounds, so it is centred at zoom 15; two or more points
                // are fitted with padding.
                mapBoxMap?.moveCamera(
                    if (points.size == 1) CameraUpdateFactory.newLatLngZoom(points[0], SINGLE_PLACE_ZOOM)
                    else CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(points).build(), resources.getDimensionPixelSize(R.dimen.map_bounds_padding))
                )
            }
        }
    }

    companion object {
        private const val ARG_RID = "rid"
        private const val ARG_TITLE = "title"
        private const val ARG_GEOJSON_URL = "geoJsonUrl"
        private const val ARG_PARKING_URL = "parkingUrl"
        private const val ARG_MHD_URL = "mhdUrl"
        private const val ARG_HAS_MHD_LAYER = "hasMhdLayer"
        private const val ARG_ITEMS = "items"
        private const val ARG_SECTION_COLOR = "sectionColor"
        private const val ARG_GPX_PATH = "mapBoxFilePath"
        /**
         * This source id has the same string as ARG_ITEMS, but one names a style source and the
         * other a Bundle key.
         */
        private const val SOURCE_ITEMS = "items"
        private const val SOURCE_ROUTE = "route"
        private const val SOURCE_GEOJSON = "geojson"
        private const val SOURCE_PARKING = "parking"
        /**
         * Zoom used when only one point is fitted.
         */
        private const val SINGLE_PLACE_ZOOM = 15.0

        /**
         * The items of the section rid, the GeoJSON layer, the parking places and the vehicles; a
         * live layer (hasMhdLayer) gets a refresh item in the toolbar.
         */
        fun newInstance(
            rid: Long?, title: String, geoJsonUrl: String?, parkingUrl: String? = null,
            mhdUrl: String? = null, hasMhdLayer: Boolean = false
        ) = SectionMapFragment().apply {
            arguments = Bundle().apply {
                // Without a rid, nothing is loaded from the database.
                rid?.let { putLong(ARG_RID, it) }
                putString(ARG_TITLE, title)
                // A null URL is stored as null, which onActivityCreated treats as absent.
                putString(ARG_GEOJSON_URL, geoJsonUrl)
                putString(ARG_PARKING_URL, parkingUrl)
                putString(ARG_MHD_URL, mhdUrl)
                putBoolean(ARG_HAS_MHD_LAYER, hasMhdLayer)
            }
        }

        /** The items, with the route of the GPX file (a url or a local path) when one is given. */
        fun newInstance(items: ArrayList<ItemFull>, sectionTitle: String, sectionColor: Int, mapBoxFilePath: String? = null) =
            SectionMapFragment().apply {
                arguments = Bundle().apply {
                    // The list goes in as a Serializable ArrayList, so the items must be
                    // serializable too.
                    putSerializable(ARG_ITEMS, items)
                    putString(ARG_TITLE, sectionTitle)
                    putInt(ARG_SECTION_COLOR, sectionColor)
                    putString(ARG_GPX_PATH, mapBoxFilePath)
                }
            }
    }
}
