/*
 * Shows a section's map with GeoJSON layers, a clickable info marker and toolbar filter dialogs.
 * The section comes from the arguments; its URL query gives the base style and the layer URLs, and
 * its controls decide which filter, style and date-filter observers and menu items are set up.
 * When the map is ready, initMapbox sets the style and adds listeners; each style load rebuilds
 * the marker image and symbol manager and re-adds the layers through addSourcesIfAllIsReady. A map
 * click collects features that have an etguid property, shows them in a MapBoxMapInfoFragment and
 * places one marker there. lastInfoLatLng links these paths and is kept through arguments and
 * saved state, so a recreated fragment returns to the last clicked point.
 */
package cz.jalmevel.cityguide.fragment

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.mapbox.android.core.connectivity.ConnectivityReceiver
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.Property.ICON_ROTATION_ALIGNMENT_VIEWPORT
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import cz.jalmevel.cityguide.FilterPrefs
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.cityguide.viewModel.ignoreHiddenAndPassed
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETBitmap
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.visible
import org.json.JSONObject

/**
 * Open so that subclasses can replace onLatLngClick, addSourcesIfAllIsReady and removeInfoMarker.
 * Create it with newInstance so the section argument that onActivityCreated reads is present.
 */
open class AdvancedMapFragment : MapBoxMapFragment(){
    /**
     * Keys of the GeoJSON feature properties that onLatLngClick reads; a feature counts only when
     * it has ET_GUID.
     */
    val ET_GUID = "etguid"
    val ET_TITLE = "ettitle"
    val ET_TEXT = "ettext"
    val ET_WORKING_HOURS = "working_hours"
    val ET_ADDRESS = "address"
    val ET_PHONE = "phone"
    val ET_EMAIL = "email"
    val ET_WEB = "web"
    /**
     * Image name that is registered again on every style load and used by the info marker symbol.
     */
    val MARKER_ICON = "markerIcon"
    /**
     * Key for the clicked point, used both in the arguments and in the saved state bundle.
     */
    val INFO_MARKER_LAT_LNG = "infoMarkerLatLng"
    /**
     * Query parameter of each layer URL that gives its source id; the same id is also the layer id
     * and, for point data, the image id.
     */
    val SOURCE_ID = "source-id"
    /**
     * Query parameter of the section URL that holds the base style URI.
     */
    val STYLE_URL = "styleUrl"
    var filterMenuItem: MenuItem? = null
    var dateFilterMenuItem: MenuItem? = null
    var symbolManager: SymbolManager? = null
    var infoMarker: Symbol? = null
    /**
     * Set by addInfoMarker and restored from arguments or saved state; after a map load it moves
     * the camera back to this point and re-opens the info window.
     */
    var lastInfoLatLng: LatLng? = null

    /**
     * Keyed by source id and filled in onActivityCreated. Each entry's geojsonData caches the
     * downloaded text, so a later style load reuses it and does not fetch again.
     */
    val geojsonUrlMap = HashMap<String, GejsonMapData>()

    inner class GejsonMapData {
        var url: String? = null
        var geojsonData: String? = null
    }

    /**
     * Stays empty when the section URL has no styleUrl parameter.
     */
    var styleUrl = ""

