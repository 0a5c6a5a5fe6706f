// Stand-in for firebase-auth (com.google.firebase.auth.ActionCodeSettings), which no registry
// serves here: the settings of an email sign-in link (link URL, opened in the app, app package).
package com.google.firebase.auth

/**
 * Holds the email-link settings that a Builder collects. Here build() accepts a missing URL,
 * unlike Firebase, whose build() throws IllegalArgumentException when setUrl was never called.
 */
class ActionCodeSettings private constructor(
    val url: String?,
    val handleCodeInApp: Boolean,
    val androidPackageName: String?,
    val androidInstallApp: Boolean,
    val androidMinimumVersion: String?
) {
    class Builder {
        private var url: String? = null
        private var handleCodeInApp = false
        private var androidPackageName: String? = null
        private var androidInstallApp = false
        private var androidMinimumVersion: String? = null

        fun setUrl(url: String): Builder = apply { this.url = url }

        fun setHandleCodeInApp(status: Boolean): Builder = apply { handleCodeInApp = status }

        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?): Builder = apply {
            androidPackageName = packageName
            androidInstallApp = installIfNotAvailable
            androidMinimumVersion = minimumVersion
        }

        fun build(): ActionCodeSettings =
            ActionCodeSettings(url, handleCodeInApp, androidPackageName, androidInstallApp, androidMinimumVersion)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
