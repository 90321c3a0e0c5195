// Stand-in for Cloud Firestore's ListenerRegistration: stops a snapshot listener.
package com.google.firebase.firestore

interface ListenerRegistration {
    fun remove()
}
