package com.fenletec.toschit.mindmappingtool

import android.widget.TextView

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class ShowInfoUpdateLinkAction(
    private val activity: MainActivity,
    private val ac: Ref.LongRef,
    private val title: TextView
) : Lambda<Unit?>(0),  Function0<Unit?> {

    override fun invoke(): Unit {
        updateLink()
    }

    fun updateLink() {
        // A team update is written only when a public link exists. The header is refreshed either
        // way.
        if(currentMap.additional[MAIndex.PublicLink.index] != "") {
            activity.writeTeamUpdate(ChangesTypes.linkChange, currentMap.additional[MAIndex.PublicLink.index] as String)
        }
        updateLinkHeader(ac, title, activity)
    }
}
