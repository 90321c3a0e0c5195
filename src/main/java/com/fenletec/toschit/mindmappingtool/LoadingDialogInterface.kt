/*
 * Wraps an optional AlertDialog and a TextView so callers can close the dialog, check whether it
 * is visible, and read or replace its status text.
 */
package com.fenletec.toschit.mindmappingtool

import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class LoadingDialogInterface(private val dialog: AlertDialog?, private val textView: TextView) {
    fun dismiss() {
        // Exceptions from dismissing are caught and ignored, and a null dialog makes this a no-op.
        try {
            dialog?.dismiss()
        } catch (ignore: Exception) {
        }
    }

    var status: String
        get() = textView.text.toString()
        set(value) {
            textView.text = value
        }

    val dialogIsShowing: Boolean
        get() = dialog?.isShowing ?: false

    fun cancel() {
        dialog?.cancel()
    }
}
