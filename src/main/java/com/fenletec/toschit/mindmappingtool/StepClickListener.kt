package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.Button
import kotlin.jvm.internal.Ref

/**
 * indexRef is a shared mutable holder, unlike index and secondIndex, which are copied when the
 * listener is built.
 */
class StepClickListener(
    private val activity: MainActivity,
    private val list: List<String>,
    private val index: Int,
    private val secondIndex: Int,
    private val data: FieldData,
    private val button: Button,
    private val indexRef: Ref.IntRef
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleStepClick(
            activity, list, index, secondIndex, data, button, indexRef, view
        )
    }
}
