// Stand-in for firebase-auth (com.google.firebase.auth.FirebaseUser), which no registry serves
// here. A plain signed-in user created by FirebaseAuth.signInForTest; its tasks complete at once.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    val uid: String,
    email: String?,
    displayName: String?,
    isEmailVerified: Boolean,
    private val idToken: String
) {
    @Volatile
    var email: String? = email
        private set

    @Volatile
    var displayName: String? = displayName
        private set

    @Volatile
    var isEmailVerified: Boolean = isEmailVerified
        private set

    /** The token does not expire here, so [forceRefresh] gives the same token. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))

    /** Applies the fields the request sets; the others stay as they are. */
    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        if (request.isDisplayNameSet) displayName = request.displayName
        return Tasks.forResult<Void>(null)
    }

    /** No mail leaves this stand-in; the task completes successfully at once. */
    fun sendEmailVerification(): Task<Void> = Tasks.forResult<Void>(null)
}
