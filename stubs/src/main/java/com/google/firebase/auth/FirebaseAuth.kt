// Stand-in for firebase-auth (com.google.firebase.auth.FirebaseAuth), which no registry serves
// here. A plain sign-in holder: nobody is signed in until a test's own signInForTest call signs a
// user in; the app code never calls signInForTest.
package com.google.firebase.auth

import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    /**
     * The listener is called at once with the current state and again on every sign-in and
     * sign-out.
     */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        // This runs on the calling thread before the method returns; firebase-auth posts it to the
        // main thread.
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /**
     * For tests only: signs in a user with the given data, replacing any signed-in user.
     * The user's ID token is [idToken].
     */
    fun signInForTest(
        uid: String,
        email: String? = null,
        displayName: String? = null,
        isEmailVerified: Boolean = true,
        idToken: String = "test-token-$uid"
    ): FirebaseUser {
        val user = FirebaseUser(uid, email, displayName, isEmailVerified, idToken)
        currentUser = user
        notifyListeners()
        return user
    }

    private fun notifyListeners() {
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val sharedInstance: FirebaseAuth by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = sharedInstance
    }
}
