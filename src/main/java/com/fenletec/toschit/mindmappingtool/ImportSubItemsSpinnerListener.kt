/*
 * Updates the sub item count and its label when a field is picked in the import dialog. It uses
 * the mind map already resolved into selectedMindMap.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import kotlin.jvm.internal.Ref

class ImportSubItemsSpinnerListener(
    private val subItemsCount: Ref.IntRef,
    private val selectedMindMap: Ref.ObjectRef<MindMap>,
    private val fieldSpinner: Spinner,
    private val subItemsText: TextView,
    private val activity: MainActivity
) : AdapterView.OnItemSelectedListener{

    override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
        // Uses the spinner's selected position offset by 2, as the field listener does, so
        // position 1 reads map[3].
        subItemsCount.element = getChildCountOfField(selectedMindMap.element!!, selectedMindMap.element!!.map[fieldSpinner.selectedItemPosition + 2] as FieldData)
        subItemsText.text = activity.getString(R.string.text_sub_items_count) + subItemsCount.element
    }

    override fun onNothingSelected(parentView: AdapterView<*>) {}

}
