/*
 * Creates a team room from a local mind map: it wraps the map and the given ciphers in an
 * OnlineMapFile, writes it to the Firestore "TeamMaps" document named by accessId, removes every
 * other user from that document's "Users" subcollection, and then calls finishUpload. finishUpload
 * registers each member in Firestore and the Realtime Database, turns the global currentMap into a
 * type 11 team map and saves it. Once the owner's own TeamMaps node is written, it opens
 * MainActivity for the new room. Only type 11 starts an upload, and if the first write fails the
 * global currentMap is reset to a non-team map.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.content.Intent
import android.util.Base64
import android.widget.Toast
import com.fenletec.toschit.mindmappingtool.MainActivity
import com.fenletec.toschit.mindmappingtool.MindMap
import com.fenletec.toschit.mindmappingtool.OnlineMapFile
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.copyMindMap
import com.fenletec.toschit.mindmappingtool.currentMap
import com.fenletec.toschit.mindmappingtool.currentOnlineMap
import com.fenletec.toschit.mindmappingtool.currentTeamMapAccessLevel
import com.fenletec.toschit.mindmappingtool.currentTeamMapIv
import com.fenletec.toschit.mindmappingtool.currentTeamMapKey
import com.fenletec.toschit.mindmappingtool.encryptOwnRSA
import com.fenletec.toschit.mindmappingtool.encryptRSA
import com.fenletec.toschit.mindmappingtool.firebaseAnalytics
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.ownPs
import com.fenletec.toschit.mindmappingtool.ownPublicKey
import com.fenletec.toschit.mindmappingtool.recordException
import com.fenletec.toschit.mindmappingtool.saveMap
import com.fenletec.toschit.mindmappingtool.showAlertDialog
import com.fenletec.toschit.mindmappingtool.useAnalytics
import com.fenletec.toschit.mindmappingtool.wasLoadedByMenuActivity
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.QuerySnapshot
import javax.crypto.Cipher

//houses the code to upload newly created team maps to the firebase servers
internal class UploadTeamMapCallback(private val map: MindMap, private val type: Int, private val fragment: OnlineMenuFragment,
                                     private val accessId: String, private val members: MutableList<OnlineMenuFragment.UserAddingData>)
    : Function2<Cipher, Cipher, Unit> {
    /**
     * The two ciphers are handed to the OnlineMapFile constructor in the order decrypt, then
     * encrypt.
     */
    override fun invoke(cipherE: Cipher, cipherD: Cipher) {
        // The online file is built from copyMindMap's result, while finishUpload later makes the
        // original map the current one.
        val copiedMap = copyMindMap(map)
        val preMap = OnlineMapFile(copiedMap.fabPosition, copiedMap.mapFieldDesign, copiedMap.map.toMutableList(),
            copiedMap.backgroundColorInt, copiedMap.additional, copiedMap.overlayMaps, System.currentTimeMillis(), copiedMap.preferStorage,
            copiedMap.name,
            cipherD, cipherE
        )
        // Any other type returns without writing anything.
        if (type == 11) {
            val rt = FirebaseDatabase.getInstance()
            fragment.firestoreInstance.collection("TeamMaps").document(accessId).set(preMap).addOnSuccessListener {
                // The member list is read only after the map document has been written, so stale
                // entries from an earlier room with the same accessId can be cleared before
                // members are added.
                fragment.firestoreInstance.collection("TeamMaps").document(accessId).collection("Users").get().continueWith {
                    if (it.isSuccessful) {
                        // A null or empty result has nothing to clear, so registration starts at
                        // once.
                        if (it.result == null || it.result!!.isEmpty) {
                            finishUpload(members, map, accessId, fragment, rt, preMap)
                        } else {
                            (it.result as QuerySnapshot?)?.forEach { collection ->
                                val uid = collection.id
                                // Only the uploading user's entry is kept; the deletes are not
                                // awaited before finishUpload runs.
                                if (uid != mAuth!!.uid) {
                                    collection.reference.delete()
                                }
                            }
                            finishUpload(members, map, accessId, fragment, rt, preMap)
                        }
                    } else {
                        // When the read fails, the error is shown but finishUpload is never
                        // called, so the map document exists without any registered members.
                        if (useAnalytics) {
                            recordException(it.exception ?: Exception())
                        }
                        Toast.makeText(fragment.currentContext, it.exception?.message, Toast.LENGTH_LONG).show()
                    }
                }
            }.addOnFailureListener { e ->
                if (useAnalytics) {
                    recordException(e)
                }
                // The global currentMap, not the map passed in, is reset to a private map and
                // saved, so it does not point at a room that was never created.
                currentMap.accessId = null
                currentMap.ownerId = ""
                currentMap.mapType = 0
                currentMap.publicName = ""
                saveMap(currentMap, fragment.currentContext, saveOnline = true)
                fragment.logoutSaveToast(e.message, Toast.LENGTH_LONG)
            }
        }
    }

    //register the created room for all members by putting their access level (TmAl) and encryption keys to their user node
    private fun finishUpload(members: MutableList<OnlineMenuFragment.UserAddingData>, map: MindMap, accessId: String, fragment: OnlineMenuFragment,
                             rt: FirebaseDatabase, preMap: OnlineMapFile) {
        // Each member gets up to three separate writes, none waiting for another: a Firestore
        // entry, an access level in TmAl and, for other users, an encrypted key pair. Each failure
        // handler shows a dialog and, once it is confirmed, removes the other two writes so the
        // member is not left half registered.
        members.forEach { userData ->
            val memberMap = HashMap<String, Any>()
            memberMap["name"] = userData.name
            memberMap["email"] = userData.mail
            // Only the uploading user is marked online.
            memberMap["online"] = userData.uid == mAuth!!.uid
            // The map name is encrypted with the member's own public key.
            memberMap["encryptedMapName"] = encryptRSA(userData.publicEncryptionKey, map.name)
            fragment.firestoreInstance.collection("TeamMaps").document(accessId).collection("Users").document(userData.uid).set(memberMap).addOnFailureListener {
                showAlertDialog(fragment.currentContext, fragment.currentContext.getString(R.string.value_user_not_added, "${memberMap["name"]} (${memberMap["email"]})") +
                        fragment.currentContext.getString(R.string.text_contact_me_if_persists), it.message,
                    "ok",
                    null,
                    { _, _ ->
                        try {
                            rt.getReference("TmAl/$accessId/${userData.uid}").removeValue()
                            // The node name is chosen by the same rule as keyType below, so this
                            // removes the key entry that the third write creates.
                            rt.getReference("Users/${userData.uid}/${if (userData.publicEncryptionKey.isNotBlank()) "newEncryptionKeys" else "shareEncryptionKey"}/$accessId").removeValue()
                        } catch (_: Exception) {

                        }
                    }
                )
            }
            // The access level is stored under TmAl/accessId/uid.
            rt.getReference("TmAl/$accessId/${userData.uid}").setValue(userData.accessLevel).addOnFailureListener {
                showAlertDialog(fragment.currentContext, fragment.currentContext.getString(R.string.value_user_not_added, "${memberMap["name"]} (${memberMap["email"]})") +
                        fragment.currentContext.getString(R.string.text_contact_me_if_persists), it.message,
                    "ok",
                    null,
                    { _, _ ->
                        try {
                            fragment.firestoreInstance.collection("TeamMaps").document(accessId).collection("Users").document(userData.uid).delete()
                            rt.getReference("Users/${userData.uid}/${if (userData.publicEncryptionKey.isNotBlank()) "newEncryptionKeys" else "shareEncryptionKey"}/$accessId").removeValue()
                        } catch(_: Exception) {}
                    }
                )
            }
            // The creator gets no key entry. currentTeamMapKey and currentTeamMapIv must be set
            // before this runs, or the !! throws.
            if (userData.uid != mAuth!!.uid) {
                // The raw key bytes are Base64 encoded without line breaks before RSA encryption,
                // so the plaintext is a single-line string.
                val encTeamMapKey = encryptRSA(userData.publicEncryptionKey, Base64.encodeToString(currentTeamMapKey!!.encoded, Base64.NO_WRAP))
                val encTeamMapIv = encryptRSA(userData.publicEncryptionKey, Base64.encodeToString(currentTeamMapIv!!, Base64.NO_WRAP))
                // Key and IV go into one value separated by one space, in that order.
                val concatenatedKeys = "$encTeamMapKey $encTeamMapIv"
                // A blank public key selects shareEncryptionKey; any other key selects
                // newEncryptionKeys.
                val keyType = if (userData.publicEncryptionKey.isNotBlank()) "newEncryptionKeys" else "shareEncryptionKey"
                rt.getReference("Users/${userData.uid}/$keyType/$accessId").setValue(concatenatedKeys).addOnFailureListener {
                    showAlertDialog(fragment.currentContext, fragment.currentContext.getString(R.string.value_user_not_added, "${memberMap["name"]} (${memberMap["email"]})") +
                            fragment.currentContext.getString(R.string.text_contact_me_if_persists), it.message,
                        "ok",
                        null,
                        { _, _ ->
                            try {
                                rt.getReference("TmAl/$accessId/${userData.uid}").removeValue()
                                fragment.firestoreInstance.collection("TeamMaps").document(accessId).collection("Users").document(userData.uid).delete()
                            } catch(_: Exception) {}
                        }
                    )
                }
            }
        }
        // This runs right after the member writes are started, without waiting for any of them to
        // finish.
        currentMap = map
        currentMap.lastChange = System.currentTimeMillis().toString()
        currentMap.accessId = accessId
        currentMap.ownerId = mAuth!!.uid!!
        currentMap.mapType = 11
        // ownPs picks the public name: 0 or 2 gives the display name, 1 gives the email, and any
        // other value gives "User#" followed by ownPublicKey.
        currentMap.publicName = if (ownPs == 0L) {
            mAuth!!.currentUser?.displayName
        } else if (ownPs == 1L) {
            mAuth!!.currentUser?.email
        } else if (ownPs == 2L) {
            mAuth!!.currentUser?.displayName
        } else {
            "User#$ownPublicKey"
        }
        // This is set before the map is saved and MainActivity is opened.
        wasLoadedByMenuActivity = true
        saveMap(currentMap, fragment.currentContext, saveOnline = true)
        val intent = Intent(fragment.currentContext, MainActivity::class.java)
        //store the encrypted file name and map name of the team map in the own user node
        val ownTeamMapReference = rt.getReference("/Users/${mAuth!!.uid}/TeamMaps/$accessId")
        val userTeamMap = HashMap<String, Any>()
        userTeamMap["creationTime"] = System.currentTimeMillis().toString()
        // File name and map name are encrypted with the owner's own key before they go into the
        // owner's user node.
        userTeamMap["file"] = encryptOwnRSA(map.fileName)
        userTeamMap["name"] = encryptOwnRSA(map.name)
        ownTeamMapReference.setValue(userTeamMap).addOnFailureListener { e ->
            fragment.logoutSaveToast(e.message, Toast.LENGTH_LONG)
        }.addOnSuccessListener {
            // The room opens only after the owner's node is written; a failure shows a toast and
            // MainActivity never starts.
            currentOnlineMap = preMap
            // MainActivity receives the member limit as an intent extra.
            intent.putExtra("max_team_map_user", fragment.maxUserInTeamMap)
            if (useAnalytics) {
                firebaseAnalytics?.logEvent("CreateTeamRoom", null)
            }
            // The creator of the room is given access level 0.
            currentTeamMapAccessLevel = 0
            //start for result, so the menu gets notified when the created room is closed again
            fragment.mapCloseResultLauncher.launch(intent)
            fragment.logoutSaveToast(fragment.currentContext.getString(R.string.word_successful), Toast.LENGTH_SHORT)
        }
    }

}
