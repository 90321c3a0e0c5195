package com.fenletec.toschit.mindmappingtool

import android.view.View

class ConnectionTypeClickListener(
    private val connection: IndependentConnection?,
    private val activity: MainActivity,
    private val types: List<String>,
    private val index: Int,
    private val data: FieldData
) : View.OnClickListener {
    /**
     * Here types comes before index, the opposite of SelectionClickListener, matching
     * handleConnectionTypeClick's parameter order.
     */
    override fun onClick(view: View) {
        MainActivity.handleConnectionTypeClick(
            connection, activity, types, index, data, view
        )
    }
}
