/*
 * Navigates the fragment to the offline maps menu when invoked and changes no other state.
 */
package com.fenletec.toschit.mindmappingtool.menu

import com.fenletec.toschit.mindmappingtool.R

/** Wechselt zur Offline-Kartenübersicht. */
internal class OpenOfflineMapsAction(
    private val fragment: OnlineMenuFragment
) : () -> Unit {
    override fun invoke() {
        fragment.navigation.navigate(R.id.offlineMapsMenu)
    }
}
