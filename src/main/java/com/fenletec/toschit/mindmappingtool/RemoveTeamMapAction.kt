/*
 * Removes the team map with the given access id from the cloud.
 */
package com.fenletec.toschit.mindmappingtool

class RemoveTeamMapAction(private val accessId: String, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The file name comes from whatever map is current when the action runs, not when it was
        // built.
        removeTeamMapFromCloud(accessId, activity, currentMap.fileName)
    }
}
