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
        // The field index is the selected position plus 2 or 3, chosen by posLeft of entry 2 plus
        // position. For example, position 1 with posLeft false reads index 4.
        subItemsCount.element = getChildCountOfField(selectedMindMap.element!!, selectedMindMap.element!!.map[fieldSpinner.selectedItemPosition + (if((selectedMindMap.element!!.map[2 + fieldSpinner.selectedItemPosition] as FieldData).posLeft) { 2 } else { 3 }) ] as FieldData)
        subItemsText.text = activity.getString(R.string.text_sub_items_count) + subItemsCount.element
    }

    override fun onNothingSelected(parentView: AdapterView<*>) {}

}
