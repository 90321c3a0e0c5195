package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.SeekBar
import android.widget.TextView

class TextSizeFactorClickListener(
    private val connection: IndependentConnection?,
    private val activity: MainActivity,
    private val flag: Boolean,
    private val data: FieldData,
    private val button: Button,
    private val seekBar: SeekBar,
    private val textView: TextView,
    private val expandableListView: ExpandableListView,
    private val resetButton: Button
) : View.OnClickListener {
    /**
     * button and resetButton share a type, so their order must match handleTextSizeFactorChange
     * exactly; a swap compiles and quietly exchanges their roles.
     */
    override fun onClick(view: View) {
        MainActivity.handleTextSizeFactorChange(
            connection, activity, flag, data, button, seekBar, textView, expandableListView, resetButton, view
        )
    }
}
