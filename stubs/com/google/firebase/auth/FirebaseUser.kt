// Stand-in for Firebase Authentication's FirebaseUser: the signed-in account.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, displayName: String?, val email: String?) {

    @Volatile
    var displayName: String? = displayName
        private set

    /** Applies the request's display name (when it sets one). */
    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        if (request.setsDisplayName) displayName = request.displayName
        // This task is already complete, while Firebase completes it only after the server has
        // saved the profile.
        return Tasks.forResult(null)
    }

    /** The profile is only kept here, so it is always up to date. */
    fun reload(): Task<Void> = Tasks.forResult(null)
}
