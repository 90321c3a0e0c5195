/*
 * Wraps the fragment's startExplorer call as a function value with no arguments.
 */
package com.fenletec.toschit.mindmappingtool.menu

/** Startet den Explorer. */
internal class StartExplorerAction(
    private val fragment: OnlineMenuFragment
) : () -> Unit {
    override fun invoke() {
        fragment.startExplorer()
    }
}
