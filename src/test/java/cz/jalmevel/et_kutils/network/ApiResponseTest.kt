/*
 * Checks how ApiResponse.create turns Retrofit responses and thrown exceptions into
 * ApiErrorResponse values. It then runs a NetworkOnlyResource against the local server to see the
 * states its LiveData emits for a refused call.
 */
package cz.jalmevel.et_kutils.network

import android.os.Looper
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource
import cz.jalmevel.et_kutils.network.vo.Resource
import java.net.SocketTimeoutException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import retrofit2.Response

class ApiResponseTest : AppTest() {

    @Test
    fun failedCallsGiveTheCodeAndTheBodyOrMessage() {
        assertEquals(ApiErrorResponse<String>(500, "Server down"), ApiResponse.create(Response.error<String>(500, "Server down".toResponseBody())))
        // A blank error body falls back to the message Retrofit's Response.error gives,
        // "Response.error()".
        assertEquals(ApiErrorResponse<String>(404, "Response.error()"), ApiResponse.create(Response.error<String>(404, " ".toResponseBody())))
        // A success without a body is still an error, and it keeps its 204 code.
        assertEquals(ApiErrorResponse<String>(204, "Empty response body"), ApiResponse.create(Response.success<String>(204, null)))
        // Exceptions carry code -1. The timeout also sets the third flag, unlike the
        // IllegalStateException below, whose missing message becomes its simple class name.
        assertEquals(ApiErrorResponse<String>(-1, "timeout", true), ApiResponse.create<String>(SocketTimeoutException("timeout")))
        assertEquals(ApiErrorResponse<String>(-1, "IllegalStateException"), ApiResponse.create<String>(IllegalStateException()))
    }

    @Test
    fun resourceOfACallTheServerRefusesEndsInErrorWithItsText() {
        val states = mutableListOf<Resource<String>>()
        object : NetworkOnlyResource<String>() {
            // The path nothing has no route on the local server, which answers 404 with the text
            // the error state must carry.
            override fun createCall() = CityguideClient.surveyInstance.getGeojson("${c.clientBaseUrl}nothing")
        }.asLiveData().observeForever { states.add(it) }
        // Up to 100 rounds of idling the main looper and waiting 30 ms, about 3 s in all, stopping
        // once both states have arrived.
        repeat(100) { if (states.size < 2) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) } }
        assertEquals(listOf(Resource.loading<String>(), Resource.error("No service for /services/city/nothing")), states)
    }
}
