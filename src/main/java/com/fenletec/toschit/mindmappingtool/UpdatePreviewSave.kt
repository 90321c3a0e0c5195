/*
 * Saves a mind map locally and, for map types 10 and 11 when online with upload requested,
 * encrypts the preview image with the map's key and stores it Base64-encoded in the team map's
 * Firestore preview document. Completion is then scheduled on the main thread.
 */
package com.fenletec.toschit.mindmappingtool

import android.util.Base64
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainActivity.updatePreviewSave(map: MindMap, upload: Boolean, callFinish: Boolean, doAfter: () -> Unit) {
    saveMap(map, this)
    val connectionState = getConnectionState(this)
    when (map.mapType){
        in 10..11 -> if (connectionState != ConnectionState.NoConnection && upload) {//publish it !
            loadAESKeyAndInit(this, map.accessId!!, map.mapType) { cipherE, _ ->
                val bytes = (map.additional[MAIndex.PreviewImage.index] as ByteArray).encryptedBy(cipherE)
                // NO_WRAP gives a single line with no newline characters.
                val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                val docData = HashMap<String, String>()
                docData["img"] = b64
                val db = FirebaseFirestore.getInstance()
                db.document("TeamMaps/" + map.accessId + "/Meta/preview").set(docData).addOnFailureListener { recordException(it) }
            }
        }
    }
    // Scheduled whether or not an upload happened.
    CoroutineScope(Dispatchers.Main).launch { updatePreviewImageComplete(callFinish, this@updatePreviewSave, doAfter) }
}
