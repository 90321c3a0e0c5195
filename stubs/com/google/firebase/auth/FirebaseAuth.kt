// Stand-in for Firebase Authentication: signs in the Google account whose ID token it is handed,
// with no password or token check; the user stays signed in until signOut (in this process).
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.security.MessageDigest

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    val uid: String? get() = currentUser?.uid

    /**
     * Reads the account from the ID token's claims ("sub", "email", "name"); the uid is derived
     * from the account id, so the same account always gets the same uid. Fails for a token that
     * is no readable ID token.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val payload = credential.idToken!!.split('.')[1]
        val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
        val digest = MessageDigest.getInstance("SHA-256").digest(("google.com:" + claims.getString("sub")).toByteArray())
        val user = FirebaseUser(
            digest.joinToString("") { "%02x".format(it) }.take(28),
            claims.optString("name").ifEmpty { null },
            claims.getString("email")
        )
        currentUser = user
        // The task is already complete here, while Firebase completes it only after a network
        // round trip.
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(IllegalArgumentException("The credential holds no readable Google ID token", e))
    }

    /**
     * This only clears currentUser; Firebase's signOut also tells any AuthStateListener, and this
     * stub has no way to add one.
     */
    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
