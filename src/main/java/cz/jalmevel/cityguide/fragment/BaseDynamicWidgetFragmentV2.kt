/*
 * Base for screens whose content is a widget list held by the BaseWidgetProvider2 adapter in w.
 * The fragment hands view creation and activity setup to w. Its loadData hook then calls showData,
 * which subclasses override to build their widgets. A one-shot network observer runs showData
 * again once connectivity returns. Optional swipe handling hides list items and offers an undo
 * snackbar that puts them back.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.snackbar.Snackbar
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.LiveDataRepository
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.livedata.ConnectionInfo
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.IBaseWidgetFragment2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

/**
 * The base fragment for screens using the [BaseWidgetProvider2] class for data displayed in a common adapter
 */

abstract class BaseDynamicWidgetFragmentV2 : BaseFragment(), IBaseWidgetFragment2 {

    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
            // activity!! throws if the fragment is not attached when the adapter is created.
            return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
        }

        override fun initAdditional() {
            super.initAdditional()

            if (c.toolbarType != 1) {
                setScrollBarHeight(100.dp)
            }
        }

        override fun loadData() {
            super.loadData()
            // Runs after the provider's own loading, so the subclass list is rebuilt each time
            // data loads.
            showData()
        }
    }

    open fun showData() {
    }

    private val observerOnlineRefresh = object : Observer<ConnectionInfo> {
        override fun onChanged(info: ConnectionInfo) {
            // Updates that are not connected are ignored, and the observer stays registered.
            if (info.isConnected) {
                showData()
                // Removing every observer this fragment owns makes the refresh happen once; after
                // that, registerRefreshObserver must be called again.
                LiveDataRepository.getNetworkLiveData().removeObservers(this@BaseDynamicWidgetFragmentV2)
            }
        }
    }

    override fun hideLoading() {
        super<IBaseWidgetFragment2>.hideLoading()
    }

    /**
     * Sets an observer waiting for internet reconnection
     */

    fun registerRefreshObserver() {
        // Clearing this owner's observers first means repeated calls leave a single registration.
        LiveDataRepository.getNetworkLiveData().removeObservers(this)
        LiveDataRepository.getNetworkLiveData().observe(this, observerOnlineRefresh)
    }

    fun setupSwipeToHide() {
        w.adapter?.let { adapter ->
            ItemTouchHelper(SwipeToDeleteCallback { viewHolder, _ ->
                // hides the swiped item together with the separator below it
                val pos = viewHolder.adapterPosition
                // Precondition: the swiped item is a ListItemWidgetV2 followed by a SpaceWidget at
                // pos + 1; otherwise a cast or the index lookup fails.
                val widget = adapter.getItem(pos) as ListItemWidgetV2
                @Suppress("UNCHECKED_CAST")
                val separatorWidget = adapter.getItem(pos + 1) as SpaceWidget
                // The separator is removed first so its index is not shifted; for an item at 4,
                // removing 4 first would move the separator from 5 to 4.
                adapter.removeItem(pos + 1)
                adapter.removeItem(pos)
                // The position is captured before removal, so undo reinserts at the same place.
                showUndoSnackbar(adapter, widget, pos, separatorWidget)
            }).attachToRecyclerView(w.recyclerView)
        }
    }

    private fun showUndoSnackbar(adapter: MyDynamicWidgetRecyclerAdapter, widget: ListItemWidgetV2, pos: Int, separatorWidget: SpaceWidget) {
        activity?.let {
            val coordinatorLayout = it.findViewById<CoordinatorLayout>(R.id.coordinator)
            // Without a coordinator view in the activity, no snackbar appears, and a swiped item
            // stays hidden with no undo.
            if (coordinatorLayout != null) {
                val snackbar = Snackbar.make(coordinatorLayout, R.string.snack_bar_text, Snackbar.LENGTH_LONG)
                snackbar.setActionTextColor(Color.parseColor("#D0A93A"))
                snackbar.setAction(R.string.snack_bar_undo) {
                    // puts the hidden item and its separator back to the original position
                    adapter.addItem(pos, separatorWidget)
                    // The separator goes in first, then the widget at the same pos pushes it to
                    // pos + 1, which restores item-then-separator order.
                    adapter.addItem(pos, widget)
                }
                snackbar.show()
            }
        }
    }

    /**
     * Shows caller-supplied text, and onUndo runs only if the user taps the undo action before the
     * snackbar times out.
     */
    fun showUndoSnackbar(text: String, onUndo: () -> Unit) {
        activity?.let {
            val coordinatorLayout = it.findViewById<CoordinatorLayout>(R.id.coordinator)
            if (coordinatorLayout != null) {
                val snackbar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG)
                snackbar.setActionTextColor(Color.parseColor("#D0A93A"))
                snackbar.setAction(R.string.snack_bar_undo) {
                    onUndo()
                }
                snackbar.show()
            }
        }
    }

    //FRAGMENT LIFE CYCLE

    override fun onDestroyView() {
        // Interface cleanup runs before BaseFragment's.
        super<IBaseWidgetFragment2>.onDestroyView()
        super<BaseFragment>.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return w.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The provider's setup runs before BaseFragment's onActivityCreated.
        w.onActivityCreated(savedInstanceState)
        super.onActivityCreated(savedInstanceState)
    }
}
