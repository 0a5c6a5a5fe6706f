package cz.jalmevel.cityguide.preparator

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

/**
 * Sends the signed-in user's Firebase ID token as "Authorization: Bearer <token>"; requests made
 * while nobody is signed in, or whose token cannot be had, go out without it.
 */
class FirebaseAuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // getIdToken(false) gives the cached token and refreshes it only once it has expired.
        val token = FirebaseAuth.getInstance().currentUser?.let { user ->
            try {
                // OkHttp runs interceptors off the main thread, where waiting for the task is allowed.
                Tasks.await(user.getIdToken(false)).token
            } catch (e: Exception) {
                // A failure to get a token does not fail the request; it goes out without the
                // header.
                Timber.w(e, "No ID token for %s", request.url)
                null
            }
        }
        // header() replaces any Authorization header the request already has.
        return chain.proceed(
            if (token.isNullOrBlank()) request
            else request.newBuilder().header(HEADER, "Bearer $token").build()
        )
    }

    companion object {
        const val HEADER = "Authorization"
    }
}
