/*
 * Builds a dashboard screen from three sources: news messages, events, and favorite items loaded
 * from the database by guid, which are combined into one stream. The widget provider `w` calls
 * `showData` after each data load. Each time all three sources have a value, the whole widget list
 * is rebuilt and passed to the adapter. The list holds a spacer, an optional weather widget, then
 * news, upcoming events and, optionally, favorites, each under its own header. Header buttons
 * navigate either by resolving a section by URL once or by opening the favorites fragment.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WeatherWidget
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.experimental.zip
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import java.util.Date

class PinpointFragment : BaseDynamicWidgetFragmentV2() {
    override var sectionTitle: String = "Nástěnka"

    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
            // `activity!!` throws if the fragment is not attached when the provider creates its
            // adapter.
            return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
        }

        override fun loadData() {
            super.loadData()
            // The base load runs first; `showData` then subscribes to the zipped sources and fills
            // the adapter when they emit.
            showData()
        }

        override fun initAdditional() {
            super.initAdditional()
            // The scroll bar height is set to 100dp for every toolbar type except 1.
            if (c.toolbarType != 1) {
                setScrollBarHeight(getDp(100))
            }
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        // Bottom navigation is switched on only when the host is `MainActivity`; other hosts get
        // just the base setup.
        if (activity is MainActivity) {
            activity.handleBottomNavigation(true)
        }
    }

    override fun showData() {
        val favorites = CityguidePrefs.getFavoriteItems()
        // The zipped source emits a triple of news, events and favorites; the favorite guids are
        // read once per call, so later favorite changes need another showData call. It is observed
        // while this view lives, so a rebuilt view leaves no observer behind.
        viewModel.pinpointMsg.zip(
                viewModel.pinpointEvents,
                App.database.itemDao().loadByGuids(favorites?.toList())
        ).observe(viewLifecycleOwner, Observer {
            // An emission where any of the three parts is still null is skipped, so the list is
            // replaced only once every source has a value.
            if (it.first != null && it.second != null && it.third != null) {
                val resultAdapterList = MyDynamicWidgetListModel()
                resultAdapterList.add(SpaceWidget().apply { heightPx = getDp(8) })
                if (c.weatherDefaultLatitude != null && c.weatherDefaultLongitude != null) {
                    resultAdapterList.add(WeatherWidget())
                }
                // With no news, the header keeps an empty button caption. A click loads the
                // section brief for the news URL once and navigates to it, and does nothing if
                // `navigator` is null.
                resultAdapterList.add(W.listHeaderWidget("Poslední aktuality", true, buttonCaption = if (it.first.isEmpty()) "" else "Zobrazit vše") {
                    App.database.sectionDao().loadBriefByUrl("cityguide://news").observeOnce(Observer {
                        navigator?.navigate(it)
                    })
                })
                if (it.first.isEmpty()) {
                    resultAdapterList.add(W.baseTextWidget("Aktuálně nejsou žádné aktuality k dispozici.").apply {
                        paddingTopPx = getDp(0)
                    })
                }
                // Each message is wrapped as a `ListItem` with a null second argument before the
                // resolver turns the messages into widgets.
                resultAdapterList.addAll(ListItemResolver.resolve(it.first.map { ListItem(it, null) }, navigator))


                // upcoming events: first date lies in the future, sorted, at most three
                val events = it.second.filter { it.dates.isNotEmpty() && (it.dates[0].startDate?.time ?: 0L) > Date().time }
                        .sortedBy { it.dates[0].startDate }
                        .take(3)

                // An event whose first start date is null counts as time 0 and is dropped. For
                // example, five future events leave only the three earliest, and no remaining
                // events give an empty caption plus the notice below.
                resultAdapterList.add(W.listHeaderWidget("Blížící se akce", false, buttonCaption = if (events.isEmpty()) "" else "Zobrazit vše") {
                    App.database.sectionDao().loadBriefByUrl(c.eventsScheme).observeOnce(Observer {
                        navigator?.navigate(it)
                    })
                })
                if (events.isEmpty()) {
                    resultAdapterList.add(W.baseTextWidget("Aktuálně nejsou žádné akce k dispozici.").apply {
                        paddingTopPx = getDp(0)
                    })
                }
                resultAdapterList.addAll(ListItemResolver.resolve(events.map { ListItem(it, null) }, navigator))

                if (c.showFavorite) {
                    // Caption and notice depend on the guid set read at the start of `showData`,
                    // while the items below come from the database rows in `it.third`.
                    resultAdapterList.add(W.listHeaderWidget("Oblíbené", false, buttonCaption = if (favorites.isNullOrEmpty()) "" else "Zobrazit vše") {
                        navigator?.navigate(FavoriteFragment())
                    })
                    if (favorites.isNullOrEmpty()) resultAdapterList.add(W.baseTextWidget("Aktuálně nejsou žádné oblíbené k dispozici. Obsah do oblíbených můžete přidat srdíčkem vpravo nahoře.").apply {
                        paddingTopPx = getDp(0)
                    })
                    resultAdapterList.addAll(ListItemResolver.resolve(it.third.map { ListItem(it, null) }, navigator))
                }
                // The `?.` skips the update when the provider has no adapter yet.
                w.adapter?.updateData(resultAdapterList)
            }
        })
    }
}
