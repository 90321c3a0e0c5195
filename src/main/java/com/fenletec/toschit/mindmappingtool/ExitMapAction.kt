/*
 * Leaves the open map and then runs the given callback. For team maps it first ends the live
 * session, blanks this user's status entry in the realtime database and drops the database
 * reference. Map state is reset only after that, and the callback always runs last.
 */
package com.fenletec.toschit.mindmappingtool

class ExitMapAction(private val isTeamMap: Boolean, private val doAfter: () -> Unit) : () -> Unit {
    override fun invoke() {
        if (isTeamMap) {
            stopTeamMapSession()
            MainActivity.realTimeDatabase?.getReference("/UsersStatus/${mAuth!!.uid}")?.setValue("")
            MainActivity.realTimeDatabase = null
        }
        MainActivity.resetMapValues()
        doAfter()
    }
}
