package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.Button
import kotlin.jvm.internal.Ref

/**
 * shape is a shared mutable holder, unlike step and mapShape, which are copied when the
 * listener is built.
 */
class StepClickListener(
    private val activity: MainActivity,
    private val shapes: List<String>,
    private val step: Int,
    private val mapShape: Int,
    private val data: FieldData,
    private val shapeName: Button,
    private val shape: Ref.IntRef
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleStepClick(
            activity, shapes, step, mapShape, data, shapeName, shape, view
        )
    }
}
