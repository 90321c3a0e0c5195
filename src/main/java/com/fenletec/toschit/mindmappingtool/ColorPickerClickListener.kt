/*
 * Forwards a click on a colour choice to MainActivity.handleColorPickerClick with the palette,
 * chosen index, picker type, field data, button and expandable list.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.Button
import android.widget.ExpandableListView

class ColorPickerClickListener(
    private val connection: IndependentConnection?,
    private val activity: MainActivity,
    private val palette: List<String>,
    private val index: Int,
    private val colorPickerType: ColorPickerType,
    private val data: FieldData,
    private val button: Button,
    private val expandableListView: ExpandableListView
) : View.OnClickListener {
    override fun onClick(view: View) {
        // connection may be null here; it is passed on unchanged, and the handler deals with that
        // case.
        MainActivity.handleColorPickerClick(
            connection, activity, palette, index, colorPickerType, data, button, expandableListView, view
        )
    }
}
