/*
 * Maps a seek bar to one of three text size factors and redraws the affected views as the thumb
 * moves. Touch start reloads history and touch end saves, but only for field targets. Connection
 * edits are neither saved nor sent from here. Team maps, types 10 and 11, also get a field update
 * after the save.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView

/**
 * Three targets: the field's text (no connection, not line text), the connection's text, or the
 * field's line text in additional[FDAIndex.ConnectionTextSizeFactor].
 */
class TextSizeFactorListener(private val connection: IndependentConnection?, private val activity: MainActivity, private val fieldData: FieldData, private val defaultButton: Button, private val parentExpandableListView: ExpandableListView?, private val isLineText: Boolean, private val valueText: TextView, private val fieldView: Button) :
    OnSeekBarChangeListener {
    /**
     * The save waits until the finger lifts, so dragging the bar does not write on every step.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (connection == null) {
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
            // History is reloaded before the first change, presumably so the edit can be undone as
            // one step.
            activity.reloadHistory()
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The default button appears on the first change. The list height is then recomputed in a
        // post, after the button has been laid out.
        if (defaultButton.visibility == View.GONE) {
            defaultButton.visibility = View.VISIBLE
            parentExpandableListView?.let { listView ->
                defaultButton.post { setDynamicHeightExp(listView) }
            }
        }
        if (connection == null && !isLineText) {
            // The factor is 0.5 plus a tenth of the progress, so progress 0 gives 0.5 and progress
            // 10 gives 1.5.
            fieldData.additional[FDAIndex.TextSizeFactor.index] = 0.5f + (progress / 10f)
            valueText.text = fieldData.additional[FDAIndex.TextSizeFactor.index].toString()
            activity.findViewById<Button>(fieldData.id)!!.textSize = getTextSizeOfField(fieldData)
            val fieldShape = fieldData.fieldShape
            // The field's own shape is used when set, otherwise the map default. For shape 6, the
            // connections from the parent are redrawn after the resized button has been laid out.
            if ((fieldShape ?: currentMap.mapFieldDesign.fieldShape) == 6) {
                fieldView.post {
                    activity.addConnections(mutableListOf(findFieldIndexWithIdIn(currentMap.map, fieldData.idOfParent)), currentMap.map)
                }
            }
        } else if (connection != null) {
            connection.textSizeFactor = 0.5f + (progress / 10f)
            valueText.text = connection.textSizeFactor.toString()
        } else {
            fieldData.additional[FDAIndex.ConnectionTextSizeFactor.index] = 0.5f + (progress / 10f)
            valueText.text = fieldData.additional[FDAIndex.ConnectionTextSizeFactor.index].toString()
            // Line text lies on the connection from the parent, so the parent's connections are
            // redrawn at once.
            activity.addConnections(mutableListOf(findFieldIndexWithIdIn(currentMap.map, fieldData.idOfParent)), currentMap.map)
        }
    }
}
