/*
 * Runs once the ciphers are set up: it shows a download status, reads the map document from
 * Firestore and passes it, with only the decrypting cipher, to LoadFullOnlineMap. If the read
 * fails, it destroys the team map key and calls logoutSaveToast with the permission-denied text.
 * Both outcomes dismiss the loading dialog before anything else runs.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.widget.Toast
import com.fenletec.toschit.mindmappingtool.LoadFullOnlineMap
import com.fenletec.toschit.mindmappingtool.LoadingDialogInterface
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.destroyTeamMapKey
import javax.crypto.Cipher

/** Callback nach der Cipher-Initialisierung: lädt das Kartendokument aus Firestore und öffnet es mit [LoadFullOnlineMap]. */
internal class FullOnlineMapCipherAction(
    private val dialog: LoadingDialogInterface,
    private val fragment: OnlineMenuFragment,
    private val mapType: Int,
    private val accessId: String,
    private val shownName: String
) : (Cipher, Cipher) -> Unit {
    override fun invoke(cipherE: Cipher, cipherD: Cipher) {
        dialog.status =
            fragment.currentContext.getString(R.string.text_is_downloading_map)
        // Map types 10 and 11 read from the TeamMaps collection, and any other type uses the
        // access id as a path from the root. For example, type 10 with id abc gives TeamMaps/abc.
        fragment.firestoreInstance.document(
            "${if (mapType in 10..11) "TeamMaps/" else "/"}$accessId"
        )
            .get()
            .addOnSuccessListener { documentSnapshot ->
                dialog.dismiss()
                // The flag is true only when the sole offline entry is the startedByLink marker.
                // Only cipherD is passed on, and cipherE is unused.
                LoadFullOnlineMap(
                    fragment.currentContext,
                    fragment.activity,
                    mapType,
                    documentSnapshot,
                    accessId,
                    shownName,
                    fragment.maxUserInTeamMap,
                    (fragment.allOfflineMaps.size == 1
                      && fragment.allOfflineMaps[0] == "startedByLink-hsdgczshg"),
                    cipherD,
                    fragment.mapCloseResultLauncher
                ).execute()
            }
            .addOnFailureListener {
                // This runs for any read failure, but the text shown is always the
                // permission-denied one.
                dialog.dismiss()
                destroyTeamMapKey()
                fragment.logoutSaveToast(
                    fragment.currentContext.getString(
                        R.string.text_permission_denied
                    ), Toast.LENGTH_LONG
                )
            }
    }
}
