// Stand-in for Firebase Realtime Database's ValueEventListener: told the value at a path of the
// local tree, on the main thread.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    /** The local tree has no access rules, so nothing in this stand-in calls it. */
    fun onCancelled(error: DatabaseError)
}
