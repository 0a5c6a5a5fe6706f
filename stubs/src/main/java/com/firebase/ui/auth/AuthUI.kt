// Stand-in for firebase-ui-auth (com.firebase.ui.auth.AuthUI), which no registry serves here.
// A plain sign-in service: it describes the chosen providers in a sign-in Intent, but no sign-in
// screen answers that Intent here, so nobody gets signed in through it (tests sign in with
// FirebaseAuth.signInForTest).
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {

    /** One sign-in provider offered on the sign-in screen. */
    class IdpConfig private constructor(
        val providerId: String,
        val permissions: List<String>,
        val emailLinkSignIn: Boolean,
        val actionCodeSettings: ActionCodeSettings?
    ) {
        class EmailBuilder {
            private var emailLinkSignIn = false
            private var actionCodeSettings: ActionCodeSettings? = null

            fun enableEmailLinkSignIn(): EmailBuilder = apply { emailLinkSignIn = true }

            fun setActionCodeSettings(actionCodeSettings: ActionCodeSettings): EmailBuilder = apply {
                this.actionCodeSettings = actionCodeSettings
            }

            /**
             * FirebaseUI rejects email-link sign-in without ActionCodeSettings whose
             * handleCodeInApp is true; this build does not check it.
             */
            fun build(): IdpConfig = IdpConfig(EMAIL_PROVIDER, emptyList(), emailLinkSignIn, actionCodeSettings)
        }

        class FacebookBuilder {
            private var permissions: List<String> = emptyList()

            fun setPermissions(permissions: List<String>): FacebookBuilder = apply { this.permissions = permissions }

            fun build(): IdpConfig = IdpConfig(FACEBOOK_PROVIDER, permissions, false, null)
        }

        class GoogleBuilder {
            fun build(): IdpConfig = IdpConfig(GOOGLE_PROVIDER, emptyList(), false, null)
        }
    }

    inner class SignInIntentBuilder {
        private var providers: List<IdpConfig> = emptyList()

        /**
         * Unlike FirebaseUI, this does not reject a provider given twice.
         */
        fun setAvailableProviders(idpConfigs: List<IdpConfig>): SignInIntentBuilder = apply { providers = idpConfigs }

        /** The Intent names the offered providers, in the given order, in [EXTRA_PROVIDERS]. */
        fun build(): Intent = Intent(ACTION_SIGN_IN)
            .putStringArrayListExtra(EXTRA_PROVIDERS, ArrayList(providers.map { it.providerId }))
    }

    fun createSignInIntentBuilder(): SignInIntentBuilder = SignInIntentBuilder()

    /** Signs the current user out of FirebaseAuth; the task completes at once. */
    fun signOut(context: Context): Task<Void> {
        FirebaseAuth.getInstance().signOut()
        return Tasks.forResult<Void>(null)
    }

    companion object {
        const val EMAIL_PROVIDER = "password"
        const val FACEBOOK_PROVIDER = "facebook.com"
        const val GOOGLE_PROVIDER = "google.com"

        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        const val EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS"

        private val sharedInstance: AuthUI by lazy { AuthUI() }

        @JvmStatic
        fun getInstance(): AuthUI = sharedInstance
    }
}
