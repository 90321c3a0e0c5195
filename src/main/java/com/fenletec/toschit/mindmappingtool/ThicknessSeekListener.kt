/*
 * Maps a seek bar to line thickness, either on an independent connection or on a field's
 * connection to its parent. Touch start reloads history and touch end saves, but only for the
 * field case. Team maps, types 10 and 11, also get a field update after the save.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView

class ThicknessSeekListener(private val connection: IndependentConnection?, private val activity: MainActivity, private val fieldData: FieldData, private val defaultButton: Button, private val thicknessValue: TextView, private val parentExpandableListView: ExpandableListView?) :
    OnSeekBarChangeListener {

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (connection == null) {
            // The save waits until the touch ends, so dragging does not save on every step.
            activity.triggerSave(currentMap, activity)
            if (currentMap.mapType in 10..11) {
                activity.writeTeamUpdate(
                    ChangesTypes.UpdateField,
                    fieldData
                )
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        if (connection == null) {
            activity.reloadHistory()
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The default button appears on the first change, and the list height is recomputed after
        // it is laid out.
        if (defaultButton.visibility == View.GONE) {
            defaultButton.visibility = View.VISIBLE
            defaultButton.post {
                parentExpandableListView?.let { setDynamicHeightExp(it) }
            }
        }
        if (connection == null) {
            // The thickness is a tenth of the progress, so progress 25 gives 2.5. The parent's
            // connections are then redrawn to show the new width.
            fieldData.connectionThickness = progress / 10f
            activity.addConnections(mutableListOf(findFieldIndexWithIdIn(currentMap.map, fieldData.idOfParent)), currentMap.map)
        } else {
            // An independent connection only gets the new value here and is not saved when the
            // touch ends.
            connection.lineThickness = progress / 10f
        }
        thicknessValue.text = (progress / 10f).toString()
    }
}
