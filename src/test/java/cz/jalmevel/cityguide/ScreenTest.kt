package cz.jalmevel.cityguide

import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import cz.jalmevel.et_kutils.widgetBase.IBaseWidgetFragment2
import org.robolectric.Shadows.shadowOf

/**
 * Helpers of the tests: the rows of the shown widget list, each bound to a view of its own (so rows
 * below the screen's end count too), clicks on rows and toolbar items, and LiveData values.
 */
abstract class ScreenTest : AppTest() {

    fun MainActivity.rows(): List<View> {
        val w = (screen() as IBaseWidgetFragment2).w
        val adapter = w.adapter!!
        // Each row gets a fresh view holder bound outside the RecyclerView, so the views are not
        // attached to the window.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(w.recyclerView!!, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    fun MainActivity.rowTexts(): List<String> = rows().flatMap { rowTexts(it) }

    /** Clicks the first row that shows the text, then settles. */
    fun MainActivity.click(text: String) {
        // Throws NoSuchElementException when no row shows the text.
        rows().first { text in rowTexts(it) }.performClick()
        settle()
    }

    fun MainActivity.menuItem(title: String): MenuItem =
        findViewById<Toolbar>(R.id.toolbar).menu.children.first { it.title == title }

    fun MainActivity.clickMenu(title: String) {
        // menuItem throws when no item has the title, before any action runs.
        findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(menuItem(title).itemId, 0)
        settle()
    }

    fun rowTexts(view: View): List<String> = when {
        // An invisible or gone view hides its whole subtree; blank texts are dropped.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> view.children.flatMap { rowTexts(it) }.toList()
        else -> emptyList()
    }

    /** The first value of the LiveData (database queries answer on the main looper). */
    @Suppress("UNCHECKED_CAST")
    fun <T> LiveData<T>.await(): T {
        val values = mutableListOf<T>()
        val observer = Observer<T> { values.add(it) }
        observeForever(observer)
        // At most 100 rounds of idling the main looper and sleeping 20 ms, about 2 s; once a value
        // arrives the remaining rounds do nothing, and with none first() throws
        // NoSuchElementException.
        repeat(100) {
            if (values.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        // Removed before returning, so later values are not collected by a stale observer.
        removeObserver(observer)
        return values.first()
    }
}
