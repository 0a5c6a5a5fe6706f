package cz.jalmevel.et_kutils.widgetBase.widgets

import android.os.Build
import android.util.TypedValue
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import cz.jalmevel.et_kutils.Defaults

/**
 * One row of a widget list: the model that knows its layout ([viewLayoutId]) and binds it.
 * The adapter inflates [viewLayoutId] and calls [bindDefault] and then [bind] on every bind.
 *
 * [id] (-1 = none) and [idStr] ("" = none) identify the row when a new list is diffed against the
 * shown one.
 */
abstract class MyDynamicWidget<VH : MyDynamicWidget.DynamicViewHolder>(
    val id: Long,
    val idStr: String
) {

    open class DynamicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    abstract val viewLayoutId: Int

    /** Null paddings fall back to [Defaults]. */
    open var paddingLeftPx: Int? = null
    open var paddingTopPx: Int? = null
    open var paddingRightPx: Int? = null
    open var paddingBottomPx: Int? = null

    /** Colour resource of the row background; null gives [Defaults.backgroundColor]. */
    var bgColorRes: Int? = null

    var onClickListener: View.OnClickListener? = null

    // Another JVM name, as the setter of onClickListener has this one.
    @JvmName("setOnClickListenerOf")
    fun setOnClickListener(listener: View.OnClickListener?) {
        onClickListener = listener
    }

    /**
     * The standard row things: background, paddings and the row click with its ripple. A row
     * without a listener is not clickable and has no ripple, so recycled views keep none.
     */
    open fun bindDefault(holder: VH) {
        val itemView = holder.itemView
        val colorState = AppCompatResources.getColorStateList(
            itemView.context,
            bgColorRes ?: Defaults.backgroundColor
        )
        // Only the default colour of the state list is used, so pressed or other state colours
        // never reach the background.
        itemView.setBackgroundColor(colorState.defaultColor)
        // Paddings are set on every bind, so a row never keeps those of the widget bound to the
        // view before.
        itemView.setPadding(
            paddingLeftPx ?: Defaults.paddingLeft,
            paddingTopPx ?: Defaults.paddingTop,
            paddingRightPx ?: Defaults.paddingRight,
            paddingBottomPx ?: Defaults.paddingBottom
        )

        itemView.setOnClickListener(onClickListener)
        // Set explicitly because clearing the listener with null does not make the view
        // unclickable again.
        itemView.isClickable = onClickListener != null
        // View.foreground exists on every view only from API 23 (M), so older versions get no
        // ripple.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (onClickListener != null) {
                val outValue = TypedValue()
                // The theme's selectable background gives the ripple. Passing true resolves the
                // attribute through references to a resource id.
                itemView.context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackground,
                    outValue,
                    true
                )
                itemView.foreground = ContextCompat.getDrawable(itemView.context, outValue.resourceId)
            } else {
                itemView.foreground = null
            }
        }
    }

    /**
     * Called after bindDefault, so a subclass can override what that set, such as the row click.
     */
    abstract fun bind(holder: VH)
}
