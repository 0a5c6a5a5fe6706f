package cz.jalmevel.cityguide.widget

import android.graphics.drawable.GradientDrawable

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getETColor

/**
 * Dashboard tile (type 3): the tinted icon in a circle of the section colour and the title below
 * it; the background bitmap piece, when there is one, fills the circle instead.
 */
class DashboardWidgetV5 : BasicDashboardWidget() {
    override val viewLayoutId: Int = R.layout.widget_dashboard_tile

    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            val background = findViewById<AppCompatImageView>(R.id.tileBackgroundImageView)
            val bitmap = backgroundBitmap
            if (bitmap != null) {
                // The bitmap piece is cut to a circle so it matches the oval drawn without one.
                background.setImageDrawable(
                    RoundedBitmapDrawableFactory.create(resources, bitmap).apply { isCircular = true })
            } else {
                background.setImageDrawable(GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // A missing or unreadable section colour falls back to the primary colour.
                    setColor(sectionColorOf(section) ?: context.getETColor(R.color.primaryEtColor))
                })
            }
            // The title sits below the circle, so it takes the primary text colour, not white as
            // in the inner tile.
            bindTileContent(this, icon.drawable, section.title, context.getETColor(R.color.widget_text_primary),
                computedWidth, (paddingLeftPx ?: 0) + (paddingRightPx ?: 0), bubbleCount)
        }
    }
}
