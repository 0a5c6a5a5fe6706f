package cz.jalmevel.et_kutils.network.api

import java.io.IOException

import retrofit2.Response

/**
 * The outcome of a Retrofit call: [ApiSuccessResponse] or [ApiErrorResponse].
 */
abstract class ApiResponse<T> {
    companion object {
        /** A call that failed before any response, e.g. without a connection. */
        fun <T> create(error: Throwable): ApiErrorResponse<T> = ApiErrorResponse(
            errorCode = -1,
            errorMessage = error.message ?: error.javaClass.simpleName,
            isNetworkUnavailable = error is IOException
        )

        /** A 2xx response with a body is a success; anything else (an empty body too) an error. */
        fun <T> create(response: Response<T>): ApiResponse<T> {
            // body() is null for a non-2xx response, so only a 2xx with a body succeeds.
            val body = response.body()
            return if (response.isSuccessful && body != null) {
                ApiSuccessResponse(body)
            } else if (response.isSuccessful) {
                // E.g. a 204 No Content ends here as an error with code 204.
                ApiErrorResponse(response.code(), "Empty response body")
            } else {
                // string() reads the whole error body and consumes it; it cannot be read again.
                val errorBody = response.errorBody()?.string()
                // If the error body is empty, the HTTP reason phrase is used instead.
                ApiErrorResponse(
                    response.code(),
                    if (errorBody.isNullOrBlank()) response.message() else errorBody
                )
            }
        }
    }
}

data class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

/**
 * [errorCode] is the HTTP status, or -1 when no response came; [isNetworkUnavailable] is true for
 * an I/O failure (no connection, timeout).
 */
data class ApiErrorResponse<T>(
    val errorCode: Int,
    val errorMessage: String,
    val isNetworkUnavailable: Boolean = false
) : ApiResponse<T>()
