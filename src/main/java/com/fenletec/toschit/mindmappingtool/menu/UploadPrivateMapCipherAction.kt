/*
 * Uploads one offline mind map to Firebase Storage as two blobs encrypted with the same cipher:
 * the serialized map and its preview image. Once the map blob is stored, a record is written to
 * the Realtime Database under the user's PrivateMaps, with the name, file and time passed through
 * encryptOwnRSA. The caller runs one of these actions per checked map and shares the counters, the
 * hidden flag and the loading-dialog holder among them. Every success or failure callback bumps
 * finishedCount or imageUploadedCount, and the callback that sees both equal to checkedCount calls
 * taskCleanup. Each started task is added to the shared list so that a cancel action can stop it.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.graphics.BitmapFactory
import android.widget.Toast
import com.fenletec.toschit.mindmappingtool.LoadingDialogInterface
import com.fenletec.toschit.mindmappingtool.MAIndex
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.encryptOwnRSA
import com.fenletec.toschit.mindmappingtool.encryptedBy
import com.fenletec.toschit.mindmappingtool.firebaseAnalytics
import com.fenletec.toschit.mindmappingtool.loadMap
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.previewImageCache
import com.fenletec.toschit.mindmappingtool.recordException
import com.fenletec.toschit.mindmappingtool.useAnalytics
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageTask
import com.google.firebase.storage.UploadTask
import com.google.gson.Gson
import java.util.HashMap
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref
import kotlin.math.min

internal class UploadPrivateMapCipherAction(
    private val fragment: OnlineMenuFragment,
    private val i: Int,
    private val key: Ref.ObjectRef<String>,
    private val tasks: MutableList<StorageTask<UploadTask.TaskSnapshot>>,
    private val storage: FirebaseStorage,
    private val finishedCount: Ref.IntRef,
    private val checkedCount: Int,
    private val imageUploadedCount: Ref.IntRef,
    private val hidden: Ref.BooleanRef,
    private val loadingInterface: Ref.ObjectRef<LoadingDialogInterface>,
) : (Cipher, Cipher) -> Unit {

    override fun invoke(cipherE: Cipher, otherCipher: Cipher) {
        // allOfflineMaps holds name and file alternately, so map i's name is at i*2 and its file
        // at i*2+1; for i = 3 these are indices 6 and 7.
        val file = fragment.allOfflineMaps[i * 2 + 1] as String
        val nodeMaps = loadMap(file, fragment.activity, false)
        val mapTemp = Gson().toJson(nodeMaps)
        // The preview is decoded and cached under the upload key only when additional is long
        // enough to reach the PreviewImage slot.
        if (nodeMaps.additional.lastIndex >= MAIndex.PreviewImage.index)
            previewImageCache.put(
                key.element,
                BitmapFactory.decodeByteArray(
                    nodeMaps.additional[MAIndex.PreviewImage.index] as ByteArray,
                    0,
                    (nodeMaps.additional[MAIndex.PreviewImage.index] as ByteArray).size
                )
            )
        // Needs a signed-in mAuth. The map goes to Users/<uid>/private/<key>, and its preview goes
        // to the same path with a _preview suffix.
        val storageRef = storage.getReference("Users/${mAuth!!.uid!!}/private/${key.element}")

        // Cleanup runs once both the map and its preview have finished for every checked map
        tasks.add(
            storageRef.putBytes(
                mapTemp.encryptedBy(cipherE).toByteArray(charset("utf-8"))
            ).addOnSuccessListener {
                val database = FirebaseDatabase.getInstance()
                val map = HashMap<String, Any>()
                map["name"] =
                    encryptOwnRSA(fragment.allOfflineMaps[i * 2])
                map["key"] = key.element
                map["file"] =
                    encryptOwnRSA(fragment.allOfflineMaps[i * 2 + 1])
                map["time"] =
                    encryptOwnRSA(System.currentTimeMillis().toString())

                // Writing the record is a second step after the storage upload, so finishedCount
                // moves for this map only when this write succeeds or fails.
                database.getReference("/Users/${mAuth!!.uid}/PrivateMaps/${key.element}")
                    .setValue(map)
                    .addOnFailureListener { e ->
                        if (useAnalytics)
                            recordException(e)
                        finishedCount.element++
                        fragment.logoutSaveToast(e.message, Toast.LENGTH_LONG)
                        if (finishedCount.element == checkedCount && imageUploadedCount.element == checkedCount)
                            fragment.taskCleanup(hidden, loadingInterface)
                    }.addOnSuccessListener {
                        // The status shows the lower of the two counters: with 2 maps and 1
                        // preview stored, it reads 1 of checkedCount.
                        finishedCount.element++
                        loadingInterface.element!!.status =
                            fragment.currentContext.getString(
                                R.string.value_uploaded,
                                min(finishedCount.element, imageUploadedCount.element).toString(),
                                checkedCount.toString()
                            )
                        if (finishedCount.element == checkedCount && imageUploadedCount.element == checkedCount)
                            fragment.taskCleanup(hidden, loadingInterface)
                    }

                if (useAnalytics)
                    firebaseAnalytics?.logEvent("UploadedPrivatesMaps", null)
            }.addOnFailureListener { e ->
                finishedCount.element++
                if (useAnalytics)
                    recordException(e)
                // A failed map upload still counts as finished so that the cleanup condition can
                // be reached. No database record is written for it.
                if (finishedCount.element == checkedCount && imageUploadedCount.element == checkedCount)
                    fragment.taskCleanup(hidden, loadingInterface)
                fragment.logoutSaveToast(e.message, Toast.LENGTH_LONG)
            }
        )

        val storageRefPreview =
            storage.getReference("Users/${mAuth!!.uid!!}/private/${key.element}_preview")
        // If there is no preview slot, an empty byte array is uploaded, so each map still gives
        // one preview completion to imageUploadedCount.
        tasks.add(
            storageRefPreview.putBytes(
                if (nodeMaps.additional.lastIndex >= MAIndex.PreviewImage.index)
                    (nodeMaps.additional[MAIndex.PreviewImage.index] as ByteArray).encryptedBy(
                        cipherE
                    )
                else
                    byteArrayOf()
            ).addOnSuccessListener {
                imageUploadedCount.element++
                if (finishedCount.element == checkedCount && imageUploadedCount.element == checkedCount)
                    fragment.taskCleanup(hidden, loadingInterface)
            }.addOnFailureListener { e ->
                if (useAnalytics)
                    recordException(e)
                // A failed preview is counted the same as a stored one, so that cleanup can still
                // be reached.
                imageUploadedCount.element++
                if (finishedCount.element == checkedCount && imageUploadedCount.element == checkedCount)
                    fragment.taskCleanup(hidden, loadingInterface)
                fragment.logoutSaveToast(e.message, Toast.LENGTH_LONG)
            }
        )
    }
}