    var section: SectionBrief = SectionBrief()

    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(sectionTitle, true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    /**
     * Does nothing until both a context and mapBoxMap exist. The listeners added here fire on
     * every later map or style load, so setup that depends on the style is redone inside them.
     */
    override fun initMapbox(first: Boolean) {
        if (context != null && mapBoxMap != null) {
            showLoading()

            // These settings apply only to a manager left from an earlier load; while
            // symbolManager is null the safe calls skip them.
            symbolManager?.iconAllowOverlap = true
            symbolManager?.iconTranslate = arrayOf(-4f, 5f)
            symbolManager?.iconRotationAlignment = ICON_ROTATION_ALIGNMENT_VIEWPORT
            mapBoxMap?.uiSettings?.isRotateGesturesEnabled = false
            mapBoxMap?.uiSettings?.isTiltGesturesEnabled = false
            mapBoxMap?.uiSettings?.isAttributionEnabled = true

            // A section with a style-change control leaves the style to the styleFilterPrefs
            // observer below. Otherwise styleUrl is loaded, and the loading indicator is hidden
            // once it arrives.
            val styleChange = section.controls.any { it.type == ControlType.MAPBOX_STYLE_CHANGE.value }
            if (!styleChange) {
                mapBoxMap?.setStyle(
                    Style.Builder().fromUri(styleUrl),
                    Style.OnStyleLoaded { hideLoading() })
            }

            // A restored point goes through the same click handling, which shows the info window
            // only if features are rendered at it.
            lastInfoLatLng?.let { onLatLngClick(it) }

            viewModel.styleFilterPrefs.observe(this, Observer<FilterPrefs> { prefs ->
                val styleSelectedOptions = prefs.getAllFiltersByType(OptionType.MAPBOX_STYLE_URL.value)
                // With no style options defined, the base styleUrl is used and is reloaded only
                // when the current style URI differs from it.
                if (styleSelectedOptions.isEmpty()) {
                    val newStyle = mapBoxMap?.style?.uri.toString()
                    if (newStyle == styleUrl) {
                        hideLoading()
                    } else {
                        mapBoxMap?.setStyle(Style.Builder().fromUri(styleUrl),
                            object : Style.OnStyleLoaded {
                                override fun onStyleLoaded(style: Style) {
                                    hideLoading()
                                }
                            })
                    }
                } else {
                    // When options exist but none is selected, the last one is selected and stored
                    // through addAndClone, so a style option is always in effect.
                    var options = prefs.getSelectedByType(OptionType.MAPBOX_STYLE_URL.value)
                    if (options.isEmpty()) {
                        val lastSelected = styleSelectedOptions.last()
                        prefs.addAndClone(lastSelected)
                        options = listOf(lastSelected)
                    }
                    // Each option is a URI whose styleUrl query parameter names the style, and
                    // options without one are skipped. With several selected options they are
                    // applied in turn, so the last one that differs is requested last.
                    options.forEach { optionString ->
                        val optionUri = Uri.parse(optionString)
                        val activeStyle = optionUri.getQueryParameter("styleUrl") ?: ""
                        if (activeStyle.isNotEmpty()) {
                            val newStyle = mapBoxMap?.style?.uri.toString()
                            if (newStyle == activeStyle) {
                                hideLoading()
                            } else {
                                mapBoxMap?.setStyle(Style.Builder().fromUri(activeStyle), object : Style.OnStyleLoaded {
                                    override fun onStyleLoaded(style: Style) { hideLoading() }
                                })
                            }
                        }
                    }
                }
            })

            // After the map loads, the camera either returns to the last info point or goes to the
            // center and zoom written in the style JSON.
            requireView()
                .findViewById<MapView>(R.id.mapBoxMapView)
                ?.addOnDidFinishLoadingMapListener(object : MapView.OnDidFinishLoadingMapListener {
                    override fun onDidFinishLoadingMap() {
                        if(lastInfoLatLng != null){
                            // The zoom saved in onPause is used so the view comes back as it was;
                            // it is then cleared, so later loads use the current zoom.
                            val zoom = lastZoom ?: mapBoxMap?.cameraPosition?.zoom
                            animateCameraToPosition(lastInfoLatLng!!, zoom)
                            lastZoom = null
                            // animationRunning is cleared 600 ms later. Until then onCameraMove
                            // keeps the marker and onLatLngClick ignores clicks.
                            Handler().postDelayed( {
                                animationRunning = false
                            }, 600)
                        }else{
                            val json = mapBoxMap?.style?.json
                            if(json != null){
                                val jsonObj = JSONObject(json)
                                val center = jsonObj.getJSONArray("center")
                                val zoom = jsonObj.getDouble("zoom")
                                // Style JSON stores center as [longitude, latitude], so index 1 is
                                // the latitude. A style without center or zoom makes org.json
                                // throw here.
                                val initPosition = LatLng(center.getDouble(1), center.getDouble(0))
                                setCameraPosition(initPosition, zoom.toDouble())
                            }
                        }
                    }
                })

            requireView()
                .findViewById<MapView>(R.id.mapBoxMapView)
                ?.addOnDidFinishLoadingStyleListener(object : MapView.OnDidFinishLoadingStyleListener {
                    override fun onDidFinishLoadingStyle() {
                        // A new SymbolManager is built on the first load or when isMapBoxMapSame()
                        // is false, because a manager is bound to the view, map and style passed
                        // to it.
                        if (symbolManager == null || !isMapBoxMapSame()) {
                            symbolManager = SymbolManager(requireView().findViewById(R.id.mapBoxMapView), mapBoxMap!!, mapBoxMap?.style!!)
                        }
                        // A newly set style has none of the earlier images, so the marker icon is
                        // added after every style load.
                        mapBoxMap?.style!!.addImage(MARKER_ICON, getETBitmap(requireContext(), R.drawable.aim))
                        // The observers of an earlier style load are replaced, not added to.
                        viewModel.dateFilterPrefs.removeObservers(this@AdvancedMapFragment)
                        viewModel.filterPrefs.removeObservers(this@AdvancedMapFragment)
                        viewModel.dateFilterPrefs.observe(this@AdvancedMapFragment, Observer<FilterPrefs> { prefs ->
                            if (prefs.getAllFiltersByType(10).isNotEmpty()) {
                                val selected = prefs.getSelectedByType(10)
                                selected.forEach { sOption ->
                                    val s = sOption.split("[")
                                    // Each selected option must have the form
                                    // start,end[name,name]; a value without a comma before "[" or
                                    // without "[" makes the index 1 lookups throw.
                                    val layerDate = s[0].split(",")
                                    val startDay = layerDate[0]
                                    val endDay = layerDate[1]
                                    val layerNames = s[1].replace("]", "").split(",")
                                }
                            }
                        })
                        viewModel.filterPrefs.observe(this@AdvancedMapFragment, Observer<FilterPrefs> { })
                        // Runs after the manager and the marker image exist, so the layers go onto
                        // the style that has just loaded.
                        addSourcesIfAllIsReady()
                    }
                })

            mapBoxMap?.addOnCameraMoveListener(object: MapboxMap.OnCameraMoveListener{
                override fun onCameraMove() {
                    // Only camera moves made while no animation is marked running remove the info
                    // marker.
                    if(!animationRunning){
                        removeInfoMarker()
                    }
                }
            })

            mapBoxMap?.addOnMapClickListener { latlng ->
                onLatLngClick(latlng)

                // Returning true marks the click as handled by this listener.
                return@addOnMapClickListener true
            }
        }
    }

    /**
     * Puts the GeoJSON layers of the url into the style, each as a source and a layer with its
     * source-id; one not loaded yet is loaded first and put in when it comes.
     */
    open fun addSourcesIfAllIsReady() {
        // Entries without a url are skipped. Cached text is added at once. Otherwise one request
        // is observed a single time, and a successful body is cached and added. A failed response
        // leaves the entry uncached, so the next style load tries again.
        geojsonUrlMap.forEach { (sourceId, data) ->
            val url = data.url ?: return@forEach
            data.geojsonData?.let { addGeojsonLayer(sourceId, it) } ?: CityguideClient.mapInstance.getGeojson(url).observeOnce(Observer { response ->
                if (response is ApiSuccessResponse) response.body.let { data.geojsonData = it; addGeojsonLayer(sourceId, it) }
            })
        }
    }

    /** Lines are drawn in the section colour, other places as markers. */
    private fun addGeojsonLayer(sourceId: String, geoJson: String) {
        // Returns when there is no style, and skips a source id already present, so repeated calls
        // after the same style load add nothing twice.
        val style = mapBoxMap?.style ?: return
        if (style.getSource(sourceId) != null) return
        style.addSource(GeoJsonSource(sourceId, geoJson))
        // A plain text search picks the layer type: any LineString in the text makes the whole
        // source a line layer. For example, a collection with one route and three points draws
        // only the route, since a LineLayer renders only line geometry.
        if (geoJson.contains("LineString")) {
            style.addLayer(LineLayer(sourceId, sourceId).withProperties(
                PropertyFactory.lineColor(sectionColor),
                PropertyFactory.lineWidth(resources.getDimension(R.dimen.map_route_line_width))))
        } else {
            // The image is registered under the source id, so each point source gets its own copy
            // of the marker bitmap.
            style.addImage(sourceId, getETBitmap(requireContext(), R.drawable.map_marker_item))
            style.addLayer(SymbolLayer(sourceId, sourceId).withProperties(PropertyFactory.iconImage(sourceId)))
        }
    }

    /**
     * Takes comma-separated layer ids, which for layers from addGeojsonLayer equal the source ids.
     * Ids are not trimmed, so "a, b" looks up " b". Ids missing from the current style are
     * ignored.
     */
    fun showLayers(layers: String, show: Boolean) {
        val ids = layers.split(",")
        for (id in ids) {
            mapBoxMap?.style?.getLayer(id)?.let { layer ->
                if (!show) layer.setProperties(PropertyFactory.visibility(Property.NONE))
                else
                    layer.setProperties(PropertyFactory.visibility(Property.VISIBLE))
            }
        }
    }

    open fun onLatLngClick(latlng: LatLng) {
        System.out.println(animationRunning)
        // Clicks are ignored while a camera animation is marked running.
        if(animationRunning) return

        val point = mapBoxMap?.projection?.toScreenLocation(latlng)
        point?.let {
            val features = mapBoxMap?.queryRenderedFeatures(it)
            // A sorted map keeps one item per guid, in guid order, so a feature returned by
            // several layers or tiles is listed once.
            val resultMap = sortedMapOf<String, MapBoxMapInfoFragment.MapBoxMapItem>()
            features?.forEach { feature ->
                val properties = feature.properties()?.asJsonObject
                properties?.let { props ->
                    if (props.has(ET_GUID)) {
                        // etGuid is only the map key and falls back to an empty string; guid is
                        // passed to the item unchanged, even when null.
                        val etGuid = props[ET_GUID]?.asString ?: ""
                        val guid = props[ET_GUID]?.asString
                        val title = props[ET_TITLE]?.asString
                        val text = props[ET_TEXT]?.asString
                        val workingHours = props[ET_WORKING_HOURS]?.asString
                        val address = props[ET_ADDRESS]?.asString
                        val phone = props[ET_PHONE]?.asString
                        val email = props[ET_EMAIL]?.asString
                        val web = props[ET_WEB]?.asString
                        resultMap[etGuid] = MapBoxMapInfoFragment.MapBoxMapItem(guid, title, text, workingHours, address, phone, email, web)
                    }
                }
            }
            // An empty result leaves any existing marker and info window as they are.
            if (!resultMap.isEmpty()) {
                // More than one found item asks for the big info window.
                addInfoMarker(latlng, resultMap.size > 1)
                // replace keeps a single info fragment in the frame.
                childFragmentManager
                    .beginTransaction()
                    .replace(R.id.infoWindowFrameLayout, MapBoxMapInfoFragment.newInstance(ArrayList(resultMap.values)))
                    .commit()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a connection the fragment leaves the back stack and shows an error dialog,
        // returning without calling super.onViewCreated.
        if (!ConnectivityReceiver.isConnected(context)) {
            parentFragmentManager.popBackStack()
            context?.showOkDialog("Chyba internetového připojení", "Prosím zkontrolujte připojeni k internetu a akci opakujte.")
            return
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * section, styleUrl, geojsonUrlMap and sectionTitle are filled before super.onActivityCreated
     * runs. A point from saved state overrides one from the arguments.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        if (arguments?.containsKey(INFO_MARKER_LAT_LNG) == true) {
            lastInfoLatLng = arguments?.getParcelable(INFO_MARKER_LAT_LNG)
        }
        // a point saved with the state reopens it after recreation
        savedInstanceState?.getParcelable<LatLng>(INFO_MARKER_LAT_LNG)?.let { lastInfoLatLng = it }
        (arguments?.getSerializable("BUNDLE_KEY_SECTION") as? SectionBrief)?.let { _section ->
            section = _section
            // The section URL has the form ...?styleUrl=S&array=[u1,u2]; splitting on commas gives
            // u1 and u2, and each becomes an entry under its source-id. A layer URL whose own text
            // has a comma is split apart.
            section.url?.let {
                val uri = Uri.parse(it)
                styleUrl = uri.getQueryParameter(STYLE_URL) ?: ""

                uri
                    .getQueryParameter("array")
                    ?.replace("[", "")
                    ?.replace("]", "")
                    ?.split(",")
                    ?.forEach { layerUrl ->
                        val sourceId = Uri.parse(layerUrl).getQueryParameter(SOURCE_ID)
                        // A layer URL without a source-id is dropped.
                        sourceId?.let {
                            val item = GejsonMapData()
                            item.url = layerUrl
                            // A repeated source id replaces the earlier entry.
                            geojsonUrlMap[sourceId] = item
                        }
                    }
            }
            sectionTitle = section.title ?: ""
        }
        super.onActivityCreated(savedInstanceState)

        // The badge observers below use viewLifecycleOwner, so they stop when the view is
        // destroyed.
        val viewModel: CityguideViewModel by viewModels()
        val guid = section.guid
        viewModel.sectionGuid.postValue(guid)
        val hasFilterControl = section.controls.any { it.type == ControlType.MAPBOX_LAYER_FILTER.value }
        val hasStyleControl = section.controls.any { it.type == ControlType.MAPBOX_STYLE_CHANGE.value }
        val hasDateFilterControl = section.controls.any { it.type == ControlType.MAPBOX_FEATURE_FILTER.value }
        val filtersToFetch = mutableSetOf<ControlType>()

        if (hasFilterControl) {
            viewModel.filterPrefs.observe(viewLifecycleOwner, Observer<FilterPrefs> { prefs ->
                val selectedOptionsCount = prefs.getNewOptionsPredicates().size
                filterMenuItem
                    ?.actionView
                    ?.findViewById<TextView>(R.id.badgeTextView)
                    ?.let {
                        it.text = selectedOptionsCount.toString()
                        it.visible(selectedOptionsCount > 0)
                    }
            })
            // Each sectionsEager emission only triggers this. The options come from the section's
            // first layer-filter control, sorted by order (an empty list when there is no such
            // control), and are published together with prefs loaded for this guid.
            viewModel.sectionsEager
                .ignoreHiddenAndPassed()
                .observe(viewLifecycleOwner, Observer<List<SectionFull>> {
                    (section.controls.firstOrNull{ it.type == ControlType.MAPBOX_LAYER_FILTER.value }
                        ?.options
                        ?.sortedBy { it.order }
                        ?: emptyList())
                        .let {
                            viewModel.filterOptions.postValue(it)
                            viewModel.filterPrefs.postValue(FilterPrefs.loadFromSharedPrefs(guid, it, true))
                        }

                })
            filtersToFetch.add(ControlType.FILTER)

        }
        if (hasStyleControl || hasDateFilterControl) {
            // Style and date controls both feed the badge on dateFilterMenuItem from styleFilterPrefs.
            viewModel.styleFilterPrefs.observe(viewLifecycleOwner, Observer<FilterPrefs> { prefs ->
                val selectedOptionsCount = prefs.getNewOptionsPredicates().size
                dateFilterMenuItem?.actionView
                    ?.findViewById<TextView>(R.id.badgeTextView)
                    ?.let {
                        it.text = selectedOptionsCount.toString()
                        it.visible(selectedOptionsCount > 0)
                    }
            })
            // The style control follows the same steps, with its own options and prefs.
            if (hasStyleControl) {
                viewModel.sectionsEager
                    .ignoreHiddenAndPassed()
                    .observe(viewLifecycleOwner, Observer<List<SectionFull>> {
                        (section.controls.firstOrNull{ it.type == ControlType.MAPBOX_STYLE_CHANGE.value }
                            ?.options
                            ?.sortedBy { it.order }
                            ?: emptyList())
                            .let { filterOptions ->
                                viewModel.styleFilterOptions.postValue(filterOptions)
                                viewModel.styleFilterPrefs.postValue(FilterPrefs.loadFromSharedPrefs(guid, filterOptions))
                            }

                    })
            }
            // The date control follows the same steps, filling dateFilterOptions and
            // dateFilterPrefs.
            if (hasDateFilterControl) {
                viewModel.sectionsEager
                    .ignoreHiddenAndPassed()
                    .observe(viewLifecycleOwner, Observer<List<SectionFull>> {
                        (section.controls.firstOrNull{ it.type == ControlType.MAPBOX_FEATURE_FILTER.value }
                            ?.options
                            ?.sortedBy { it.order }
                            ?: emptyList())
                            .let { filterOptions ->
                                viewModel.dateFilterOptions.postValue(filterOptions)
                                viewModel.dateFilterPrefs.postValue(FilterPrefs.loadFromSharedPrefs(guid, filterOptions))
                            }

                    })
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the info point so that onActivityCreated can restore it over the argument value.
        lastInfoLatLng?.let { outState.putParcelable(INFO_MARKER_LAT_LNG, it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Keeps a single marker by deleting every symbol first. lastInfoLatLng is null while
     * showBottomInfoWindow runs and is set afterwards. The camera then animates to the point at
     * the current zoom.
     */
    fun addInfoMarker(latLng: LatLng, showBigInfo: Boolean = true) {
        symbolManager?.deleteAll()
        lastInfoLatLng = null
        showBottomInfoWindow(true, showBigInfo)
        lastInfoLatLng = latLng
        infoMarker = symbolManager?.create(SymbolOptions()
            .withIconAnchor(Property.ICON_ANCHOR_CENTER)
            .withIconImage(MARKER_ICON)
            .withLatLng(latLng)
        )
        val zoom = mapBoxMap?.cameraPosition?.zoom
        animateCameraToPosition(latLng, zoom)
    }

    override fun onPause() {
        super.onPause()
        // The saved zoom is used once by the next map load to restore the view around
        // lastInfoLatLng.
        lastZoom = mapBoxMap?.cameraPosition?.zoom
    }

    /**
     * Deletes every symbol of the manager, not only the info marker, and hides the bottom window.
     */
    open fun removeInfoMarker() {
        symbolManager?.deleteAll()
        showBottomInfoWindow(false)
    }

    private fun showFilterDialog() {
        // The marker is removed first. A dialog already shown under this tag stops a second one
        // from opening.
        removeInfoMarker()
        val ft: FragmentTransaction = childFragmentManager.beginTransaction()
        if (childFragmentManager.findFragmentByTag("dialog_filter_mapboxmap") != null) {
            return
        }
        val filterDialog = MapboxMapFilterDialogFragment.newInstance(sectionColor, section.guid)
        filterDialog.show(ft, "dialog_filter_mapboxmap")
        // The dialog window exists once the transaction has run.
        childFragmentManager.executePendingTransactions()
        val params = WindowManager.LayoutParams()
        filterDialog.dialog?.window?.let {
            params.copyFrom(it.attributes)
            // The dialog is 60% of the screen width, for example 1080 px gives 648 px.
            params.width = (resources.displayMetrics.widthPixels * 0.60).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        filterDialog.dialog?.window?.attributes = params
    }

    /**
     * Follows the same steps as showFilterDialog; this dialog serves both style-change and
     * feature-filter controls.
     */
    private fun showDateFilterDialog() {
        removeInfoMarker()
        val ft: FragmentTransaction = childFragmentManager.beginTransaction()
        if (childFragmentManager.findFragmentByTag("dialog_date_filter_mapboxmap") != null) {
            return
        }
        val dateFilterDialog = MapboxMapDateFilterDialog.newInstance(sectionColor, section.guid)
        dateFilterDialog.show(ft, "dialog_date_filter_mapboxmap")
        childFragmentManager.executePendingTransactions()
        val params = WindowManager.LayoutParams()
        dateFilterDialog.dialog?.window?.let {
            params.copyFrom(it.attributes)
            params.width = (resources.displayMetrics.widthPixels * 0.60).toInt()
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        dateFilterDialog.dialog?.window?.attributes = params
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu items are built from the section's controls each time the menu is created.
        handleControlsToolbar(section.controls)
    }

    /**
     * Creates at most one date item, for the first style-change or feature-filter control, and one
     * filter item, for the first layer-filter control. The items are kept in fields so the badge
     * observers can update them.
     */
    fun handleControlsToolbar(controls: List<Control>){
        controls.firstOrNull{ it.type == ControlType.MAPBOX_STYLE_CHANGE.value || it.type == ControlType.MAPBOX_FEATURE_FILTER.value }?.let {
            dateFilterMenuItem = createBadgedMenuItem(
                "Date Filter",
                Icon("assets://calendar_filter", getETColor(appContext, R.color.toolbarMenuItemTint)).drawable
            ) { showDateFilterDialog()}
        }

        controls.firstOrNull { it.type == ControlType.MAPBOX_LAYER_FILTER.value }?.let {
            filterMenuItem = createBadgedMenuItem(
                "Filter",
                Icon("assets://filter", getETColor(appContext, R.color.toolbarMenuItemTint)).drawable
            ) { showFilterDialog() }
        }
    }

    override fun onDestroyView() {
        // Empties the info window frame before the base view teardown.
        requireView().findViewById<FrameLayout>(R.id.infoWindowFrameLayout).removeAllViews()
        super.onDestroyView()
    }

    companion object {
        fun newInstance(section: SectionBrief): AdvancedMapFragment {
            val mapFragment = AdvancedMapFragment()
            val bundle = Bundle()
            // The section is stored under the key that onActivityCreated reads; no info point is
            // set here, so a new fragment opens without a marker.
            bundle.putSerializable("BUNDLE_KEY_SECTION", section)
            mapFragment.arguments = bundle
            return mapFragment
        }
    }
}
