// Stand-in for Firebase Authentication's GoogleAuthProvider: makes the credential of a Google
// sign-in from its ID token.
package com.google.firebase.auth

object GoogleAuthProvider {
    /**
     * The access token is dropped here, while Firebase's Google credential keeps both tokens.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
