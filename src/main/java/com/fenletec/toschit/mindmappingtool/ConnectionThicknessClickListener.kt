/*
 * Forwards a click to MainActivity.handleConnectionThicknessClick with a connection that may be
 * null, the field data, and the seek bar, value label and reset button bound at construction.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.SeekBar
import android.widget.TextView

class ConnectionThicknessClickListener(
    private val connection: IndependentConnection?,
    private val activity: MainActivity,
    private val data: FieldData,
    private val seekBar: SeekBar,
    private val valueText: TextView,
    private val resetButton: Button,
    private val expandableListView: ExpandableListView
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The views are held by reference from construction, so if the list rebuilds its rows,
        // this listener still points at the views it was given.
        MainActivity.handleConnectionThicknessClick(
            connection, activity, data, seekBar, valueText, resetButton, expandableListView, view
        )
    }
}
