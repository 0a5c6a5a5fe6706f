/*
 * Works out the dashboard grid from the screen: the column count, the tile width and height, and
 * the tile widget, whose style follows the configured tile type. isTablet measures the screen
 * diagonal, and a result of at least 6.5 inches makes numberOfComlumns and tileHeight use the
 * iPad-prefixed preferences instead of the phone ones. The preferences are mutable private fields,
 * and numberOfComlumns can rewrite preferredMinColumns. spacingPx sets both the gaps used by
 * tileWidth and the half-spacing padding put on each widget.
 */
package cz.jalmevel.cityguide.utils

import android.content.res.Resources
import android.graphics.Bitmap
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.cityguide.widget.DashboardWidgetV3
import cz.jalmevel.cityguide.widget.DashboardWidgetV4
import cz.jalmevel.cityguide.widget.DashboardWidgetV5
import cz.jalmevel.cityguide.widget.DashboardWidgetV6
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import kotlin.math.sqrt

class DashboardLayoutUtils(private var spacingPx: Int = Defaults.paddingLeft) {

    /**
     * Half of spacingPx is put on all four sides of each widget. Integer division rounds down, so
     * a spacing of 15 gives 7.
     */
    val padding = spacingPx / 2

    private var preferredTileWidth: Int? = null
    private var preferredTileHeight: Int? = null
    private var preferredMinColumns: Int? = 2
    private var preferredMaxColumns: Int? = 5
    private var preferrediPadTileWidth: Int? = null
    /**
     * 150 dp is converted to pixels once, when the object is built.
     */
    private var preferrediPadTileHeight: Int? = 150.getDp.toInt()
    private var preferrediPadMinColumns: Int? = 4
    /**
     * This copies the initial value 4 when the object is built. Later changes to
     * preferrediPadMinColumns do not carry over.
     */
    private var preferrediPadMaxColumns: Int? = preferrediPadMinColumns

    private var preferredTileMargin: Int? = null
    private var preferredTileSpacing: Int? = null

    private var preferrediPadTileMargin: Int? = null
    private var preferrediPadTileSpacing: Int? = null

    private val defaultMinColumns = 2
    // V Dps
    private val minimalTileWidth = c.dashboard.dashboardTileMinWidthDp
    private val defaultTileHeight = c.dashboard.dashboardTileMinHeightDp

    /**
     * Screen width minus columns + 1 gaps, divided by the column count. For example, 1080 px wide,
     * 16 px spacing and 3 columns gives (1080 - 64) / 3 = 338.67 px.
     */
    fun tileWidth(columns: Int): Float {
        return (Resources.getSystem().displayMetrics.widthPixels - (columns + 1) * spacingPx).toFloat().div(columns)
    }

    fun isTablet(): Boolean {
        val pDisplay = Resources.getSystem().displayMetrics
        val pMinInch = 6.5
        val wi = pDisplay.widthPixels / pDisplay.xdpi
        val hi = pDisplay.heightPixels / pDisplay.ydpi
        val x = wi * wi
        val y = hi * hi
        // Pixels divided by dpi on each axis gives inches, and Pythagoras gives the diagonal. For
        // example, 1080/400 = 2.7 and 2340/400 = 5.85 give sqrt(7.29 + 34.22) ≈ 6.44, which is not
        // a tablet.
        val pInches = sqrt((x + y).toDouble())
        return pInches >= pMinInch
    }


