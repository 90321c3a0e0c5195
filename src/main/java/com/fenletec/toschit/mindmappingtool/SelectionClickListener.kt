/*
 * Forwards a click to MainActivity.handleSelectionClick with the chosen index, styles list, field
 * data and button fixed when the listener was built.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.Button

class SelectionClickListener(
    private val activity: MainActivity,
    private val index: Int,
    private val styles: List<String>,
    private val data: FieldData,
    private val button: Button
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleSelectionClick(activity, index, styles, data, button, view)
    }
}
