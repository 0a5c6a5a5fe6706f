package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData

import cz.jalmevel.cityguide.preparator.WeatherResponse
import cz.jalmevel.et_kutils.network.vo.Resource

/**
 * The weather forecast for the weather widget, fetched anew on every call.
 */
class WeatherRepository {

    /**
     * Each call builds a new resource, so separate calls share no result or cache.
     */
    fun loadWeather(latitude: Double, longitude: Double): LiveData<Resource<WeatherResponse>> =
        WeatherLoadResource(latitude, longitude).asLiveData()
}
