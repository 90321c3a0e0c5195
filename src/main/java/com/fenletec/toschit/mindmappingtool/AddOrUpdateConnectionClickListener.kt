/*
 * Forwards a click to MainActivity.handleAddOrUpdateConnectionClick with the dialog, activity and
 * two connections fixed when the listener was built.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class AddOrUpdateConnectionClickListener(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val pendingRef: Ref.ObjectRef<*>,
    private val connection: IndependentConnection,
    private val otherConnection: IndependentConnection
) : View.OnClickListener {
    override fun onClick(view: View) {
        // pendingRef is handed on as the holder itself, so any value stored in it reaches every
        // other holder of that Ref.
        MainActivity.handleAddOrUpdateConnectionClick(
            dialog, activity, pendingRef, connection, otherConnection, view
        )
    }
}
