package cz.jalmevel.cityguide.model

/**
 * Look of the dashboard: the logo shown in its toolbar and the size and kind of its tiles.
 */
data class Dashboard(
    val toolbarLogo: Int = 1,
    /** Tiles are at least this wide; the column count follows from it. */
    val dashboardTileMinWidthDp: Int = 100,
    val dashboardTileMinHeightDp: Int = 100,
    /** 1 to 4 pick the tile widget (DashboardWidgetV3 to V6). */
    val dashboardTileType: Int = 1
)
