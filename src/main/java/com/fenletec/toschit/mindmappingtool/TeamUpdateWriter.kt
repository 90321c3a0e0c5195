/*
 * Turns one edit of a team map into a change record and writes it as a Firestore document under
 * the map's Changes collection. Callers pass the change type, its payload (a field, a connection,
 * an id, a map of values, or null) and the activity. The writer is then invoked with a pair of
 * ciphers. Text payloads are encrypted with cipherE or with the map's current cipher from the
 * activity. Besides writing the record, it updates shared counters in MainActivity and, for some
 * types, replaces the start map or renames the map for each member.
 */
package com.fenletec.toschit.mindmappingtool

import android.widget.Toast
import javax.crypto.Cipher

/**
 * Posts one team-map change record of the given type to TeamMaps/<accessId>/Changes, using cipherE to
 * encrypt the text fields.
 */
class TeamUpdateWriter(
        val type: ChangesTypes,
        val change: Any?,
        val activity: MainActivity
) : (Cipher, Cipher) -> Unit {
    /**
     * The record is flat: "type" holds the enum name, the payload keys depend on the type, and
     * "Time" is added after the when. A type that no branch lists posts only type and Time.
     */
    override fun invoke(cipherE: Cipher, cipherD: Cipher) {
        val hashMapPost = HashMap<String, Any?>()
        hashMapPost["type"] = type.name
        when (type) {
            // Field payloads are encrypted with the map's current cipher from the activity, not
            // with cipherE.
            ChangesTypes.AddField -> hashMapPost["field"] = fieldDataToHashMap(change as FieldData, activity.getCurrentCipherE(currentMap))
            // Sends no payload beyond type and Time: the start map is replaced, and the other
            // members load it (so also after an undo or redo).
            ChangesTypes.ForceUpdate, ChangesTypes.Undo, ChangesTypes.Redo -> activity.startReplaceStartMap()
            ChangesTypes.AIC -> hashMapPost["con"] = independentConnectionToHashMap(change as IndependentConnection, activity.getCurrentCipherE(currentMap))
            ChangesTypes.DIC -> hashMapPost["id"] = change as Int
            ChangesTypes.UIC -> hashMapPost["con"] = independentConnectionToHashMap(change as IndependentConnection, activity.getCurrentCipherE(currentMap))
            ChangesTypes.UICD -> hashMapPost["def"] = independentConnectionToHashMap(change as IndependentConnection, activity.getCurrentCipherE(currentMap))
            ChangesTypes.RemoveField -> hashMapPost["fieldId"] = change as Int
            ChangesTypes.UpdateField -> hashMapPost["field"] = fieldDataToHashMap(change as FieldData, activity.getCurrentCipherE(currentMap))
            ChangesTypes.Import -> {
                val importedFieldList = ArrayList<Any>()
                // The payload map needs the keys parentGoalId, keepDesign, posLeft and list, as
                // importField fills them. Each imported field already carries its new id.
                val parentGoalId = (change as HashMap<String, Any?>)["parentGoalId"]!!
                val keepDesign = change["keepDesign"]!!
                val xPosOffset = change["posLeft"]!!
                (change["list"]!! as MutableList<FieldData>).run {
                    for (field in this) {
                        importedFieldList.add(fieldDataToHashMap(field, activity.getCurrentCipherE(currentMap)))
                    }
                }
                hashMapPost["list"] = importedFieldList
                hashMapPost["parentGoalId"] = parentGoalId
                hashMapPost["keepDesign"] = keepDesign
                hashMapPost["posLeft"] = xPosOffset
            }
            // The keys are copied as they come, e.g. {fieldId=7, parentId=3} for moving field 7
            // under field 3.
            ChangesTypes.RelocateField -> hashMapPost.putAll((change as HashMap<String, Any?>))
            ChangesTypes.UpdateFabPosition -> {
                hashMapPost["mapScale"] = (change as FabPosition).mapScale
                hashMapPost["moveX"] = change.moveX
                hashMapPost["moveY"] = change.moveY
            }
            ChangesTypes.UpdateMapBackground -> hashMapPost["color"] = change as Int
            // The design sent is the map's design as it now stands in currentMap, not the change
            // object, together with the map-wide text size and arrowhead defaults.
            ChangesTypes.UpdateMapDesign -> {
                val designMap = HashMap<String, Any?>()
                designMap["backgroundColorInt"] = currentMap.mapFieldDesign.backgroundColorInt
                designMap["fieldBackgroundShape"] = currentMap.mapFieldDesign.fieldBackgroundShape
                designMap["connectionThickness"] = currentMap.mapFieldDesign.connectionThickness
                designMap["connectionType"] = currentMap.mapFieldDesign.connectionType
                designMap["fieldShape"] = currentMap.mapFieldDesign.fieldShape
                designMap["textColorInt"] = currentMap.mapFieldDesign.textColorInt
                designMap["connectionColorInt"] = currentMap.mapFieldDesign.connectionColorInt
                designMap["textType"] = currentMap.mapFieldDesign.textType
                hashMapPost["design"] = designMap
                hashMapPost["textSizeFactor"] = currentMap.additional[MAIndex.TextSizeFactorDefault.index]
                hashMapPost["linetextSizeFactor"] = currentMap.additional[MAIndex.ConnectionTextSizeFactorDefault.index]
                hashMapPost["arrowHead"] = currentMap.additional[MAIndex.ArrowHeadNC.index]
            }
            ChangesTypes.ChangeAdvancedOption -> hashMapPost["DGS"] = change as Boolean
            // The legend and the public link are read from currentMap and encrypted with cipherE,
            // not with the activity's current cipher.
            ChangesTypes.UL -> hashMapPost["legend"] = (currentMap.additional[MAIndex.Legend.index] as String).encryptedBy(cipherE)
            ChangesTypes.linkChange -> hashMapPost["link"] = (currentMap.additional[MAIndex.PublicLink.index] as String).encryptedBy(cipherE)
            ChangesTypes.MapRename -> {
                hashMapPost["name"] = currentMap.name.encryptedBy(cipherE)
                // Each member other than the current user gets the new name encrypted with the
                // public RSA key from their Users document, stored under their LinkedTeamMaps
                // entry. These lookups and writes run asynchronously and do not hold back the
                // change record.
                activity.firestoreInstance.collection("TeamMaps").document(currentMap.accessId!!).collection("Users").get().addOnSuccessListener {
                    for (document in it) {
                        val uid = document.id
                        if (uid != mAuth?.currentUser?.uid) {
                            activity.firestoreInstance.collection("Users").whereEqualTo("uid", document.id).limit(1).get().addOnSuccessListener { teamMapUsers ->
                                MainActivity.realTimeDatabase?.getReference("Users/$uid/LinkedTeamMaps/${currentMap.accessId!!}/map")?.setValue(encryptRSA(teamMapUsers.documents[0].data!!["publicRSAKey"]!! as String, currentMap.name))?.addOnFailureListener { newException ->
                                    recordException(newException)
                                }
                            }
                        }
                    }
                }.addOnFailureListener {
                    recordException(it)
                }
                // The writer's own TeamMaps entry gets the name through encryptOwnRSA instead of a
                // member key.
                MainActivity.realTimeDatabase?.getReference("Users/${mAuth!!.currentUser!!.uid}/TeamMaps/${currentMap.accessId!!}/name")?.setValue(encryptOwnRSA(currentMap.name))?.addOnFailureListener { newException ->
                    recordException(newException)
                }
            }
        }
        MainActivity.teamMapReopen = false
        // The time is taken once and reused as latestTeamMapUpdate and as the prefix of the
        // document id.
        hashMapPost["Time"] = System.currentTimeMillis()
        MainActivity.latestTeamMapUpdate = hashMapPost["Time"] as Long
        appSessionTeamWrites++
        // Log sessions with an unusually high number of team writes
        if(appSessionTeamWrites == 201) {
            // Resetting here means one log entry is written for every 201 writes of a session. The
            // entry is keyed by the time in seconds and stores the map's accessId.
            appSessionTeamWrites = 0
            MainActivity.realTimeDatabase!!.getReference("Users/" + mAuth!!.uid!! + "/highTrafficLog/moreThan200InOneSession/" + System.currentTimeMillis() / 1000).setValue(currentMap.accessId)
        }
        // The document id is Time@uid, e.g. time 5000 and uid u1 give 5000@u1, so two writes from
        // one user in the same millisecond share an id. After each successful write, every tenth
        // one (10, 20, 30…) also replaces the start map.
        activity.firestoreInstance.collection("TeamMaps").document(currentMap.accessId!!).collection("Changes").document((hashMapPost["Time"] as Long).toString() + "@" + mAuth!!.uid).set(hashMapPost).addOnSuccessListener {
            MainActivity.currentOnlineUpdates++
            if (MainActivity.currentOnlineUpdates % 10 == 0) activity.startReplaceStartMap()
        }.addOnFailureListener {
            // A failed write only shows a toast; latestTeamMapUpdate and appSessionTeamWrites were
            // already set before the write.
            Toast.makeText(activity, "Error: $it", Toast.LENGTH_SHORT).show()
        }
    }
}
