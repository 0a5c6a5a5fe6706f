// Stand-in for firebase-auth (com.google.firebase.auth.UserProfileChangeRequest), which no
// registry serves here: the profile fields FirebaseUser.updateProfile applies.
package com.google.firebase.auth

class UserProfileChangeRequest private constructor(
    val displayName: String?,
    internal val isDisplayNameSet: Boolean
) {
    /**
     * This builder has no photo URI setter, unlike firebase-auth.
     */
    class Builder {
        private var displayName: String? = null
        private var displayNameSet = false

        /** A null name clears the user's display name. */
        fun setDisplayName(displayName: String?): Builder = apply {
            this.displayName = displayName
            displayNameSet = true
        }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName, displayNameSet)
    }
}
