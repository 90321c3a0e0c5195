/*
 * Acts as a dialog button listener that passes six style checkboxes, two connections, the
 * connection view binding and two shared holders to MainActivity.handleCheckBoxesDialogConfirm,
 * together with the dialog and the pressed button.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.DialogInterface
import android.widget.CheckBox
import com.fenletec.toschit.mindmappingtool.databinding.IndependentConnectionSingleBinding
import kotlin.jvm.internal.Ref

class CheckBoxesDialogConfirmListener(
    private val activity: MainActivity,
    private val lineColorBox: CheckBox,
    private val connection: IndependentConnection,
    private val lineTypeBox: CheckBox,
    private val textColorBox: CheckBox,
    private val thicknessBox: CheckBox,
    private val aboveLineBox: CheckBox,
    private val textSizeBox: CheckBox,
    private val updateId: Ref.ObjectRef<*>,
    private val dialogRef: Ref.ObjectRef<*>,
    private val otherConnection: IndependentConnection,
    private val binding: IndependentConnectionSingleBinding
) : DialogInterface.OnClickListener {
    /**
     * updateId and dialogRef are mutable holders shared with whoever built this listener.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Arguments go by position, and the six CheckBox values share one type, so they must stay
        // in the order handleCheckBoxesDialogConfirm declares; a swap still compiles.
        MainActivity.handleCheckBoxesDialogConfirm(
            activity, lineColorBox, connection, lineTypeBox, textColorBox, thicknessBox, aboveLineBox, textSizeBox, updateId, dialogRef, otherConnection, binding, dialog, which
        )
    }
}
