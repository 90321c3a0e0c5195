/*
 * Marks the dialog as changed and shows the description of the access level picked in the spinner.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import kotlin.jvm.internal.Ref

class ShowRemoveUserDialogSpinnerListener(
    private val changed: Ref.BooleanRef,
    private val accessLevelInfoText: TextView,
    private val accessLevelSpinner: Spinner,
    private val activity: MainActivity
) : AdapterView.OnItemSelectedListener{


    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Set on every selection event, even when the same level is picked again, so changed only
        // records that a selection happened.
        changed.element = true
        // Levels 0 to 3 map to the admin, editor, limited editor and spectator texts; others give
        // an empty text.
        accessLevelInfoText.text = when(convertAccessLevelStringToLong(accessLevelSpinner.selectedItem as String)) {
            0L -> activity.getString(R.string.info_admin)
            1L -> activity.getString(R.string.info_editor)
            2L -> activity.getString(R.string.info_limited_editor)
            3L -> activity.getString(R.string.info_spectator)
            else -> ""
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
