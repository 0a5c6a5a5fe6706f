// Stand-in for firebase-auth (com.google.firebase.auth.GetTokenResult), which no registry serves
// here: the result of FirebaseUser.getIdToken.
package com.google.firebase.auth

/**
 * This holds only the token; firebase-auth's result also carries claims and expiry.
 */
class GetTokenResult internal constructor(val token: String?)
