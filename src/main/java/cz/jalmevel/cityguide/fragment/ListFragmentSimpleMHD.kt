/*
 * Shows the upcoming public-transport departures for one stop and keeps them current while the
 * screen is visible. The item passed through newInstance arrives in the arguments, and
 * onActivityCreated takes the screen title and stop id from it. From onResume until onPause, a
 * main-thread Handler runs a self-reposting task that calls showData. showData requests the
 * departures and rebuilds the whole list from the reply: alert headers, then one row per parsed
 * departure, then either an empty-state text or a footer. The options menu adds a manual refresh
 * and a favourite toggle whose change can be undone from a snackbar.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.EtAnimator
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.widget.ListItemWidgetMHD
import cz.jalmevel.cityguide.widget.NoDataWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import timber.log.Timber

class ListFragmentSimpleMHD : BaseDynamicWidgetFragmentV2() {

    /**
     * Refresh icon whose animation marks a background reload; the menu items are only created when
     * its drawable exists.
     */
    val animator = EtAnimator(R.drawable.icon_refresh_anim_2)

    /**
     * Decoded from field 4 of a departure row and used only to pick the delay colour.
     */
    enum class DelayType {
        NORMAL, DELAYED, ONTIME
    }

    private var busStopId: String? = null
    private var mhdHandler: Handler? = null

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as MainActivity).handleBottomNavigation(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Handler is bound to the main looper, so updateMHDTask, and the showData call inside
        // it, run on the UI thread.
        mhdHandler = Handler(Looper.getMainLooper())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The title and stop id are set before the superclass call runs; any failure while reading
        // the arguments leaves them at their previous values.
        try {
            (arguments?.getSerializable("BUNDLE_KEY_ITEM") as? ItemFull)?.let { itemFull ->
                sectionTitle = itemFull.title ?: getString(R.string.app_name)
                // Without a BUSSTOP_ID attribute busStopId stays null and showData sends no
                // request; it then clears the loading view itself.
                busStopId = itemFull.attributes.firstOrNull { it.type == AttributeType.BUSSTOP_ID.value }?.value
            }
        } catch (e: Exception) {
            //nothing
        }

        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        if (animator.refreshDrawable != null) {
            // The manual refresh takes the same path as the timed one.
            createMenuItem("Aktualizovat", animator.refreshDrawable) {
                showData()
            }

            if (c.showFavorite) {
                arguments?.getLong("ITEM_GUID")?.let { itemGuid ->
                    etDrawable(R.drawable.icon_srdce_00, etColor(R.color.toolbarMenuItemTint))?.let { drawableEmpty ->
                        etDrawable(R.drawable.icon_srdce_thoseg, etColor(R.color.toolbarMenuItemTint))?.let { drawableFill ->
                            favItem = createMenuItem("Oblíbené", drawableEmpty) {
                                // Each branch changes the stored favourite and the icon together,
                                // and its undo action reverses both.
                                if (CityguidePrefs.favoriteItems.contains(itemGuid)) { //contains --> remove
                                    CityguidePrefs.removeFavoriteItem(itemGuid)
                                    favItem?.icon = drawableEmpty
                                    showUndoSnackbar("Obsah odebrán z oblíbených.") {
                                        CityguidePrefs.addFavoriteItem(itemGuid)
                                        favItem?.icon = drawableFill
                                    }

                                } else { //not contains --> add
                                    CityguidePrefs.addFavoriteItem(itemGuid)
                                    favItem?.icon = drawableFill
                                    showUndoSnackbar("Obsah přidán do oblíbených.") {
                                        CityguidePrefs.removeFavoriteItem(itemGuid)
                                        favItem?.icon = drawableEmpty
                                    }
                                }
                            }
                            // Sets the starting icon from the stored favourites, so the heart
                            // matches the saved state whenever the menu is built.
                            favItem?.icon = if (CityguidePrefs.favoriteItems.contains(itemGuid)) {
                                drawableFill
                            } else {
                                drawableEmpty
                            }
                        }
                    }
                }
            }
        }
    }

    override fun showData() {
        // This is true when no departure row is shown yet, including when the adapter or model is
        // null, because null != true. A first load then shows the full loading view, and later
        // reloads only animate the refresh icon.
        val isFromEmpty = w.adapter?.model?.any { it is ListItemWidgetMHD } != true

        if (isFromEmpty) {
            w.showLoading()
        } else {
            animator.startRefreshAnimation()
        }
        busStopId?.let { bsId ->
            CityguideClient.instance.getBusDeparts(c.departsUrl, bsId, "16").observeOnce(
                    Observer { response: ApiResponse<CityguidePreparatorResponse> ->
                        if (response is ApiSuccessResponse) {
                            // Each successful reply builds a new model and replaces the adapter
                            // data, so rows never pile up across refreshes.
                            MyDynamicWidgetListModel().apply {
                                val entities = response.body?.entities
                                entities?.let { ents ->
                                    ents.extractAttrs(AttributeType.BUSSTOP_ALERT)?.forEach { attr ->
                                        attr.value?.let { bsa ->
                                            if (!bsa.isBlank()) {
                                                // Alerts are added first, so every non-blank alert
                                                // appears as a header above the departures.
                                                this.add(W.departsDepartsHeader(bsa))
                                            }
                                        }
                                    }
                                }
                                // Each departure value is a semicolon-separated row.
                                entities?.extractAttrs(AttributeType.BUSSTOP_DEPART)?.forEach { depart ->
                                    depart.value
                                            ?.split(";")
                                            ?.let { departsList ->
                                                if (departsList.size >= 5) {
                                                    this.add(parseAndGetWidget(departsList))
                                                }
                                            }
                                }

                                // Alert headers count toward size. A reply with alerts but no
                                // departures therefore gets the footer, not the no-departures
                                // text.
                                if (this.size < 1) {
                                    this.add(W.baseTextWidget("Žádný odjezd v nejbližších třech hodinách."))
                                } else {
                                    this.add(W.departsFooterRopid())
                                }
                            }.let {
                                w.adapter?.updateData(it)
                            }

                        } else if (response is ApiErrorResponse) {
                            // Only a network-unavailable error replaces the list; other errors are
                            // logged and the current rows stay on screen.
                            if (response.isNetworkUnavailable) {
                                w.adapter?.apply {
                                    val itemsModel = MyDynamicWidgetListModel()
                                    val noDataWidget = NoDataWidget().apply {
                                        text = getString(R.string.error_no_internet_general)
                                    }
                                    itemsModel.add(noDataWidget)
                                    updateData(itemsModel)
                                }
                                // Called right after the no-internet widget is shown.
                                registerRefreshObserver()
                            } else {
                                Timber.i("MHD: not success")
                            }
                        } else {
                            Timber.i("MHD: not success 2")
                        }
                        // Clears whichever indicator was started at the top of this call, using
                        // the isFromEmpty value captured before the request.
                        if (isFromEmpty) {
                            w.hideLoading()
                        } else {
                            animator.stopRefreshAnimation()
                        }
                    })
        } ?: w.hideLoading()
    }

    // depart fields: line number; title; subtitle; delay; delay type; low-floor flag
    fun parseAndGetWidget(depart: List<String>): ListItemWidgetMHD {
        // Codes "0", "1" and "2" map to on time, normal and delayed; any other value falls back to
        // NORMAL. For example, "2" gives DELAYED and so the red delay colour.
        val delayType = when (depart[4]) {
            "0" -> DelayType.ONTIME;
            "1" -> DelayType.NORMAL;
            "2" -> DelayType.DELAYED
            else -> DelayType.NORMAL
        }
        return ListItemWidgetMHD().apply {
            busNumber = depart[0]
            titleText = depart[1]
            // A non-blank subtitle field is used as is; otherwise one is built from the delay
            // field.
            subtitleText = handleSubtitle(depart)
            delayText = depart[3]
            delayColor = appContext.getETColor(when (delayType) {
                DelayType.ONTIME -> R.color.departsGreen
                DelayType.DELAYED -> R.color.departsRed
                else -> R.color.departsBlack
            })
            // Index 5 is read with getOrNull, so a five-field row yields false instead of
            // throwing.
            isAccesible = depart.getOrNull(5) == "1"
            paddingBottomPx = 0.dp
            paddingTopPx = 0.dp
            paddingRightPx = 0.dp
            paddingLeftPx = 0.dp
        }
    }

    private fun handleSubtitle(depart: List<String>): String {
        if (!depart[2].isBlank()) {
            return depart[2]
        }

        try {
            val sb = StringBuilder()
            // A five-field row has no low-floor flag; it is then treated as not accessible.
            if (depart.getOrNull(5) == "1") {
                sb.append("Nízkopodlažní, ")
            }

            sb.append("Odjezd v ")

            // A relative time is turned into a clock time. For example, "5 min" becomes "5 " after
            // removing "min", trims to 5, and at 14:58 gives "Odjezd v 15:03". Any other text is
            // appended unchanged.
            if (depart[3].contains("min")) {
                val minutesRaw = depart[3]
                val minutesText = minutesRaw.replace("min", "")
                val minutes = Integer.parseInt(minutesText.trim())
                sb.append(DateTime.now().plusMinutes(minutes).toString(DateTimeFormat.forPattern("HH:mm")))

            } else {
                sb.append(depart[3])
            }
            return sb.toString()

        } catch (e: Exception) {
            // A number that cannot be parsed, such as "za pět min", makes parseInt throw, so the
            // subtitle is empty rather than half built.
            return ""
        }
    }

    override fun onResume() {
        super.onResume()
        // The first run happens immediately on resume, and each run then schedules the next one.
        mhdHandler?.post(updateMHDTask)
    }

    override fun onPause() {
        // This removes the pending repost. Without it, the chain would keep calling showData after
        // the fragment has paused.
        mhdHandler?.removeCallbacks(updateMHDTask)
        super.onPause()
    }

    /**
     * Lazy creation keeps a single Runnable instance. removeCallbacks matches by instance, so
     * onPause cancels the same object that run() reposts.
     */
    private val updateMHDTask: Runnable by lazy {
        object : Runnable {
            override fun run() {
                showData()
                // Rescheduling after each call makes showData repeat at this interval for as long
                // as the chain is not removed.
                mhdHandler?.postDelayed(this, c.refreshTimeOfMHDDepartsMS)
            }
        }
    }
    var favItem: MenuItem? = null

    companion object {

        fun newInstance(item: ItemFull): ListFragmentSimpleMHD {
            return ListFragmentSimpleMHD().apply {
                // The whole item supplies the title and stop id, while the separate guid is the
                // key for the favourite toggle.
                arguments = Bundle().apply {
                    putSerializable("BUNDLE_KEY_ITEM", item)
                    putLong("ITEM_GUID", item.guid)
                }
            }
        }

    }

}
