/*
 * Shows the dashboard as a grid of section tiles, with toolbar menu items built from the view
 * model. The widget provider's loadData calls showData. showData observes the dashboard sections
 * once, works out the grid rows, optionally slices a background image into one piece per tile, and
 * pushes the built widget model to the adapter. The grid layout set in initAdditional and showData
 * both read the column count from the same dashboarLayoutUtils, which keeps tile positions and the
 * grid aligned. Menu items navigate through navigator when tapped.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Build
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.kotlin_utils.BackgroundImageCut
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.DashboardLayoutUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R

import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

class DashboardFragment : BaseDynamicWidgetFragmentV2() {

    var dashboarLayoutUtils = DashboardLayoutUtils()
    /**
     * Runs super.loadData() before showData(), so the tiles are rebuilt on every load.
     */
    override val w = object : BaseWidgetProvider2(){
        override fun createAdapter() = MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
        override fun loadData() {
            super.loadData()
            showData()
        }

        override fun initAdditional() {
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
            rootView?.setBackgroundColor(Color.WHITE)
            val dp = getDp(8)
            recyclerView?.setPadding(dp,dp,dp,dp)
            // The span count must match numberOfColumns in showData, or the per-tile column and
            // row math would not line up with the grid.
            layoutManager = GridLayoutManager(this@DashboardFragment.context,dashboarLayoutUtils.numberOfComlumns())
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        if(DevPrefs.isDevOrDebug())handleDevMenuItems()

        // observeOnce adds the items a single time for each menu creation. A blank or null iconUrl
        // gives a capitalised text-only item, and any other value gives an item with a tinted
        // icon.
        viewModel.controlsRootActionBar.observeOnce(Observer { controls ->
            controls.forEach {
                val value = it.value ?: ""
                if (it.iconUrl.isNullOrBlank()) {
                    createCapitalTextMenuItem(value){navigator?.navigate(it.url) }
                } else {
                    createMenuItem(value,Icon(it.iconUrl, getETColor(getAppContext(), R.color.toolbarMenuItemTint)).drawable){navigator?.navigate(it.url)}
                }
            }
        })

        viewModel.sectionsActionBar.observeOnce(Observer {
            it?.forEach { section ->
                createMenuItem(section.title ?: "",Icon(section.iconUrl, getETColor(getAppContext(), R.color.toolbarMenuItemTint)).drawable){navigator?.navigate(section)}
            }
        })
    }



    fun handleDevMenuItems() {

        App.database.sectionDao().getSettingsSectionCount().observeOnce(Observer { })
    }

    override fun prepareNavigation(activity: FragmentActivity) {

        // The big toolbar, the status bar colour and a visible status bar apply only when
        // c.bigToolbarOnlyDashboard is set. Otherwise the base class prepares navigation. Bottom
        // navigation is shown in both cases.
        if(c.bigToolbarOnlyDashboard){
            if(activity is MainActivity) {
                activity.showBigToolbar(title = sectionTitle, showTitle = true, toolbarSize = c.toolbarSize, imageRes = if (c.toolbarType == 3) null else R.drawable.bigtoolbar_image, hideHomeButton = true)
            }

            // Window.statusBarColor exists only from API 21, and a null sectionColorDark leaves
            // the colour unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sectionColorDark?.let { activity.window.statusBarColor = it }
            }
            if (activity is MainActivity) {
                activity.hideStatusBar(false)
            }
        }else{
            super.prepareNavigation(activity)
        }
        if(activity is MainActivity) activity.handleBottomNavigation(true)
    }

    /**
     * runBlocking holds the calling thread until loadItemCountJob() returns, then returns that
     * Job.
     */
    fun loadItemCount(sections: List<SectionBrief>): Job = runBlocking { sections.loadItemCountJob() }



    override fun showData() {

        viewModel.sectionsDashboard.observeOnce(Observer{ sections ->

            loadItemCount(sections)

            val numberOfColumns = dashboarLayoutUtils.numberOfComlumns()
            val tileWidth = dashboarLayoutUtils.tileWidth(numberOfColumns)

            // Ceiling division: 7 sections in 3 columns gives 7/3 = 2, and the remainder 1 adds a
            // row, for 3 rows.
            var rows = sections.size / numberOfColumns
            if(sections.size % numberOfColumns != 0){
                rows += 1
            }

            val bitmapCutRes = c.tileBackgroundBitmapRes
            // Splits the configured image into a columns × rows grid. It is null when
            // c.tileBackgroundBitmapRes is null, so the tiles get no background piece.
            val bitmapCut = if(bitmapCutRes != null) BackgroundImageCut(bitmapCutRes, numberOfColumns, rows) else null

            val model = MyDynamicWidgetListModel()
            sections.forEachIndexed { index, sectionBrief ->
                val column = index % numberOfColumns;
                val row = index / numberOfColumns;
                // The new-item count is looked up by section guid and is null when newCountMap is
                // null or has no entry.
                model.add(dashboarLayoutUtils.getWidget(sectionBrief, navigator, numberOfColumns, tileWidth, viewModel.newCountMap?.get(sectionBrief.guid), bitmapCut?.get(column, row)))
            }

            // Replaces the adapter contents with the new model. If the adapter is null, nothing is
            // shown.
            w.adapter?.updateData(model)
        })
    }


}
