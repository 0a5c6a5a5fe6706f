/*
 * Builds FirebaseUI sign-in provider configs from the login types enabled in c.firebaseLoginTypes,
 * and reports whether a Firebase user is currently signed in.
 */
package cz.jalmevel.cityguide.utils

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.AuthUI.IdpConfig.EmailBuilder
import com.firebase.ui.auth.AuthUI.IdpConfig.FacebookBuilder
import com.firebase.ui.auth.AuthUI.IdpConfig.GoogleBuilder
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils.LoginTypes.EMAIL_LINK
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils.LoginTypes.FACEBOOK
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils.LoginTypes.GOOGLE
import cz.jalmevel.et_kutils.appContext

class FirebaseAuthUtils {
    enum class LoginTypes {
        FACEBOOK, GOOGLE, EMAIL_LINK
    }

    companion object {

        fun getAvailableProviders(): List<AuthUI.IdpConfig> {
            // Email-link sign-in needs handleCodeInApp set to true. The package name, with
            // installIfNotAvailable true and no minimum version, lets the link open the app.
            var actionCodeSettings = ActionCodeSettings.newBuilder()
                .setAndroidPackageName(appContext.packageName, true, null)
                .setHandleCodeInApp(true)
                .setUrl(c.deeplinkUrl)
                .build()

            val providers = ArrayList<AuthUI.IdpConfig>()

            // c.firebaseLoginTypes must be non-null, or !! throws. Providers are added in the
            // fixed order Facebook, Google, email link, whatever the configured order, and each
            // appears at most once. An empty set gives an empty list.
            c.firebaseLoginTypes!!.run {
                if (contains(FACEBOOK)) providers.add(FacebookBuilder().setPermissions(listOf("email")).build())
                if (contains(GOOGLE)) providers.add(GoogleBuilder().build())
                if (contains(EMAIL_LINK)) providers.add(EmailBuilder()
                    .enableEmailLinkSignIn()
                    .setActionCodeSettings(actionCodeSettings)
                    .build())
            }
            return providers
        }

        fun isAuthorized(): Boolean {
            // Requests the cached ID token; the result does not affect the returned value
            FirebaseAuth.getInstance().currentUser
                ?.getIdToken(false)
                ?.addOnCompleteListener { }
            // Answers synchronously from the cached user, without waiting for the token request.
            return FirebaseAuth.getInstance().currentUser != null
        }

    }

}
