/*
 * Builds an independent copy of the open map under a new file name with ownership, access and
 * public link cleared, then saves it. If the open map's type is 100, it leaves that map and
 * reopens the app on the copy. Otherwise it only tells the user where the copy can be found.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Intent
import android.widget.Toast

class CopyMapAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val copiedMap = copyMindMap(currentMap)
        // The copy is saved as type 0, whatever type the source map had.
        copiedMap.mapType = 0
        copiedMap.fileName = "${currentMap.name} ${activity.getString(R.string.value_created_by, currentMap.publicName)}"
        copiedMap.ownerId = ""
        copiedMap.accessId = null
        // The size check skips maps whose additional list is too short to hold a public link slot,
        // which would otherwise throw.
        if (copiedMap.additional.size > MAIndex.PublicLink.index) copiedMap.additional[MAIndex.PublicLink.index] = ""
        activity.triggerSave(copiedMap, activity, true, true)
        // The flag ends up with its previous value
        val previousPreviewImageUpdateNeeded = MainActivity.previewImageUpdateNeeded
        MainActivity.previewImageUpdateNeeded = true
        MainActivity.previewImageUpdateNeeded = previousPreviewImageUpdateNeeded
        // The type is read from the source map before currentMap is reassigned on the next line.
        if (currentMap.mapType == 100) {
            currentMap = copiedMap
            activity.exitMap {
                // currentMap is set again after exitMap, because exiting runs resetMapValues
                // before this callback.
                currentMap = copiedMap
                val intent = Intent(activity, MainActivity::class.java)
                activity.startActivity(intent)
                if (useAnalytics) { firebaseAnalytics?.logEvent("OnlineMapCopied", null) }
                Toast.makeText(activity, activity.getString(R.string.text_copied_map_opened), Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.text_copy_available_in_main_menu), Toast.LENGTH_LONG).show()
        }
    }
}
