/*
 * Returns from the colour picker to the field's colour selection. On confirm, the picked colour is
 * first saved as the map's last custom colour.
 */
package com.fenletec.toschit.mindmappingtool

import yuku.ambilwarna.AmbilWarnaDialog

class ShowColorSelectionColorListener(
    private val activity: MainActivity,
    private val fieldData: FieldData
) : AmbilWarnaDialog.OnAmbilWarnaListener {

    override fun onCancel(dialog: AmbilWarnaDialog) {
        activity.showColorSelection(fieldData)
    }

    override fun onOk(dialog: AmbilWarnaDialog, chosenColor: Int) {
        currentMap.lastCustomColorInt = chosenColor
        activity.triggerSave(currentMap, activity, updatingView = true)
        activity.showColorSelection(fieldData)
    }
}