    /**
     * Whenever a min preference is non-null, the first block returns the answer. The max-based
     * block and defaultMinColumns are reached only when the min preference is null.
     */
    fun numberOfComlumns(): Int {
        lets(preferredMaxColumns, preferredMinColumns) { pmax, pmin ->
            if (pmax < pmin) {
                // Only the phone preferences are brought back in order here. The iPad min and max
                // are not compared.
                preferredMinColumns = pmax
            }
        }

        val isTablet = isTablet()

        System.out.print("\n\n\n\n\n\n\n--------------------")


        (this.preferrediPadMinColumns.takeIf { isTablet } ?: preferredMinColumns)?.let { pmin ->
                var result = pmin
                (preferrediPadTileWidth.takeIf { isTablet } ?: preferredTileWidth)?.let { ptw ->
                    result = pmin + Math.floor(spacingPx.toFloat().div(ptw).toDouble()).toInt()
                    (preferrediPadMaxColumns.takeIf { isTablet } ?: preferredMaxColumns)?.let {
                        // When a max preference exists, this replaces the width-based count with
                        // the smaller of min and max. The loop below can still raise it.
                        result = Math.min(pmin, it)
                    }
                }
                (preferrediPadMaxColumns.takeIf { isTablet } ?: preferredMaxColumns)?.let { pmax ->
                    for (n in pmin..pmax) {
                        val tw = tileWidth(n)
                        // Picks the largest column count in range whose tile is still wider than
                        // minimalTileWidth (dp, in pixels here); if none qualifies, the earlier result stays.
                        if (tw > minimalTileWidth.getDp) result = n
                    }

                }
                return result
            }


        (this.preferrediPadMaxColumns.takeIf { isTablet } ?: preferredMaxColumns)?.let { pmax ->
                var result = pmax
                (preferrediPadTileWidth.takeIf { isTablet } ?: preferredTileWidth)?.let { ptw ->
                    val possibleMax = Math.floor(spacingPx.toFloat().div(ptw).toDouble()).toInt()
                    // A negative quotient lowers the count below pmax by that amount. For example,
                    // pmax 5 and -2 give 3.
                    if (possibleMax < 0) {
                        System.out.print("    CHYBA: maximální počet sloupců s preferovanou šířkou dlaždice převyšuje šířku obrazovky. Preferuji šířku dlaždice a snižuji počet sloupců.")
                        result = pmax + possibleMax
                    }
                }

                return result
            }
        // This is reached only when neither a min nor a max preference is set.
        return defaultMinColumns
    }

    /**
     * A preferred height, tablet or phone, wins first. Otherwise the given width is used, which
     * makes the tile square. If both are missing, the default dp height is converted to pixels.
     */
    fun tileHeight(tileWidthPx: Int?): Int {
        (this.preferrediPadTileHeight.takeIf { isTablet() } ?: preferredTileHeight)?.let { return it }
        tileWidthPx?.let { return it }
        return defaultTileHeight.getDp
    }

    /**
     * Builds a widget for the configured tile type and fills in its icon, equal padding, section,
     * badge count, sizing and background. A tap navigates to the section only if a navigator was
     * passed.
     */
    fun getWidget(section: SectionBrief, navigator: NavigationController?, columns: Int, computedWidth: Float, bubbleCount: Int? = null, backgroundBitmap: Bitmap? = null): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return getWidgetByType().apply {
            // The icon is tinted with tileImageColor for every tile type except 1, which gets no
            // tint.
            this.icon = Icon(section.iconUrl, if (c.dashboard.dashboardTileType != 1) appContext.getETColor(R.color.tileImageColor) else null)
            this.paddingLeftPx = padding
            this.paddingRightPx = padding
            this.paddingTopPx  = padding
            this.paddingBottomPx  = padding
            this.section = section
            this.bubbleCount = bubbleCount
            this.computedWidth = computedWidth
            this.columns = columns
            this.backgroundBitmap = backgroundBitmap
            this.setOnClickListener { navigator?.navigate(section) }
        }
    }

    /**
     * Types 1 to 4 map to widgets V3 to V6. Any other value falls back to V3, the same as type 1.
     */
    fun getWidgetByType(): BasicDashboardWidget {
        return when(c.dashboard.dashboardTileType) {
            1 -> DashboardWidgetV3()
            2 -> DashboardWidgetV4()
            3 -> DashboardWidgetV5()
            4 -> DashboardWidgetV6()
            else -> DashboardWidgetV3()
        }
    }

}
