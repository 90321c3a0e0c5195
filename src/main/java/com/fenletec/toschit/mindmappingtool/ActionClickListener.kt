package com.fenletec.toschit.mindmappingtool

import android.view.View

class ActionClickListener(
    private val activity: MainActivity,
    private val value: String,
    private val secondValue: String,
    private val index: Int,
    private val thirdValue: String,
    private val list: List<String>,
    private val secondIndex: Int
) : View.OnClickListener {
    /**
     * Three String and two Int parameters are positional; reordering them compiles silently, so
     * keep this order in step with the handler.
     */
    override fun onClick(view: View) {
        MainActivity.handleActionClick(
            activity, value, secondValue, index, thirdValue, list, secondIndex, view
        )
    }
}
