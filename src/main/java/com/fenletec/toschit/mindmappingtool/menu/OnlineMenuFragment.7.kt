package com.fenletec.toschit.mindmappingtool.menu

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.fenletec.toschit.mindmappingtool.MAIndex
import com.fenletec.toschit.mindmappingtool.MindMap
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.finalRemoteSettingsMap
import com.fenletec.toschit.mindmappingtool.firebaseAnalytics
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.recordException
import com.fenletec.toschit.mindmappingtool.shareMapByLink
import com.fenletec.toschit.mindmappingtool.useAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import kotlin.jvm.internal.Ref

// This file shows one part of the OnlineMenuFragment class. The part covers publishing a
// map to the public list, including its link and preview upload, and the start dialog for
// team rooms. Members used here but declared in other parts:
//   private fun logoutSaveToast(message: String?, length: Int)
//   private fun logoutSaveToast(message: Int, length: Int)
//   private fun ensureHasConnection(): Boolean
//   private fun showStartDialog(fragment: OnlineMenuFragment)
class OnlineMenuFragment : Fragment() {

    private lateinit var currentContext: Context

    private val firestoreInstance: FirebaseFirestore = FirebaseFirestore.getInstance()

    // Runs once the map file upload for publishing has succeeded
    private fun uploadToPublic(map: HashMap<String, Any>, selectedMindMap : Ref.ObjectRef<MindMap?>,
                               accessId: Ref.ObjectRef<String>, storage: FirebaseStorage) {
        //Step 1: save ref under the public maps of the user
        val database = FirebaseDatabase.getInstance()
        // Realtime Database keys may not contain "/" or ".", so both are replaced by marker text.
        // The storage path for the preview uses the same escaping, so both places use the same key
        // for a map.
        val refToPublic: DatabaseReference = database.getReference("/Users/" + mAuth!!.uid!! + "/PublicMaps/" + selectedMindMap.element!!.name.replace("/", "<<\\slash\\>>").replace(".", "<<\\point\\>>"))
        val pathMapFileName = map["fileName"] as String

        val mapNamePubRef = HashMap<String, Any>()
        // The map must hold lastChangeTime as a Long and fileName and mapNameNormal as Strings, or
        // these casts throw.
        mapNamePubRef["time"] = map["lastChangeTime"] as Long
        mapNamePubRef["file"] = pathMapFileName
        mapNamePubRef["name"] = map["mapNameNormal"] as String
        // The public Firestore document is written only after the user's own reference is saved.
        // If this first write fails, nothing is published.
        refToPublic.setValue(mapNamePubRef).addOnSuccessListener {
            //Step 2: save element under database /publicMaps with its access id
            val publicMap = firestoreInstance.document("publicMaps/" + accessId.element)
            publicMap.set(map)
                .addOnFailureListener { e -> logoutSaveToast(e.message,Toast.LENGTH_LONG) }
                .addOnSuccessListener {
                    //Step 3: Share map with created id
                    shareMapByLink(currentContext, accessId.element,null,map["ownerName"] as String,true,null,false)
                    //Step 4: Send mapPreview pic to cloud and have it public over cloud
                    val mStorageRef: StorageReference =
                        storage.getReference("Users/" + mAuth!!.uid!! + "/public/preview/" + selectedMindMap.element!!.name.replace(
                            "/",
                            "<<\\slash\\>>"
                        ).replace(".", "<<\\point\\>>"))
                    // The preview slot must hold a ByteArray; otherwise the cast throws.
                    val mapImage : ByteArray = selectedMindMap.element!!.additional[MAIndex.PreviewImage.index] as ByteArray
                    // The preview upload starts only after the link is shared. If it fails, the
                    // published map stays in place.
                    val uploadTask: UploadTask = mStorageRef.putBytes(mapImage)
                    uploadTask.addOnFailureListener { e -> logoutSaveToast(e.message,Toast.LENGTH_LONG); recordException(e) }
                        .addOnSuccessListener { Toast.makeText(currentContext,
                            currentContext.getString(R.string.text_published),Toast.LENGTH_LONG).show() }
                }
            // This event is logged once the user's reference is saved, whether or not the
            // Firestore write then succeeds.
            if (useAnalytics)
                firebaseAnalytics?.logEvent("UploadedPublicMap",null)
        }.addOnFailureListener { e -> logoutSaveToast(e.message,Toast.LENGTH_LONG); recordException(e) }
    }

    // Runs when the map file upload for publishing has failed
    private fun onPublicUploadFailed(e: Exception) {
        logoutSaveToast(e.message,Toast.LENGTH_LONG)
        recordException(e)
    }

    private fun showStartTeamRoomDialog () {
        // Without a connection, nothing is read and no dialog opens.
        if(!ensureHasConnection())
            return

        val database: FirebaseDatabase = FirebaseDatabase.getInstance()
        val userRef: DatabaseReference =
            database.getReference("/Users/" + mAuth!!.uid + "/TeamMaps")

        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            // A missing TeamMaps node counts as no maps. The limit applies at the maximum itself:
            // with a maximum of 3, three existing maps block a fourth.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                //check if the max count of team maps is reached
                if(dataSnapshot.exists() && dataSnapshot.childrenCount >= finalRemoteSettingsMap["max_team_maps_count"] as Int) {
                    val alertDialog: AlertDialog.Builder = AlertDialog.Builder(currentContext)
                    alertDialog.setMessage(currentContext.getString(R.string.text_there_is_a_count_limit_of_online_real_times_maps,
                        (finalRemoteSettingsMap["max_team_maps_count"] as Int).toString()
                    ))
                    // The button has no action and only closes the dialog.
                    alertDialog.setNeutralButton("Ok") { _, _ -> }
                    alertDialog.show()
                } else
                    showStartDialog(this@OnlineMenuFragment)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // If the read is cancelled, only the database message is shown and the start
                // dialog never opens.
                Toast.makeText(currentContext, (databaseError.message), Toast.LENGTH_LONG).show()
            }
        })
    }
}
