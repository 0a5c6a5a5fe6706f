/*
 * Shows a five-slot weather forecast card in a dynamic widget list, loading data on demand and
 * caching it on the widget instance. bind chooses between a network load and a redraw from the
 * cached weatherResponse. getWeather writes that cache on success and then calls refreshView,
 * which reads it and fills the day, icon and temperature views. getImage and getTempText turn
 * single forecast fields into what each slot displays, and each loading status leaves exactly one
 * of the progress, refresh and content layouts visible.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.drawable.Drawable
import android.widget.LinearLayout

import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.WeatherResponse
import cz.jalmevel.cityguide.repository.WeatherRepository
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

import kotlinx.android.synthetic.main.widget_weather.view.*

import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

class WeatherWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_weather
    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null
    /**
     * Cache of the last successful load; it stays null until the first SUCCESS, so a rebind after
     * that redraws without a new request.
     */
    var weatherResponse: WeatherResponse? = null

    /**
     * A null cache starts a load, otherwise the stored forecast is redrawn into this holder;
     * either way the refresh layout gets its click listener again, and each click starts a fresh
     * load.
     */
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        lastHolder = holder

        if (weatherResponse == null)
            getWeather(holder)
        else
            refreshView(holder)

        holder.itemView.findViewById<LinearLayout>(R.id.refreshLayout).setOnClickListener {
            getWeather(holder)
        }
    }

    /**
     * The view's context is cast to MainActivity to observe the result, so this widget must be
     * shown inside that activity or the cast throws.
     */
    fun getWeather(holder: MyDynamicWidget.DynamicViewHolder) {
        val v = holder.itemView

        lets(
            c.weatherDefaultLatitude,
            c.weatherDefaultLongitude
        ) { latitude, longitude ->
            WeatherRepository()
                .loadWeather(latitude = latitude, longitude = longitude)
                .observeOnceWhenFinished(v.context as MainActivity, Observer<Resource<WeatherResponse>> { resource ->
                    when (resource.status) {
                        // While loading, only the progress layout is visible.
                        Status.LOADING -> {
                            v.progressBarLayout.visible(true)
                            v.refreshLayout.visible(false)
                            v.contentLayout.visible(false)
                        }
                        Status.SUCCESS -> {
                            v.progressBarLayout.visible(false)
                            v.refreshLayout.visible(false)
                            v.contentLayout.visible(true)

                            // Stored before refreshView runs, because refreshView reads only this
                            // field and never the resource itself.
                            weatherResponse = resource.data

                            refreshView(holder)
                        }
                        else -> {
                            // Any status other than LOADING and SUCCESS shows the refresh layout,
                            // whose click listener set in bind retries the load.
                            v.progressBarLayout.visible(false)
                            v.refreshLayout.visible(true)
                            v.contentLayout.visible(false)
                        }
                    }
                })
        }
    }

    fun refreshView(holder: MyDynamicWidget.DynamicViewHolder) {
        val v = holder.itemView

        // Entries at index 0 to 4 fill the five fixed slots and extra entries are skipped; with
        // fewer than five, the remaining slots keep whatever they showed before, and a null
        // response or list leaves every slot untouched.
        weatherResponse?.list?.forEachIndexed { index, day ->
            when (index) {
                0 -> {
                    // dt is in seconds and Date expects milliseconds, so a dt of 86400 becomes
                    // 86400000; a missing dt falls back to 0, the start of the epoch.
                    v.day1TextView.text =
                        Date((day.dt ?: 0L) * 1000L).toString("EE").toUpperCase(Locale.getDefault())
                    v.day1ImageView.setImageDrawable(getImage(day?.weather?.firstOrNull()?.id))
                    v.temperature1TextView.text = getTempText(day?.temp)
                }
                1 -> {
                    v.day2TextView.text =
                        Date((day.dt ?: 0L) * 1000L).toString("EE").toUpperCase(Locale.getDefault())
                    v.day2ImageView.setImageDrawable(getImage(day?.weather?.firstOrNull()?.id))
                    v.temperature2TextView.text = getTempText(day?.temp)
                }
                2 -> {
                    v.day3TextView.text =
                        Date((day.dt ?: 0L) * 1000L).toString("EE").toUpperCase(Locale.getDefault())
                    v.day3ImageView.setImageDrawable(getImage(day?.weather?.firstOrNull()?.id))
                    v.temperature3TextView.text = getTempText(day?.temp)
                }
                3 -> {
                    v.day4TextView.text =
                        Date((day.dt ?: 0L) * 1000L).toString("EE").toUpperCase(Locale.getDefault())
                    v.day4ImageView.setImageDrawable(getImage(day?.weather?.firstOrNull()?.id))
                    v.temperature4TextView.text = getTempText(day?.temp)
                }
                4 -> {
                    v.day5TextView.text =
                        Date((day.dt ?: 0L) * 1000L).toString("EE").toUpperCase(Locale.getDefault())
                    v.day5ImageView.setImageDrawable(getImage(day?.weather?.firstOrNull()?.id))
                    v.temperature5TextView.text = getTempText(day?.temp)
                }
            }
        }
    }

    /**
     * Rounds day and night to whole degrees joined by a bar, so 21.6 and 12.4 give "22|12"; a
     * missing temp or a missing value appears as the text null.
     */
    fun getTempText(temp: WeatherResponse.Day.Temp?) =
        "${temp?.day?.roundToInt()}|${temp?.night?.roundToInt()}"

    // Maps a weather condition id to its icon
    fun getImage(id: Int?): Drawable? =
        when (id) {
            // Exact ids are checked before the ranges: 801 yields the cloud-sun icon, 550 the rain
            // icon and 250 the storm icon, while 599, 699, null or any other id outside the listed
            // ids and ranges returns no drawable. Every icon is tinted with the same primary
            // colour.
            800 -> getETDrawable(
                appContext,
                R.drawable.sunny_icon,
                getETColor(
                    appContext,
                    R.color.primaryEtColor
                )
            )
            801, 802 -> getETDrawable(
                appContext,
                R.drawable.cloud_sun_icon,
                getETColor(
                    appContext,
                    R.color.primaryEtColor
                )
            )
            803, 804 -> getETDrawable(
                appContext,
                R.drawable.cloud_icon,
                getETColor(
                    appContext,
                    R.color.primaryEtColor
                )
            )
            in 300..598 -> getETDrawable(
                appContext,
                R.drawable.rain_icon,
                getETColor(
                    appContext,
                    R.color.primaryEtColor
                )
            )
            in 600..698 -> getETDrawable(
                appContext,
                R.drawable.snow_icon,
                getETColor(
                    appContext,
                    R.color.primaryEtColor
                )
            )
            in 700..799 -> getETDrawable(
                appContext,
                R.drawable.fog_icon,
                getETColor(
                    appContext,
                    R.color.primaryEtColor
                )
            )
            in 200..299 -> getETDrawable(
                appContext,
                R.drawable.storm_icon,
                getETColor(
                    appContext,
                    R.color.primaryEtColor
                )
            )
            else -> null
        }
}
