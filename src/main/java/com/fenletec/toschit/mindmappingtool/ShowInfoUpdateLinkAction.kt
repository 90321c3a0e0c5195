/*
 * A callable that publishes a link change to the team when the map has a public link, then always
 * refreshes the link header.
 */
package com.fenletec.toschit.mindmappingtool

import android.widget.TextView

import kotlin.jvm.internal.Ref

class ShowInfoUpdateLinkAction(
    private val activity: MainActivity,
    private val linkLevel: Ref.LongRef,
    private val title: TextView
) : () -> Unit {

    override fun invoke(): Unit {
        updateLink()
    }

    fun updateLink() {
        if(currentMap.additional[MAIndex.PublicLink.index] != "") {
            activity.writeTeamUpdate(ChangesTypes.linkChange, currentMap.additional[MAIndex.PublicLink.index] as String)
        }
        updateLinkHeader(linkLevel, title, activity)
    }
}
