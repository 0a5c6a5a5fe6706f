package cz.jalmevel.cityguide.widget



import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getETColor

/**
 * Dashboard tile (type 2): a square in the section colour (or the tile's background bitmap piece)
 * with the tinted icon and a white title inside.
 */
class DashboardWidgetV4 : BasicDashboardWidget() {
    override val viewLayoutId: Int = R.layout.widget_dashboard_tile_inner

    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            // Without a bitmap the square takes the section colour, or the primary colour when the
            // section has none or an unreadable one.
            bindTileBackground(findViewById(R.id.tileBackgroundImageView), backgroundBitmap,
                sectionColorOf(section) ?: context.getETColor(R.color.primaryEtColor))
            bindTileContent(this, icon.drawable, section.title, context.getETColor(R.color.white),
                computedWidth, (paddingLeftPx ?: 0) + (paddingRightPx ?: 0), bubbleCount)
        }
    }
}
