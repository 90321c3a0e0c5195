/*
 * Downloads every listed mind map from the signed-in user's private folder in Firebase Storage and
 * hands each one to the fragment's handleMap. Encrypted entries are fetched as bytes and either
 * parsed as plain JSON or decrypted first; the others are saved to a temp file and read back by
 * Java deserialization. All callbacks share the finished counter, the total count and the canceled
 * flag through Ref holders. They use these to update the loading dialog's percentage and to close
 * the dialog once finished reaches count.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.widget.Toast
import com.fenletec.toschit.mindmappingtool.LoadingDialogInterface
import com.fenletec.toschit.mindmappingtool.MindMap
import com.fenletec.toschit.mindmappingtool.loadMindMapFromJson
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.TempDownloadInfo
import com.fenletec.toschit.mindmappingtool.decryptedBy
import com.fenletec.toschit.mindmappingtool.mAuth
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.io.ObjectInputStream
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * finished collects progress across asynchronous callbacks: a success adds 0.5 before calling
 * handleMap with the same counter, and a failure adds 1.0.
 */
internal class OnlineMenuDownloadAction(
    private val found: List<TempDownloadInfo>,
    private val mStorageRef: FirebaseStorage,
    private val dir: File, private val finished: Ref.DoubleRef,
    private val loadingDialog: LoadingDialogInterface,
    private val count: Double, private val canceled: Ref.BooleanRef,
    private val fragment: OnlineMenuFragment
) :
    (Cipher, Cipher) -> Unit {
    /**
     * Starts one asynchronous request per entry and returns at once; all results arrive later in
     * the Storage listeners.
     */
    override fun invoke(cipherE: Cipher, cipherD: Cipher) {
        found.forEach {
            if (it.encrypted) {
                // The path throws if mAuth or its uid is null; getBytes fails any object larger
                // than the given byte limit, which then takes the failure path.
                mStorageRef.getReference("Users/${mAuth!!.uid!!}/private/${it.key}")
                    .getBytes(5242880).addOnSuccessListener { bytes ->
                        finished.element += 0.5f
                        // Worked example: with count 4 and finished 1.5, the status reads 38%,
                        // because 37.5 rounds half up.
                        loadingDialog.status =
                            "${((finished.element / count) * 100.0f).roundToInt()}%"
                        if (!canceled.element) {
                            // The prefix test relies on exact key order and no leading whitespace
                            // in the stored text; anything else goes through decryptedBy.
                            val result = String(bytes, charset("utf-8"))
                            // Unencrypted maps are stored as plain JSON
                            val finResult =
                                result.startsWith("{\"accessId\":") || result.startsWith(
                                    "{\"additional\":"
                                )

                            if (finResult) {
                                val map = loadMindMapFromJson(result)
                                fragment.handleMap(finished, count, loadingDialog, map)
                            } else {
                                // Ciphertext is decrypted with cipherD, then parsed exactly like
                                // the plain case.
                                val decryption = result.decryptedBy(cipherD)
                                val map = loadMindMapFromJson(decryption)
                                fragment.handleMap(finished, count, loadingDialog, map)
                            }
                            // Completion uses exact equality, so the dialog closes only when the
                            // increments add up to count precisely.
                            if (finished.element == count) {
                                loadingDialog.dismiss()
                                fragment.logoutSaveToast(
                                    fragment.currentContext.getString(R.string.word_successful),
                                    Toast.LENGTH_LONG
                                )
                            } else {
                                loadingDialog.status =
                                    "${((finished.element / count) * 100.0f).roundToInt()}%"
                            }
                        } else {
                            // When canceled, the first callback that still finds the dialog
                            // showing closes it and shows the canceled toast; later callbacks find
                            // it gone and stay silent.
                            if (loadingDialog.dialogIsShowing) {
                                loadingDialog.dismiss()
                                fragment.logoutSaveToast(
                                    fragment.currentContext.getString(R.string.text_download_canceled),
                                    Toast.LENGTH_LONG
                                )
                            }
                        }
                    }.addOnFailureListener { e: Exception ->
                        finished.element += 1.0f
                        // The error message is shown as a toast before any cancel or progress
                        // handling.
                        fragment.logoutSaveToast(e.message, Toast.LENGTH_LONG)

                        if (canceled.element) {
                            if (loadingDialog.dialogIsShowing) {
                                loadingDialog.dismiss()
                                fragment.logoutSaveToast(
                                    fragment.currentContext.getString(R.string.text_download_canceled),
                                    Toast.LENGTH_LONG
                                )
                            }
                        } else {

                            // A failure never shows the success toast, even when it completes the
                            // count.
                            if (finished.element == count) {
                                loadingDialog.dismiss()
                            } else {
                                loadingDialog.status =
                                        "${((finished.element / count) * 100f).roundToInt()}%"
                            }
                        }
                    }
            } else {
                // Drops the first four characters of fileName to build the temp name; a shorter
                // fileName makes substring throw.
                val toDownloadFileName = it.fileName.substring(4)
                val toDownloadFile =
                    File(dir, "temp_$toDownloadFileName")

                // getFile writes into dir, but the file is read back with openFileInput, which
                // opens the app's internal files directory, so dir has to be that directory.
                mStorageRef.getReference("Users/${mAuth!!.uid!!}/private/${it.key}").getFile(toDownloadFile)
                    .addOnSuccessListener {
                        finished.element += 0.5f
                        loadingDialog.status =
                            "${((finished.element / count) * 100f).roundToInt()}%"
                        // Progress is updated before the cancel check, so the dialog may already
                        // be closed by the time cancel is handled.
                        if (finished.element == count) {
                            loadingDialog.dismiss()
                        } else {
                            loadingDialog.status =
                                "${((finished.element / count) * 100f).roundToInt()}%"
                        }
                        // On cancel, this path dismisses the dialog without checking whether it is
                        // showing and never reads the downloaded file.
                        if (canceled.element) {
                            loadingDialog.dismiss()
                            fragment.logoutSaveToast(
                                fragment.currentContext.getString(R.string.text_download_canceled),
                                Toast.LENGTH_LONG
                            )
                            return@addOnSuccessListener
                        }

                        val inputStream =
                            fragment.activity.applicationContext.openFileInput("temp_${toDownloadFileName}")
                        // The file must hold a serialized MindMap: use closes the stream, and any
                        // other object type makes the cast throw ClassCastException.
                        val obj = ObjectInputStream(inputStream).use { it.readObject() }
                        fragment.handleMap(
                            finished,
                            count,
                            loadingDialog,
                            (obj as MindMap)
                        )
                    }.addOnFailureListener { e ->
                        finished.element += 1.0f
                        // A failure counts a full 1.0 toward finished and reports its message
                        // before progress is updated.
                        fragment.logoutSaveToast(e.message, Toast.LENGTH_LONG)
                        if (finished.element == count) {
                            loadingDialog.dismiss()
                        } else {
                            loadingDialog.status =
                                "${((finished.element / count) * 100f).roundToInt()}%"
                        }
                        if (finished.element == count) {
                            loadingDialog.dismiss()
                        } else {
                            loadingDialog.status =
                                "${((finished.element / count) * 100f).roundToInt()}%"
                        }
                        // Unlike the byte path, a cancel here comes after progress was already
                        // updated, so the percentage still advances.
                        if (canceled.element) {
                            if (loadingDialog.dialogIsShowing) {
                                loadingDialog.dismiss()
                                fragment.logoutSaveToast(
                                    fragment.currentContext.getString(R.string.text_download_canceled),
                                    Toast.LENGTH_LONG
                                )
                            }
                        }
                    }
            }


        }
    }


}
