package cz.jalmevel.cityguide.widget

import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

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
            bindTileBackground(findViewById(R.id.tileBackgroundImageView), backgroundBitmap,
                sectionColorOf(section) ?: context.getETColor(R.color.primaryEtColor))
            findViewById<AppCompatImageView>(R.id.iconAppCompactImageView).setImageDrawable(icon.drawable)
            findViewById<TextView>(R.id.textView).also {
                it.text = section.title
                it.setTextColor(context.getETColor(R.color.white))
                bindTileTextSize(it, computedWidth, (paddingLeftPx ?: 0) + (paddingRightPx ?: 0))
            }
            bindBubble(findViewById(R.id.textBubble), bubbleCount)
        }
    }
}
