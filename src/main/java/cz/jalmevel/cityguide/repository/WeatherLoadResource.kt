/*
 * Loads weather for one latitude and longitude as a network-only resource. createCall passes both
 * coordinates and the configured app id to the weather client and returns that client's LiveData
 * of the API response.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.WeatherResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class WeatherLoadResource(
    private val lat: Double, private val lon: Double
): NetworkOnlyResource<WeatherResponse>() {

    override fun createCall(): LiveData<ApiResponse<WeatherResponse>> {
        // The first three parameters of weather() keep their defaults
        return CityguideClient.weatherInstance.weather(lat = lat, lon = lon, appId = c.weatherAppId)
    }
}
