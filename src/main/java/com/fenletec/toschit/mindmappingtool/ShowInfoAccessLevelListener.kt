/*
 * Shows a description of the access level picked in the spinner.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

class ShowInfoAccessLevelListener(
    private val accessLevelInfoText: TextView,
    private val accessLevelSpinner: Spinner,
    private val activity: MainActivity
) : AdapterView.OnItemSelectedListener{


    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner text becomes a level number: 0 admin, 1 editor, 2 limited editor, 3
        // spectator. Any other number leaves the text empty.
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
