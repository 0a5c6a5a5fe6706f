package cz.jalmevel.cityguide.widget

import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A point of interest row in the detail: the thumbnail [iconUrl] (a feed path, opened as the
 * local file when it exists) or [icon] tinted with [iconTintColor], the title and an arrow. The
 * thumbnail wins when both are set.
 */
class ListItemWidgetPoi : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_listitem_poi

    var titleText: String = ""
    var iconUrl: String? = null
    var icon: Icon? = null
    var iconTintColor: Int? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.titleTextView).text = titleText

            val imageView = findViewById<AppCompatImageView>(R.id.iconImageView)
            val thumbnail = iconUrl?.takeIf { it.isNotBlank() }
            if (thumbnail != null) {
                // Without a local path the feed path itself is loaded; a failed load shows the
                // placeholder.
                Glide.with(imageView)
                    .load(PreparatorUtils.getLocalFilePath(thumbnail) ?: thumbnail)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(imageView)
            } else {
                // Cancels any pending thumbnail load first, so a late thumbnail cannot cover the
                // icon on a recycled row.
                Glide.with(imageView).clear(imageView)
                imageView.setImageDrawable(icon?.let {
                    // iconTintColor overrides the icon's own tint only when set. A null icon
                    // leaves the view empty.
                    Icon(it.iconResName, iconTintColor ?: it.tintColor, it.state).drawable
                })
            }
        }
    }
}
