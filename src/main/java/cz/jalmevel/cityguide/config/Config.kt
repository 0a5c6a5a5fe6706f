package cz.jalmevel.cityguide.config

import android.content.res.Resources
import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils

/**
 * Base configuration of the city guide. Each build extends it (eu.cybevel.app.Config) and
 * overrides what differs; the running instance is `c`.
 *
 * Values derived from other settings (service urls, weather position) are getters, so they follow
 * the overrides of the build's config.
 */
open class Config {

    /**
     * Density-independent pixels to pixels by the system display metrics, so it can be used in
     * property initialisers before any context exists.
     */
    fun dp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    //region data sources and services

    /** Feed (database.xml) that the import loads. */
    open var preparatorUrl: String = ""
    /** Feeds offered in dev and debug builds. */
    open var importDebugUrls: List<String> = listOf()
    /** Base url of the app's web services; ends with a slash. */
    open var clientBaseUrl: String = ""
    open var bookingDaysUrl: String = ""
    open var bookingTermsUrl: String = ""
    open var bookingSendUrl: String = ""
    /**
     * These three are the base url itself; because they are getters, a build that changes
     * clientBaseUrl changes them too.
     */
    open val ratingUrl: String get() = clientBaseUrl
    open val surveyUrl: String get() = clientBaseUrl
    open val feelingsUrl: String get() = clientBaseUrl
    /**
     * The base url ends with a slash, so a base ending in "api/" gives "api/departs".
     */
    open val departsUrl: String get() = "${clientBaseUrl}departs"
    /**
     * The type lets a build return null here; the base getters never do.
     */
    open val parkingUrl: String? get() = "${clientBaseUrl}parking"
    open val mhdUrl: String? get() = "${clientBaseUrl}mhd_positions"
    /** OpenWeatherMap application id sent with each weather request. */
    open var weatherAppId: String = ""
    /**
     * Refresh period of the city transport departures in milliseconds; 30_000 is 30 seconds.
     */
    open var refreshTimeOfMHDDepartsMS: Long = 30_000L
    /** Size suffix for googleusercontent.com images; zero or less leaves the urls as they are. */
    open var googleContentRezise: Int = 0
    /**
     * Sent with every defect report as its client value.
     */
    open var defectClient: String = ""

    //endregion

    //region links

    open var defaultRootUrl: String = ""
    open val deeplinkUrl: String get() = defaultRootUrl
    /**
     * The type lets a build return null; the base getter always returns defaultRootUrl.
     */
    open val deeplinkFallbackUrl: String? get() = defaultRootUrl
    open var iosPackage: String = "cz.jalmevel.cityguide"
    /** Url of the events section; the noticeboard's "show all" opens it. */
    open var eventsScheme: String = "cityguide://newevents"
    /** Whether links leaving the app ask first. */
    open var useLeaveAppDialog: Boolean = false
    open var firebaseLoginTypes: List<FirebaseAuthUtils.LoginTypes>? =
        listOf(FirebaseAuthUtils.LoginTypes.GOOGLE, FirebaseAuthUtils.LoginTypes.EMAIL_LINK)

    //endregion

    //region features

    open var shareEnabled: Boolean = false
    open var showFavorite: Boolean = true
    open var showBottomTabBar: Boolean = true
    open var useOldMapComponent: Boolean = false
    open var bookingPhoneRequired: Boolean = false
    open var hideFilterImage: Boolean = false
    /**
     * Empty by default, so the settings screen gets no categories.
     */
    open var settingsCategories: SettingsCategories = SettingsCategories(listOf())

    //endregion

    //region location

    /** Fallback map position. */
    open var defaultLocation: DefaultLocation = DefaultLocation(49.8175, 15.4730, false)
    /** Weather is shown for the fallback map position. */
    open val weatherDefaultLatitude: Double? get() = defaultLocation.latitude
    /**
     * Both follow defaultLocation, so a build that moves the map moves the weather with it.
     */
    open val weatherDefaultLongitude: Double? get() = defaultLocation.longitude

    //endregion

    //region look

    open var dashboard: Dashboard = Dashboard()
    /** 1 plain toolbar, 2 big toolbar with the image, 3 big toolbar without an image. */
    open var toolbarType: Int = 1
    /** Height of the big toolbar in px. */
    open var toolbarSize: Int = dp(56)
    /** The big toolbar is shown on the dashboard only. */
    open var bigToolbarOnlyDashboard: Boolean = true
    /** Toolbars keep the app colour instead of the section colour. */
    open var showToolbarDefaultColor: Boolean = false
    /** The detail darkens its colour for the status bar. */
    open var computeStatusBarColorDetail: Boolean = true
    /** Index into iconSetList of the icon set used for "assets://" icons without a set. */
    open var iconSet: Int = 0
    /**
     * Set names by index; with iconSet 0 this picks "00".
     */
    open var iconSetList: List<String?> = listOf("00")
    open var iconBackgroundIconUrl: String? = null
    /** Paddings as one value for all sides or as left, top, right, bottom. */
    open var iconBackgroundInset: List<Int> = listOf(0)
    /**
     * dp() runs while the config is built; 8 dp at a density of 2.0 is (8 * 2 + 0.5).toInt() = 16
     * px.
     */
    open var iconInset: List<Int> = listOf(dp(8))
    open var iconMapInset: List<Int> = listOf(0)
    open var tileBackgroundIconUrl: String? = null
    open var tileBackgroundBitmapRes: Int? = null
    open var tileBackgroundShadowSize: Int = 0
    /** Position of the count bubble on a dashboard tile, as fractions of its size. */
    open var bubbleXPercent: Float = 0.8f
    /**
     * With 0.8 and 0.2 the bubble sits near the top right corner of the tile.
     */
    open var bubbleYPercent: Float = 0.2f

    //endregion
}
