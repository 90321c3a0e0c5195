package com.fenletec.toschit.mindmappingtool

import android.content.DialogInterface
import android.widget.CheckBox
import com.fenletec.toschit.mindmappingtool.databinding.IndependentConnectionSingleBinding
import kotlin.jvm.internal.Ref

/**
 * Six CheckBox fields, two Ref holders and two connections share types, so forwarding order must
 * match handleCheckBoxesDialogConfirm exactly; a swap still compiles.
 */
class CheckBoxesDialogConfirmListener(
    private val activity: MainActivity,
    private val checkBox: CheckBox,
    private val connection: IndependentConnection,
    private val checkBox2: CheckBox,
    private val checkBox3: CheckBox,
    private val checkBox4: CheckBox,
    private val checkBox5: CheckBox,
    private val checkBox6: CheckBox,
    private val firstRef: Ref.ObjectRef<*>,
    private val secondRef: Ref.ObjectRef<*>,
    private val otherConnection: IndependentConnection,
    private val binding: IndependentConnectionSingleBinding
) : DialogInterface.OnClickListener {
    /**
     * firstRef and secondRef are mutable holders shared with whoever built this listener.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        MainActivity.handleCheckBoxesDialogConfirm(
            activity, checkBox, connection, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, firstRef, secondRef, otherConnection, binding, dialog, which
        )
    }
}
