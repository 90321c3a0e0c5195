/*
 * Handles the colour picker opened from the connection dialog: a confirmed colour is stored as the
 * map's last custom colour and saved, and on either outcome the connection dialog reopens.
 */
package com.fenletec.toschit.mindmappingtool

import yuku.ambilwarna.AmbilWarnaDialog

import kotlin.jvm.internal.Ref

class AddOrUpdateConnectionColorListener(
    private val activity: MainActivity,
    private val updateId: Ref.ObjectRef<Int?>,
    private val oldConnectionState: IndependentConnection,
    private val connection: IndependentConnection
) : AmbilWarnaDialog.OnAmbilWarnaListener {

    override fun onCancel(dialog: AmbilWarnaDialog) {
        // Without an update id the dialog reopens with connection; with one it reopens with
        // oldConnectionState.
        activity.showAddOrUpdateConnectionWithSelectedField(if(updateId.element == null) connection else oldConnectionState)
    }

    override fun onOk(dialog: AmbilWarnaDialog, chosenColor: Int) {
        currentMap.lastCustomColorInt = chosenColor
        activity.triggerSave(currentMap, activity, updatingView = true)
        activity.showAddOrUpdateConnectionWithSelectedField(if(updateId.element == null) connection else oldConnectionState)
    }
}
