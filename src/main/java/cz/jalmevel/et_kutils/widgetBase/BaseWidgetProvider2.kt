package cz.jalmevel.et_kutils.widgetBase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cz.jalmevel.et_kutils.R

/**
 * The widget list of a fragment: its view (a RecyclerView over a loading view), the adapter and
 * the layout manager. The fragment forwards onCreateView, onActivityCreated and onDestroyView.
 *
 * The adapter is created once and kept while the fragment lives, so a view created again (e.g.
 * back from the back stack) shows the rows it had.
 */
abstract class BaseWidgetProvider2 {

    var rootView: View? = null
    var recyclerView: RecyclerView? = null
    var loadingView: View? = null
    var adapter: MyDynamicWidgetRecyclerAdapter? = null
    var layoutManager: RecyclerView.LayoutManager? = null

    abstract fun createAdapter(): MyDynamicWidgetRecyclerAdapter

    /** Hook run when the view is built, before the layout manager and adapter are attached. */
    open fun initAdditional() {
    }

    /** Hook run once the activity is created; the screens build their rows here. */
    open fun loadData() {
    }

    /**
     * Extra room at the end of the list, so its last rows can scroll clear of bars laid over the
     * bottom of the screen.
     */
    fun setScrollBarHeight(heightPx: Int) {
        // Affects only the current view; a view created again needs this call again.
        recyclerView?.let {
            // Without this the padding stays an empty band, and rows are clipped there instead of
            // scrolling through it.
            it.clipToPadding = false
            it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, heightPx)
        }
    }

    fun showLoading() {
        loadingView?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingView?.visibility = View.GONE
    }

    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.widget_base_list, container, false)
        rootView = view
        recyclerView = view.findViewById(R.id.widgetBaseRecyclerView)
        loadingView = view.findViewById(R.id.progressBar)
        // The adapter is kept across views; only the first view creates it.
        if (adapter == null) {
            adapter = createAdapter()
        }
        // A layout manager can serve only one RecyclerView, so each new view gets its own.
        layoutManager = LinearLayoutManager(view.context)

        // Runs before the attach below, so it may replace layoutManager.
        initAdditional()

        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
        return view
    }

    fun onActivityCreated(savedInstanceState: Bundle?) {
        loadData()
    }

    fun onDestroyView() {
        // Detaching lets the kept adapter drop its hold on the old view hierarchy.
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        loadingView = null
        rootView = null
    }
}
