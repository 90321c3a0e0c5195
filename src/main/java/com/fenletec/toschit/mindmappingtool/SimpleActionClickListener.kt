package com.fenletec.toschit.mindmappingtool

import android.view.View

/**
 * Takes the same inputs as ActionClickListener minus the list and routes to a separate handler.
 */
class SimpleActionClickListener(
    private val activity: MainActivity,
    private val value: String,
    private val secondValue: String,
    private val index: Int,
    private val thirdValue: String,
    private val secondIndex: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleSimpleActionClick(
            activity, value, secondValue, index, thirdValue, secondIndex, view
        )
    }
}
