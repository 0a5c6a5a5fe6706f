/*
 * Configures one city-guide app by overriding the base Config with its own flags, endpoints, map
 * start point, toolbar and icon sizing, and settings categories. All service endpoints are built
 * from two base URLs, so changing a base moves every endpoint that is derived from it.
 */
package eu.cybevel.app

import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation

class Config : cz.jalmevel.cityguide.config.Config() {
    override var shareEnabled = false
    override var showBottomTabBar = false
    override var useOldMapComponent = false
    val dataBaseUrl = "https://preparator.vendor.example/data/city"
    val servicesBaseUrl = "https://preparator.vendor.example/services/city"
    /**
     * The default import source is the database under the test segment of dataBaseUrl.
     */
    override var preparatorUrl: String = "$dataBaseUrl/test/output/current/cs/database.xml"
    override var iconSet: Int = 2
    override var iconSetList: List<String?> = listOf<String?>("thoseo", "00", "2", "1")
    override var clientBaseUrl = "$servicesBaseUrl/"
    override var bookingDaysUrl = "$servicesBaseUrl/available_days"
    override var bookingTermsUrl = "$servicesBaseUrl/available_terms"
    override var bookingSendUrl = "$servicesBaseUrl/reserve"
    override var importDebugUrls =
        listOf("$dataBaseUrl/output/current/cs/database.xml",
            "$dataBaseUrl/test/output/current/cs/database.xml")
    override var defaultRootUrl: String = "https://city.example"
    override var defaultLocation = DefaultLocation(48.761718, 16.8789161, false)
    override var dashboard = Dashboard(toolbarLogo = 2)
    override var toolbarType: Int = 2
    override var toolbarSize: Int = dp(140)
    override var showToolbarDefaultColor: Boolean = true
    override var defectClient = "cybevel"
    override var hideFilterImage = true
    override var iconBackgroundIconUrl: String? = "assets://oval_square?tint=C2DAED"
    /**
     * These insets go through dp, while iconMapInset below holds raw values of 4.
     */
    override var iconBackgroundInset = listOf<Int>(dp(2))
    override var iconInset = listOf<Int>(dp(12))
    override var iconMapInset = listOf<Int>(4, 4, 4, 4)
    override var settingsCategories = SettingsCategories(
        listOf(
            "notifikace" to mapOf("aktuality" to "Aktuality"),
            "aplikace" to null,
            "debug" to null,
            "verze" to null
        )
    )
}
