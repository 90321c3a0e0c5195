/*
 * Waits for one realtime database read, then shows the info screen. It pairs that read with
 * Firestore documents that were fetched earlier and passed in when the listener was built.
 */
package com.fenletec.toschit.mindmappingtool

import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.QuerySnapshot

class InfoScreenListener(private val activity: MainActivity, private val snapshot: QuerySnapshot) :
    ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        // A failed or denied read shows the database's error message and does not open the screen.
        Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        activity.showInfoScreen(snapshot.documents, dataSnapshot)
    }
}
