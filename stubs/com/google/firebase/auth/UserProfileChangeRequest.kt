// Stand-in for Firebase Authentication's UserProfileChangeRequest: a change of the user's profile.
package com.google.firebase.auth

import android.net.Uri

class UserProfileChangeRequest private constructor(internal val setsDisplayName: Boolean, val displayName: String?) {

    class Builder {
        private var setsDisplayName = false
        private var displayName: String? = null

        fun setDisplayName(displayName: String?): Builder {
            setsDisplayName = true
            this.displayName = displayName
            return this
        }

        /** No user of the app reads a photo back, so none is kept. */
        fun setPhotoUri(photoUri: Uri?): Builder = this

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(setsDisplayName, displayName)
    }
}
