package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide

import cz.jalmevel.et_kutils.R

/**
 * An image row: [drawableRes] when set, otherwise [url] (a web address or a file path) loaded by
 * Glide.
 */
class ImageWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId = R.layout.widget_base_image

    var drawableRes: Int? = null
    var url: String? = null
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
    var heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun bind(holder: DynamicViewHolder) {
        val imageView = holder.itemView.findViewById<AppCompatImageView>(R.id.widgetBaseImage)
        imageView.scaleType = scaleType
        // The height is set on every bind, as a recycled view keeps the height of the row it
        // showed before.
        imageView.layoutParams = imageView.layoutParams.apply { height = heightPx }

        val res = drawableRes
        if (res != null) {
            // Any pending load for this view is cleared first, so it cannot replace the resource
            // later.
            Glide.with(imageView.context).clear(imageView)
            imageView.setImageResource(res)
        } else {
            // A recycled row must not keep the earlier image while this one loads.
            imageView.setImageDrawable(null)
            // A null or failing url ends on the placeholder, as the error drawable is the
            // placeholder too.
            Glide.with(imageView.context)
                .load(url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(imageView)
        }
    }
}
