/*
 * Shows the items as a horizontal RecyclerView inside one list row. bind sizes the recycler to
 * heightPx, works out a slide width and installs a fresh adapter. The adapter lays out each slide
 * at that size and picks its image source. The styling fields are read at bind time, so changes
 * show on the next bind. Images load through Glide, trying the local file first, then the URL,
 * then the drawable.
 */
package cz.jalmevel.cityguide.widget

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A horizontal strip of image slides (a gallery row or promoted items), each a rounded card with
 * an optional title and text over the image.
 */
class SlideWidget(val items: ArrayList<SliderItem>) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_slide

    /**
     * The default of 160 dp converted to pixels. It is also the slide width when pageWidthPercent
     * is null.
     */
    var heightPx: Int = getDp(160)
    var cornerRadiusPx: Float = 0f
    /**
     * The right margin placed after each slide except the last, in pixels.
     */
    var spaceBetwenImagesPx: Int = 0
    /**
     * Slide width as a share of the screen width less the row paddings; null gives square slides
     * of [heightPx].
     */
    var pageWidthPercent: Float? = null
    /**
     * Applied to the text block laid over each slide.
     */
    var textGravity: Int = Gravity.CENTER

    /**
     * One slide: its image is the local file [path] when it exists, else the [url], else
     * [drawableRes].
     */
    class SliderItem(
        val title: String,
        val text: String,
        val drawableRes: Int?,
        val url: String?,
        val path: String?,
        val onClickListener: View.OnClickListener?
    )

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.slideRecyclerView)
        /**
         * The recycler's height follows heightPx on every bind, overriding the layout's value.
         */
        recyclerView.layoutParams = recyclerView.layoutParams.apply { height = heightPx }
        /**
         * The layout manager is created once per row view and kept when that view is rebound.
         */
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        }
        /**
         * The screen width less this row's paddings, using the library defaults for an unset
         * padding. For example, 1080 px with 48 px on each side gives 984 px.
         */
        val rowWidth = holder.itemView.resources.displayMetrics.widthPixels -
                (paddingLeftPx ?: Defaults.paddingLeft) - (paddingRightPx ?: Defaults.paddingRight)
        /**
         * With pageWidthPercent 0.8 and that 984 px row, slides are 787 px wide (787.2 truncated).
         * Without a percentage they are heightPx wide, which makes them square.
         */
        val pageWidth = pageWidthPercent?.let { (rowWidth * it).toInt() } ?: heightPx
        /**
         * A new adapter on each bind picks up the current items, page width and styling.
         */
        recyclerView.adapter = SlideAdapter(pageWidth)
    }

    private inner class SlideAdapter(private val pageWidth: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.widget_slide_item, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val view = holder.itemView
            // The layout params are rewritten for every bound position because rightMargin depends
            // on the position and the view may be recycled from another one.
            view.layoutParams = (view.layoutParams as RecyclerView.LayoutParams).apply {
                width = pageWidth
                height = heightPx
                // The gap goes after every slide but the last.
                rightMargin = if (position < items.size - 1) spaceBetwenImagesPx else 0
            }
            view.findViewById<CardView>(R.id.slideCardView).radius = cornerRadiusPx
            // A null listener also removes any click handler left on a recycled slide view.
            view.setOnClickListener(item.onClickListener)

            val imageView = view.findViewById<ImageView>(R.id.slideImageView)
            val localPath = PreparatorUtils.getLocalFilePath(item.path)?.takeIf { it.startsWith("file://") }
            when {
                // The first available source wins. When none is set, the view is cleared so that a
                // recycled slide does not keep an earlier image.
                localPath != null -> Glide.with(imageView).load(localPath).into(imageView)
                !item.url.isNullOrBlank() -> Glide.with(imageView).load(item.url).into(imageView)
                item.drawableRes != null -> Glide.with(imageView).load(item.drawableRes).into(imageView)
                else -> Glide.with(imageView).clear(imageView)
            }

            view.findViewById<LinearLayout>(R.id.slideTextLayout).also {
                it.gravity = textGravity
                // The text block is hidden when both title and text are blank, so no empty overlay
                // covers the image.
                it.visible(item.title.isNotBlank() || item.text.isNotBlank())
            }
            view.findViewById<TextView>(R.id.slideTitleTextView).also {
                it.text = item.title
                it.visible(item.title.isNotBlank())
            }
            view.findViewById<TextView>(R.id.slideTextTextView).also {
                it.text = item.text
                it.visible(item.text.isNotBlank())
            }
        }
    }
}
