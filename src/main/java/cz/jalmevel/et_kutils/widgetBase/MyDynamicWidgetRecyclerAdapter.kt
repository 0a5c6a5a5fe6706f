package cz.jalmevel.et_kutils.widgetBase

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Shows a [MyDynamicWidgetListModel]: one view type per layout id, each row inflated from the
 * widget's viewLayoutId and bound by the widget itself.
 *
 * The rows shown are a copy of the model taken at the last update, so a caller may clear and
 * refill the same model before handing it over again, and the diffing updates still see the old
 * rows.
 */
class MyDynamicWidgetRecyclerAdapter(
    val context: Context,
    val mapperContext: MyMapperContext
) : RecyclerView.Adapter<MyDynamicWidget.DynamicViewHolder>() {

    var model: MyDynamicWidgetListModel = MyDynamicWidgetListModel()
        private set

    /**
     * The rows actually on screen. It is a copy, so changes to model after an update do not reach
     * the RecyclerView until the next update.
     */
    private var shown: MutableList<MyDynamicWidget<*>> = ArrayList()

    /** Replaces all rows. */
    fun updateData(newModel: MyDynamicWidgetListModel) {
        model = newModel
        // Copied so that later changes to newModel do not desync the rows the RecyclerView was
        // told about.
        shown = ArrayList(newModel.items)
        notifyDataSetChanged()
    }

    /** Replaces all rows, animating the changes; rows match by class and id (-1 matches nothing). */
    fun updateDataUsingDiff(newModel: MyDynamicWidgetListModel) {
        // A widget still matches itself even with id -1.
        updateDataWithDiff(newModel) { old, new -> old.id != -1L && old.id == new.id }
    }

    /** As [updateDataUsingDiff], rows matching by class and idStr ("" matches nothing). */
    fun updateDataUsingDiffByIdStr(newModel: MyDynamicWidgetListModel) {
        updateDataWithDiff(newModel) { old, new -> old.idStr.isNotEmpty() && old.idStr == new.idStr }
    }

    private fun updateDataWithDiff(
        newModel: MyDynamicWidgetListModel,
        sameId: (MyDynamicWidget<*>, MyDynamicWidget<*>) -> Boolean
    ) {
        // The old side is the shown copy, not model, so refilling the same model still diffs
        // against what is on screen.
        val oldItems = shown
        val newItems = ArrayList(newModel.items)
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size

            override fun getNewListSize() = newItems.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val old = oldItems[oldItemPosition]
                val new = newItems[newItemPosition]
                // The same instance is always the same item; otherwise the class must match too,
                // so equal ids of different widget classes never pair.
                return old === new || (old.javaClass == new.javaClass && sameId(old, new))
            }

            // Another instance under the same id is rebound, since widgets carry no equality.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                oldItems[oldItemPosition] === newItems[newItemPosition]
        })
        // The new lists are set before dispatch, so counts and binds during dispatch read the new
        // rows.
        model = newModel
        shown = newItems
        result.dispatchUpdatesTo(this)
    }

    fun getItem(position: Int): MyDynamicWidget<*> = shown[position]

    fun addItem(position: Int, widget: MyDynamicWidget<*>) {
        // model and shown change together to stay in step; position must lie in 0..size.
        model.add(position, widget)
        shown.add(position, widget)
        notifyItemInserted(position)
    }

    fun removeItem(position: Int) {
        model.removeAt(position)
        shown.removeAt(position)
        notifyItemRemoved(position)
    }

    /** Rebinds the row of [widget]; a widget not shown changes nothing. */
    fun updateWidget(widget: MyDynamicWidget<*>) {
        val position = shown.indexOf(widget)
        if (position >= 0) {
            notifyItemChanged(position)
        }
    }

    override fun getItemCount() = shown.size

    /**
     * The view type is the layout id itself, so onCreateViewHolder can inflate it directly.
     */
    override fun getItemViewType(position: Int) = shown[position].viewLayoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyDynamicWidget.DynamicViewHolder =
        MyDynamicWidget.DynamicViewHolder(
            LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        )

    override fun onBindViewHolder(holder: MyDynamicWidget.DynamicViewHolder, position: Int) {
        @Suppress("UNCHECKED_CAST")
        val widget = shown[position] as MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>
        // bindDefault runs first, so the widget's own bind has the last word on the row.
        widget.bindDefault(holder)
        widget.bind(holder)
    }
}
