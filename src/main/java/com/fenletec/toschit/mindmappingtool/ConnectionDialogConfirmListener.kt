/*
 * Serves as an AlertDialog button listener that sends the activity, the shared pendingRef holder,
 * two IndependentConnection values and the connection view binding to
 * MainActivity.handleConnectionDialogConfirm.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.DialogInterface
import com.fenletec.toschit.mindmappingtool.databinding.IndependentConnectionSingleBinding
import kotlin.jvm.internal.Ref

class ConnectionDialogConfirmListener(
    private val activity: MainActivity,
    private val pendingRef: Ref.ObjectRef<*>,
    private val connection: IndependentConnection,
    private val binding: IndependentConnectionSingleBinding,
    private val otherConnection: IndependentConnection
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // dialog and which come from the framework at click time, while every other argument was
        // fixed at construction.
        MainActivity.handleConnectionDialogConfirm(
            activity, pendingRef, connection, binding, otherConnection, dialog, which
        )
    }
}
