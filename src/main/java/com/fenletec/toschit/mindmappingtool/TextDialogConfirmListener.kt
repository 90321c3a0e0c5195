package com.fenletec.toschit.mindmappingtool

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText

class TextDialogConfirmListener(
    private val activity: MainActivity,
    private val editText: EditText,
    private val index: Int,
    private val isHyperlink: Boolean,
    private val isLineText: Boolean,
    private val oldText: String,
    private val aboveLine: CheckBox
) : DialogInterface.OnClickListener {
    /**
     * isHyperlink and isLineText are both Boolean and passed by position, so swapping them still
     * compiles; which is the pressed DialogInterface button constant.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        MainActivity.handleTextDialogConfirm(
            activity, editText, index, isHyperlink, isLineText, oldText, aboveLine, dialog, which
        )
    }
}
