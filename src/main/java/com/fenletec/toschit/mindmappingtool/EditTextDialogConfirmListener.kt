/*
 * Passes the dialog's EditText, the target index, the isNewSubItem flag and the leftSide checkbox
 * to MainActivity.handleEditTextDialogConfirm when a dialog button is pressed.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText

class EditTextDialogConfirmListener(
    private val activity: MainActivity,
    private val editText: EditText,
    private val index: Int,
    private val isNewSubItem: Boolean,
    private val leftSide: CheckBox
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        MainActivity.handleEditTextDialogConfirm(
            activity, editText, index, isNewSubItem, leftSide, dialog, which
        )
    }
}
