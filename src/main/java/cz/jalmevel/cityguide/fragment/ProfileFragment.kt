package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.UserInfo
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.toPlainTextRequestBody
import cz.jalmevel.et_kutils.toast

/**
 * The user's profile: the sign-in (name, e-mail, sign-out) and the account of the city's services
 * (login and registration), whose data prefill e.g. the booking form. The rows are built by
 * [ProfileDataObserver] on every change of the signed-in user.
 */
open class ProfileFragment : BaseDynamicWidgetFragmentV2() {

    val auth: FirebaseAuth = FirebaseAuth.getInstance()

    /** The signed-in user, set on every sign-in and sign-out, and again after an account change. */
    val user: LiveData<FirebaseUser?>
        get() = userData
    private val userData = MutableLiveData<FirebaseUser?>()

    /**
     * postValue can be called from any thread. Registering the listener reports the current state
     * at once, so the user gets a first value.
     */
    private val authStateListener = FirebaseAuth.AuthStateListener { userData.postValue(it.currentUser) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.profile_title)
        // Added in onCreate and removed in onDestroy, so the user follows the auth state for the
        // fragment's whole life, also while it has no view.
        auth.addAuthStateListener(authStateListener)
    }

    override fun onDestroy() {
        auth.removeAuthStateListener(authStateListener)
        super.onDestroy()
    }

    override fun showData() {
        // Bound to the view's lifecycle, so each new view gets its own observer and the current
        // user.
        user.observe(viewLifecycleOwner, ProfileDataObserver(this))
    }

    /** Builds the rows again for the same user, e.g. after a login. */
    fun refresh() {
        // setValue redelivers even an unchanged user, so the rows are built again, e.g. with new
        // account data. It must run on the main thread.
        userData.value = auth.currentUser
    }

    /** Opens the sign-in screen of the configured providers; the auth state tells the result. */
    fun signIn() {
        val intent = AuthUI.getInstance().createSignInIntentBuilder()
            .setAvailableProviders(FirebaseAuthUtils.getAvailableProviders())
            .build()
        // When no activity can start the sign-in, the user is told.
        if (!startSafe(this, intent)) {
            context?.toast(getString(R.string.profile_sign_in_unavailable))
        }
    }

    fun signOut() {
        context?.let { AuthUI.getInstance().signOut(it) }
    }

    fun login(email: String, password: String) {
        // Both login and registration need a valid e-mail and a non-blank password.
        if (!ValidatorUtil.isEmailValid(email) || password.isBlank()) {
            context?.toast(getString(R.string.profile_account_fill_in))
            return
        }
        // The e-mail is trimmed before it is sent; the password goes as typed.
        showAccountResult(CityguideClient.jsonInstance.login(
            email.trim().toPlainTextRequestBody(),
            password.toPlainTextRequestBody()))
    }

    fun register(email: String, password: String, firstname: String, surname: String, phone: String) {
        if (!ValidatorUtil.isEmailValid(email) || password.isBlank()) {
            context?.toast(getString(R.string.profile_account_fill_in))
            return
        }
        // Name and phone are trimmed and may be empty.
        showAccountResult(CityguideClient.jsonInstance.registration(
            email.trim().toPlainTextRequestBody(),
            password.toPlainTextRequestBody(),
            firstname.trim().toPlainTextRequestBody(),
            surname.trim().toPlainTextRequestBody(),
            phone.trim().toPlainTextRequestBody()))
    }

    /** Drops the stored account. */
    fun logout() {
        // The stored account is dropped only on this device; nothing is sent.
        CityguidePrefs.userInfo = null
        refresh()
    }

    /** A login or registration answer: the account returned is kept, an error is told. */
    private fun showAccountResult(call: LiveData<ApiResponse<UserInfo>>) {
        w.showLoading()
        // Only the first answer is handled. Any answer that is neither success nor error just
        // hides the loading.
        observeOnce(call, Observer { response ->
            w.hideLoading()
            when (response) {
                is ApiSuccessResponse -> {
                    // The returned account replaces the stored one, and refresh shows it.
                    CityguidePrefs.userInfo = response.body
                    refresh()
                }
                is ApiErrorResponse -> context?.toast(
                    if (response.isNetworkUnavailable) getString(R.string.profile_account_offline)
                    else getString(R.string.profile_account_error, response.errorMessage)
                )
            }
        })
    }
}
