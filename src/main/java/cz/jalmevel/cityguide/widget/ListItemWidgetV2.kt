/*
 * Binds one list row's stored fields onto a recycled row view. Callers set the public fields
 * first; bind then shows a thumbnail, an icon or no image, sets texts, colours and padding, and
 * toggles the bubble, arrow and subtitle. The holder is recorded in lastHolder, and the widget
 * itself is stored in the view's tag. When a view moves to another widget, that tag lets the new
 * widget clear the old widget's lastHolder, so changeIconTo only reaches a view this widget still
 * owns. Thumbnails load asynchronously through Glide into bitmap target classes, with a listener
 * built around the row's progress bar.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.setPadding
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import org.jetbrains.anko.dimen

/**
 * The idStr default is the decimal text of id, so ListItemWidgetV2(42) passes 42 and "42" to the
 * base widget.
 */
class ListItemWidgetV2(
    id: Long,
    idStr: String = id.toString()
) : MyDynamicWidget<DynamicViewHolder>(id, idStr) {

    override val viewLayoutId: Int = R.layout.widget_listitem_v2

    /**
     * Fields from here down are read on every bind, so a change shows only after the next bind;
     * icon is the one exception, through changeIconTo.
     */
    var titleText: String = ""
    var subtitleText: String = ""
    var icon: Icon? = null
    var hideLeftIcon = false
    var thumbnailUrl: String? = null
    var thumbnailPath: String? = null

    /**
     * Holds the holder from the most recent bind so changeIconTo can update the row that is
     * currently shown without a rebind; null once the row view is bound to another widget.
     */
    var lastHolder: DynamicViewHolder? = null
    /**
     * Defaults to the list title colour resource; setting it to null makes bind skip the colour
     * call and leave the view's current colour.
     */
    var titleTextColor: Int? = appContext.getETColor(R.color.listItemTitleColor)
    /**
     * Null by default, so bind leaves the subtitle colour untouched unless a colour is set.
     */
    var subtitleTextColor: Int? = null
    var hideArrowIconIcon = false
    var showBubble = false
    /**
     * Pixel size from a dimension resource, used as left and right padding of both texts; the icon
     * branch replaces it with its own dimension.
     */
    var paddigBetweenViewsPx = appContext.dimen(R.dimen.list_item_padding_text)


    /**
     * Updates the stored icon and the image shown right away. If the row is not bound to this
     * widget, or shows a thumbnail (which takes priority), only the field changes and the new icon
     * appears on the next bind.
     */
    fun changeIconTo(icon: Icon) {
        this.icon = icon
        if (thumbnailUrl.isNullOrBlank()) lastHolder?.itemView?.findViewById<AppCompatImageView?>(R.id.imageThumb)?.setImageDrawable(icon.getDrawable())
    }

    override fun bind(holder: DynamicViewHolder) {
        bindDefault(holder)
        // Recorded after bindDefault so that changeIconTo can reach this view later.
        lastHolder = holder
        val itemView: View = holder.itemView
        // The widget that the recycled view showed before no longer owns it.
        (itemView.tag as? ListItemWidgetV2)?.takeIf { it !== this }?.lastHolder = null
        // Marks this widget as the view's current owner; the next widget bound to the same view
        // reads this tag and clears this widget's lastHolder.
        itemView.tag = this

        with(itemView) {

            // Subtitle gets a single line when the title wraps, two lines otherwise
            findViewById<TextView>(R.id.textTitle).let {
                // Line counts are known only after layout, so the check waits for the next
                // pre-draw; each listener removes itself on its first call, and a new one is added
                // per bind.
                it.viewTreeObserver.addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            itemView.findViewById<TextView>(R.id.textTitle).viewTreeObserver.removeOnPreDrawListener(
                                this
                            )

                            // For example, a title that wraps to two lines leaves the subtitle one
                            // line, and a one-line title allows two.
                            if (findViewById<TextView>(R.id.textTitle).lineCount > 1) {
                                findViewById<TextView>(R.id.textSubtitle).maxLines = 1
                            } else {
                                findViewById<TextView>(R.id.textSubtitle).maxLines = 2
                            }
                            // Returning true lets this frame draw; the new maxLines applies from
                            // the following layout.
                            return true
                        }
                    })

            }

            // Set both ways on every bind so a recycled view never keeps the previous widget's
            // bubble.
            findViewById<CardView>(R.id.bubbleCardView).also { it.visible(showBubble) }


            findViewById<TextView>(R.id.textTitle).also {
                it.text = titleText
                titleTextColor?.let {
                    findViewById<TextView>(R.id.textTitle).also { tt ->
                        tt.setTextColor(it)
                    }
                }

                findViewById<TextView>(R.id.textTitle).also { tt ->
                    tt.setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)
                }
                findViewById<TextView>(R.id.textSubtitle).also { tt ->
                    tt.setPadding(paddigBetweenViewsPx, 0, paddigBetweenViewsPx, 0)
                }

                subtitleTextColor?.let {
                    findViewById<TextView>(R.id.textSubtitle).also { st ->
                        st.setTextColor(it)
                    }
                }
            }

            // Hidden by default; only the icon branch below shows it again.
            findViewById<AppCompatImageView>(R.id.imageThumbBg).also { it.visible(false) }


            // Non-blank thumbnailUrl wins, then a non-null icon, otherwise the image is cleared.
            if (!thumbnailUrl.isNullOrBlank()) {
                findViewById<ProgressBar>(R.id.progressBar).also {
                    // The spinner is tinted with the primary colour and shown; in the placeholder
                    // case below it is hidden again at once.
                    it.indeterminateDrawable.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.primaryEtColor
                        ), android.graphics.PorterDuff.Mode.SRC_IN
                    )
                    it.visibility = View.VISIBLE
                }

                // getDimension returns pixels as a float and toInt truncates, so 12.75 becomes 12.
                val verticalMargin =
                    appContext.getResources().getDimension(R.dimen.list_item_thumbnail_vertical_margin)
                        .toInt()
                val leftMargin =
                    appContext.getResources().getDimension(R.dimen.list_item_thumbnail_left_margin)
                        .toInt()

                findViewById<AppCompatImageView>(R.id.imageThumb).also { imageView ->
                    val layoutParams = imageView.layoutParams
                    val marginLayoutParams =
                        if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams else null
                    // The left margin uses leftMargin, while the top, right and bottom margins all
                    // use verticalMargin.
                    marginLayoutParams?.setMargins(
                        leftMargin,
                        verticalMargin,
                        verticalMargin,
                        verticalMargin
                    )
                    imageView.setLayoutParams(marginLayoutParams)
                }


                // "placeholder://" urls show the bundled placeholder instead of loading an image
                if (thumbnailUrl!!.startsWith("placeholder://")) {
                    findViewById<AppCompatImageView>(R.id.imageThumb).also {
                        it.setImageResource(R.drawable.placeholder)
                        findViewById<ProgressBar>(R.id.progressBar).visible(false)
                    }
                } else {
                    findViewById<AppCompatImageView>(R.id.imageThumb).also {
                        // Clears the bitmap left by the view's previous bind before the
                        // asynchronous load starts.
                        it.setImageDrawable(null)
                    }


                    // When this helper returns null, the raw url is loaded instead, into
                    // FallbackBitmapTarget; both requests otherwise use the same options.
                    val imgToLoad = PreparatorUtils.getImageToLoadByGlide(thumbnailUrl)
                    if (imgToLoad != null) {
                        // Disk cache ALL keeps the fetched data on disk, and skipMemoryCache makes
                        // every bind reload from there or the network. The placeholder shows while
                        // loading and on error, and the target gets a 65dp size, the colour int,
                        // the row view and this widget.
                        GlideApp
                            .with(appContext)
                            .asBitmap()
                            .load(imgToLoad)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            .error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            .listener(defaultListenerBitmap(this.findViewById<ProgressBar>(R.id.progressBar)))
                            .into(ThumbnailBitmapTarget(
                                    65.getDp(),
                                    0x80000000.toInt(),
                                    this,
                                    this@ListItemWidgetV2
                                ))
                    } else {
                        GlideApp
                            .with(appContext)
                            .asBitmap()
                            .load(thumbnailUrl!!)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .placeholder(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            .error(cz.jalmevel.et_kutils.R.drawable.placeholder)
                            .listener(defaultListenerBitmap(this.findViewById<ProgressBar>(R.id.progressBar)))
                            .into(FallbackBitmapTarget(
                                    65.getDp(),
                                    0x80000000.toInt(),
                                    this,
                                    this@ListItemWidgetV2
                                ))
                    }

                    findViewById<AppCompatImageView>(R.id.imageThumb).setPadding(listOf(0))
                }
            } else if (icon != null) {
                // Icon rows use a wider text padding, overriding the padding set from
                // paddigBetweenViewsPx above.
                appContext.dimen(R.dimen.list_item_padding_text_icon).also {
                    findViewById<TextView>(R.id.textTitle).setPadding(it, 0, it, 0)
                    findViewById<TextView>(R.id.textSubtitle).setPadding(it, 0, it, 0)
                }

                val verticalMargin =
                    appContext.getResources().getDimension(R.dimen.list_item_icon_vertical_margin)
                        .toInt()
                val leftMargin =
                    appContext.getResources().getDimension(R.dimen.list_item_icon_left_margin)
                        .toInt()

                findViewById<AppCompatImageView>(R.id.imageThumb).also { imageView ->
                    val layoutParams = imageView.layoutParams
                    val marginLayoutParams =
                        if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams else null
                    marginLayoutParams?.setMargins(
                        leftMargin,
                        verticalMargin,
                        verticalMargin,
                        verticalMargin
                    )
                    imageView.setLayoutParams(marginLayoutParams)
                }

                // The background is shown under the icon. With iconBackgroundIconUrl set, it gets
                // that image and inset; otherwise it is cleared so a recycled view drops an old
                // background.
                findViewById<AppCompatImageView>(R.id.imageThumbBg).also { it.visible(true) }
                if (c.iconBackgroundIconUrl != null) {
                    findViewById<AppCompatImageView>(R.id.imageThumbBg).also {
                        it.setPadding(c.iconBackgroundInset)
                    }
                    findViewById<AppCompatImageView>(R.id.imageThumbBg).also {
                        it.setImageDrawable(Icon(c.iconBackgroundIconUrl).getDrawable())
                    }
                } else {
                    findViewById<AppCompatImageView>(R.id.imageThumbBg).also {
                        it.setImageDrawable(null)
                    }
                }

                findViewById<AppCompatImageView>(R.id.imageThumb).setPadding(c.iconInset)

                // The branch condition already checked icon for null.
                findViewById<AppCompatImageView>(R.id.imageThumb).also { it.setImageDrawable(icon!!.getDrawable()) }
            } else {
                findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(null)
            }

            // Hiding the left icon also fixes the container height to 65dp; a bind that shows it
            // restores the thumbnail and the layout's wrap_content height on a reused view.
            if (hideLeftIcon) {
                // This overrides every branch above: an image may have been set, but it stays
                // hidden.
                findViewById<AppCompatImageView>(R.id.imageThumb).also { it.visible(false) }
                findViewById<AppCompatImageView>(R.id.imageThumbBg).also { it.visible(false) }
                findViewById<ConstraintLayout>(R.id.container).also {
                    it.layoutParams.height = 65.getDp()
                }
            } else {
                // Only imageThumb is shown again; imageThumbBg keeps the visibility the branches
                // above gave it.
                findViewById<AppCompatImageView>(R.id.imageThumb).also { it.visible(true) }
                findViewById<ConstraintLayout>(R.id.container).also {
                    it.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }


            // The arrow shows unless hideArrowIconIcon is true.
            findViewById<AppCompatImageView>(R.id.imgArrow).also { it.visible(!hideArrowIconIcon) }

            // An empty subtitle only hides the view; its old text stays in place until a later
            // bind sets new text.
            if (subtitleText.isNotEmpty()) {
                findViewById<TextView>(R.id.textSubtitle).also { it.visible(true) }
                findViewById<TextView>(R.id.textSubtitle).also { it.text = subtitleText }
            } else {
                findViewById<TextView>(R.id.textSubtitle).also { it.visible(false) }
            }
        }
    }

    /**
     * Both Glide requests use this, so each load reports to the same progress bar of the bound
     * row.
     */
    private fun defaultListenerBitmap(progressBar: View) = DefaultListenerBitmap(progressBar)
}
