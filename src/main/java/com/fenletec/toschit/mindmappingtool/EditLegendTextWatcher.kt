package com.fenletec.toschit.mindmappingtool

import android.text.Editable
import android.text.TextWatcher

import kotlin.jvm.internal.Ref

class EditLegendTextWatcher(
    private val activity: MainActivity,
    private val textChanged: Ref.BooleanRef,
    // the legend before this entry, read at each change: edits of earlier entries change it
    private val legendBefore: () -> String,
    private val backgroundColorText: String,
    private val connectionColorText: String,
    private val textColorText: String,
    private val oldText: Ref.ObjectRef<String>
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        activity.reloadHistory()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Set through the shared reference so the code that created this watcher sees the edit.
        textChanged.element = true
        // Swap the old text of this legend entry for the new one inside the serialized legend
        currentMap.additional[MAIndex.Legend.index] =
            (currentMap.additional[MAIndex.Legend.index] as String).replaceFirst("${legendBefore()}<$backgroundColorText,$connectionColorText,$textColorText>${oldText.element}</$backgroundColorText,$connectionColorText,$textColorText>",
                "${legendBefore()}<$backgroundColorText,$connectionColorText,$textColorText>$s</$backgroundColorText,$connectionColorText,$textColorText>")
        // Kept for the next keystroke: the search pattern must match this entry's text exactly as
        // it is now stored in the legend.
        oldText.element = s.toString()
    }

    override fun afterTextChanged(s: Editable?) {}
}
