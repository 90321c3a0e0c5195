package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.SeekBar
import android.widget.TextView

class TextSizeFactorClickListener(
    private val connection: IndependentConnection?,
    private val activity: MainActivity,
    private val isLineText: Boolean,
    private val data: FieldData,
    private val fieldView: Button,
    private val seekBar: SeekBar,
    private val valueText: TextView,
    private val expandableListView: ExpandableListView,
    private val resetButton: Button
) : View.OnClickListener {
    /**
     * fieldView and resetButton share a type, so their order must match handleTextSizeFactorChange
     * exactly; a swap compiles and quietly exchanges their roles.
     */
    override fun onClick(view: View) {
        MainActivity.handleTextSizeFactorChange(
            connection, activity, isLineText, data, fieldView, seekBar, valueText, expandableListView, resetButton, view
        )
    }
}
