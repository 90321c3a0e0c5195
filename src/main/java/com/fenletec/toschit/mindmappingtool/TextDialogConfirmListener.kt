package com.fenletec.toschit.mindmappingtool

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText

class TextDialogConfirmListener(
    private val activity: MainActivity,
    private val editText: EditText,
    private val index: Int,
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
    private val value: String,
    private val checkBox: CheckBox
) : DialogInterface.OnClickListener {
    /**
     * firstFlag and secondFlag are both Boolean and passed by position, so swapping them still
     * compiles; which is the pressed DialogInterface button constant.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        MainActivity.handleTextDialogConfirm(
            activity, editText, index, firstFlag, secondFlag, value, checkBox, dialog, which
        )
    }
}
