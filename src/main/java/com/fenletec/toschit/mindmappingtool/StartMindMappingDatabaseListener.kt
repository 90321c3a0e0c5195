package com.fenletec.toschit.mindmappingtool

import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class StartMindMappingDatabaseListener(private val activity: MainActivity) : ValueEventListener {

    /**
     * Cancellations are reported only when analytics is enabled.
     */
    override fun onCancelled(error: DatabaseError) {
        if(useAnalytics) {
            recordException(error.toException())
        }
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        // The snapshot holds a Long, or nothing once the entry is removed, which changes nothing
        // here. The user is notified only when the access level actually changes.
        val level = snapshot.value as Long? ?: return
        if(level != currentTeamMapAccessLevel) {
            currentTeamMapAccessLevel = level
            Toast.makeText(activity, activity.getString(R.string.value_new_access_level, convertLongToAccessLevelString(currentTeamMapAccessLevel)), Toast.LENGTH_LONG).show()
            // the level decides what the fields allow (teamMapAllows)
            activity.createMap(currentMap)
        }
    }
}
