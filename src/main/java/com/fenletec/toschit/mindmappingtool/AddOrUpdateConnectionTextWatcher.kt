/*
 * Copies the connection text field into a connection object after every edit. Which object
 * receives it depends on whether an update id is set.
 */
package com.fenletec.toschit.mindmappingtool

import android.text.Editable
import android.text.TextWatcher

import com.fenletec.toschit.mindmappingtool.databinding.IndependentConnectionSingleBinding

import kotlin.jvm.internal.Ref

class AddOrUpdateConnectionTextWatcher(
    private val updateId: Ref.ObjectRef<Int?>,
    private val connection: IndependentConnection,
    private val addLayoutBinding: IndependentConnectionSingleBinding,
    private val oldConnectionState: IndependentConnection
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // With no update id the text goes to connection; with one it goes to oldConnectionState,
        // the same object the colour listener reopens the dialog with in that case.
        if (updateId.element == null) {
            connection.text = addLayoutBinding.connectionText.text.toString()
        } else {
            oldConnectionState.text = addLayoutBinding.connectionText.text.toString()
        }
    }
}
