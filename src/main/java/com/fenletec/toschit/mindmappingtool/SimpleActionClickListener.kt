package com.fenletec.toschit.mindmappingtool

import android.view.View

/**
 * Takes the same inputs as ActionClickListener minus the labels and routes to a separate handler.
 */
class SimpleActionClickListener(
    private val activity: MainActivity,
    private val note: String,
    private val hyperlink: String,
    private val index: Int,
    private val lineText: String,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleSimpleActionClick(
            activity, note, hyperlink, index, lineText, kind, view
        )
    }
}
