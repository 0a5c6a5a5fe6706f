package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.sqlite.db.SimpleSQLiteQuery
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.IBaseWidgetFragment2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * A screen of MainActivity: its title and colours for the toolbar, its toolbar menu items, the
 * view model and the navigator to other screens.
 */
abstract class BaseFragment : Fragment() {

    /** The screen's own state (fragment-scoped, as its local delegates resolve it too). */
    val viewModel: CityguideViewModel by viewModels()

    /** Null while the fragment is not in MainActivity. */
    val navigator: NavigationController?
        get() = (activity as? MainActivity)?.navigator

    open var sectionTitle: String = ""
    /**
     * Read from App.instance when the fragment is constructed, so the application must already
     * exist.
     */
    var sectionColor: Int = ContextCompat.getColor(App.instance, R.color.defaultSectionColor)
    /** Status bar colour; null leaves the one the toolbar sets. */
    var sectionColorDark: Int? = null

    /**
     * Kept from onCreateOptionsMenu; null until the menu is first built.
     */
    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this onCreateOptionsMenu is never called, the menu stays null and createMenuItem
        // always returns null.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the toolbar is set up again after a screen above
        // it is closed.
        activity?.let { prepareNavigation(it) }
    }

    /**
     * Sets the activity's toolbar for this screen: the section colour and title, with a back arrow
     * when there is a screen to go back to.
     */
    open fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(
            sectionColor, sectionTitle,
            activity.supportFragmentManager.backStackEntryCount > 0,
            sectionColorDark ?: 0
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    /**
     * Adds an always shown toolbar item; items may be added after the menu was built too. Null
     * before the menu exists.
     */
    fun createMenuItem(title: String, icon: Drawable?, onClick: () -> Unit): MenuItem? {
        // Each item gets a fresh id, so items added later never clash with existing ones.
        val item = menu?.add(Menu.NONE, View.generateViewId(), Menu.NONE, title) ?: return null
        if (icon != null) {
            item.icon = icon
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else {
            // An item without an icon has only its title to show, so WITH_TEXT is added.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        }
        item.setOnMenuItemClickListener {
            onClick()
            // Returning true marks the click as handled, so onOptionsItemSelected is not called
            // for it.
            true
        }
        return item
    }

    /**
     * Adds an always shown toolbar item that is its title in capitals.
     */
    fun createCapitalTextMenuItem(title: String, onClick: () -> Unit): MenuItem? =
        createMenuItem(title.uppercase(Locale.getDefault()), null, onClick)

    /**
     * Counts for each section with a bubble-count control its items not opened yet into the view
     * model's newCountMap; returns once the counts are there.
     */
    suspend fun List<SectionBrief>.loadItemCountJob(): Job {
        val sections = this
        // The viewModels() delegate is resolved here on the calling thread, not inside the IO
        // coroutine.
        val model = viewModel
        // coroutineScope waits for the launched job, so the returned Job is already complete.
        return coroutineScope {
            launch(Dispatchers.IO) {
                val counts = HashMap<Long, Int>()
                // Only sections with a bubble-count control are queried; the others get no entry
                // in the map.
                sections.filter { section -> section.controls.any { it.type == ControlType.BUBBLE_COUNT.value } }
                    .forEach { section ->
                        App.database.query(SimpleSQLiteQuery("SELECT guid FROM Item WHERE itemSection = ?", arrayOf(section.guid))).use { cursor ->
                            var count = 0
                            while (cursor.moveToNext()) {
                                // Five items with two of them opened give a count of 3.
                                if (!CityguidePrefs.isItemOpened(cursor.getLong(0))) count++
                            }
                            counts[section.guid] = count
                        }
                    }
                // The map is set once, after every section has been counted.
                model.setNewCountMap(counts)
            }
        }
    }

    /** Shows the screen's loading view (R.id.progressBar). */
    open fun showLoading() {
        view?.findViewById<View>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    open fun hideLoading() {
        view?.findViewById<View>(R.id.progressBar)?.visibility = View.GONE
    }
}

/** Java-style access to the widget list, as some screens call it. */
fun IBaseWidgetFragment2.getW(): BaseWidgetProvider2 = w

/** Java-style access to the title, as some screens call it. */
fun BaseFragment.getSectionTitle(): String = sectionTitle
