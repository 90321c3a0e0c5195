/*
 * Keeps an info TextView in step with an access-level Spinner: each selected label is turned into
 * a numeric level by convertAccessLevelStringToLong, and that number picks a role description from
 * the fragment's current context.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.convertAccessLevelStringToLong

/**
     * This listener watches the spinner items of the access level and
     * shows the matching info text
     */
    class AccessLevelSpinnerListener(
        private val infoText: TextView,
        private val spinner: Spinner,
        private val fragment: OnlineMenuFragment
    ) :
        AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
            //Empty
        }

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // Reads the label from the spinner rather than from position, so the items must be
            // Strings or the cast throws.
            val convert = convertAccessLevelStringToLong(spinner.selectedItem as String)

            // Levels 0 to 3 give the admin, editor, limited editor and spectator texts; any other
            // value clears the text.
            val infoString =
                when (convert) {
                    0L -> fragment.currentContext.getString(R.string.info_admin)
                    1L -> fragment.currentContext.getString(R.string.info_editor)
                    2L -> fragment.currentContext.getString(R.string.info_limited_editor)
                    3L -> fragment.currentContext.getString(R.string.info_spectator)
                    else -> ""
                }

            infoText.text = infoString
        }

    }
