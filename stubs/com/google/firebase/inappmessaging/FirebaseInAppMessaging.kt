// Stand-in for Firebase In-App Messaging: there are no campaigns on this machine, so it shows and
// collects nothing.
package com.google.firebase.inappmessaging

class FirebaseInAppMessaging private constructor() {

    /** Nothing is collected here, so the setting changes nothing. */
    fun setAutomaticDataCollectionEnabled(enabled: Boolean) {
    }

    companion object {
        private val instance = FirebaseInAppMessaging()

        @JvmStatic
        fun getInstance(): FirebaseInAppMessaging = instance
    }
}
