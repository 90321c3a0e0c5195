/*
 * Captures a note, hyperlink, index, line text, labels and kind when a view is set up, and hands
 * them with the clicked view to MainActivity.handleActionClick.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View

class ActionClickListener(
    private val activity: MainActivity,
    private val note: String,
    private val hyperlink: String,
    private val index: Int,
    private val lineText: String,
    private val labels: List<String>,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleActionClick(
            activity, note, hyperlink, index, lineText, labels, kind, view
        )
    }
}
