package cz.jalmevel.cityguide.fragment

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swiping a row to the left hands it to onSwipe; rows cannot be moved.
 */
class SwipeToDeleteCallback(
    private val onSwipe: (viewHolder: RecyclerView.ViewHolder, direction: Int) -> Unit
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * Drag directions are 0, so rows are never dragged. Returning false also refuses any move.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    /**
     * The row is not removed here. onSwipe must remove it or redraw it, or it stays swiped off
     * screen.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwipe(viewHolder, direction)
    }
}
