/*
 * Reacts to a field choice in the import dialog. It resolves the mind map picked in the map
 * spinner, refills the field spinner from it and turns the dialog buttons on or off. It then shows
 * how many sub items the chosen field has, writing into the shared selectedMindMap and
 * subItemsCount holders.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

class ImportFieldSpinnerListener(
    private val selectedMindMap: Ref.ObjectRef<MindMap>,
    private val fileNameList: List<String>,
    private val mapSpinner: Spinner,
    private val activity: MainActivity,
    private val fieldSpinner: Spinner,
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val subItemsCount: Ref.IntRef,
    private val subItemsText: TextView
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
        selectedMindMap.element = try {
            // The open map is reused from memory when its file is picked. Other files are loaded,
            // and any failure yields an empty placeholder map named Error: 001.
            if(fileNameList[mapSpinner.selectedItemPosition] == currentMap.fileName) {
                currentMap
            } else {
                loadMap(
                    fileNameList[mapSpinner.selectedItemPosition],
                    activity
                )
            }
        } catch (e: Exception) {
            MindMap("Error: 001",createNewEmptyMap("Error: 001"),"")
        }
        // Fields start at index 2, so a map list shorter than three entries is swapped for another
        // placeholder.
        if(selectedMindMap.element!!.map.size < 3) {
            selectedMindMap.element = MindMap("Error: 003",createNewEmptyMap("Error: 003"),"")
        }
        fieldSpinner.adapter = activity.reloadFieldsOfMap(selectedMindMap.element!!)
        val empty = fieldSpinner.adapter.isEmpty
        // Both buttons are off when the map yields no fields. A missing dialog throws here, and
        // that is ignored.
        try {
            if (empty) {
                dialog.element!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.element!!.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
            } else {
                dialog.element!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                dialog.element!!.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
            }
        } catch (e: Exception) {}
        // Runs after this callback returns. Field position p reads map[2 + p], so position 0 reads
        // map[2].
        fieldSpinner.post {
            subItemsCount.element = getChildCountOfField(selectedMindMap.element!!, selectedMindMap.element!!.map[2 + fieldSpinner.selectedItemPosition] as FieldData)
            subItemsText.text = activity.getString(R.string.text_sub_items_count) + subItemsCount.element
        }
    }

    override fun onNothingSelected(parentView: AdapterView<*>) {}
}
