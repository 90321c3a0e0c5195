/*
 * Cancels a first join by link from the loading dialog: it sets the shared canceled flag that
 * FirstJoinByLinkListener checks, closes the dialog and opens the offline maps menu.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.R
import kotlin.jvm.internal.Ref

/** Aktion des Ladedialogs: Beitritt abbrechen und zur Offline-Kartenübersicht wechseln. */
internal class FirstJoinLoadingDialogAction(
    private val canceled: Ref.BooleanRef,
    private val fragment: OnlineMenuFragment
) : (TextView, AlertDialog) -> Unit {
    override fun invoke(status: TextView, dialog: AlertDialog) {
        canceled.element = true
        dialog.dismiss()
        fragment.navigation.navigate(R.id.offlineMapsMenu)
    }
}
