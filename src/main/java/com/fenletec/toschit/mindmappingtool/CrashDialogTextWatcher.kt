/*
 * Keeps the dialog's positive button enabled only while the EditText holds more than two
 * characters, rechecked on every change: "ab" disables it, "abc" enables it. The other callbacks
 * do nothing.
 */
package com.fenletec.toschit.mindmappingtool

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class CrashDialogTextWatcher(
    private val dialog: AlertDialog,
    private val userInput: EditText
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = userInput.text.length > 2
    }
}
