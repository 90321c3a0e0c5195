package com.fenletec.toschit.mindmappingtool

import android.view.View

class ConnectionTypeClickListener(
    private val connection: IndependentConnection?,
    private val activity: MainActivity,
    private val list: List<String>,
    private val index: Int,
    private val data: FieldData
) : View.OnClickListener {
    /**
     * Here list comes before index, the opposite of SelectionClickListener, matching
     * handleConnectionTypeClick's parameter order.
     */
    override fun onClick(view: View) {
        MainActivity.handleConnectionTypeClick(
            connection, activity, list, index, data, view
        )
    }
}
