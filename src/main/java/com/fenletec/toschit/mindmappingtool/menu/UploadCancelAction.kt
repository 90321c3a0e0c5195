/*
 * Cancels an upload batch from its progress dialog: appends the canceled text to the status view,
 * sets the shared canceled flag, and cancels every task in the list that has not yet completed.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.R
import com.google.firebase.storage.StorageTask
import com.google.firebase.storage.UploadTask
import kotlin.jvm.internal.Ref

internal class UploadCancelAction(
    private val fragment: OnlineMenuFragment,
    private val canceled: Ref.BooleanRef,
    private val tasks: List<StorageTask<UploadTask.TaskSnapshot>>,
) : (TextView, AlertDialog) -> Unit {

    override fun invoke(status: TextView, dialog: AlertDialog) {
        status.text =
            StringBuilder().append(status.text)
                .append(fragment.currentContext.getString(R.string.status_canceled)).toString()
        // canceled is a Ref passed in by the caller, so any other holder of the same Ref sees this
        // change.
        canceled.element = true
        for (task in tasks)
            if (!task.isComplete)
                task.cancel()
    }
}
