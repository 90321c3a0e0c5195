/*
 * Handles a new choice in the visibility spinner. It stores the chosen position in the global
 * ownPs, rewrites the info text for that level, counts the change and writes ps to the user's
 * Firestore document. The fragment's visibility status label updates only after that write
 * succeeds, so a failed write leaves the label unchanged. Positions 0 to 2 mean public, mail only
 * and name only, and any other position means private.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.ownPs
import com.fenletec.toschit.mindmappingtool.ownPublicKey
import kotlin.jvm.internal.Ref

/** Listener der Spinnerauswahl für die Sichtbarkeit (ps). Aktualisiert die Anzeige und speichert den Status in Firestore. */
class OwnPsSpinnerListener(
    private val spinner: Spinner,
    private val infoText: TextView,
    private val fragment: OnlineMenuFragment,
    private val changes: Ref.IntRef,
    private val dialog: Ref.ObjectRef<AlertDialog>
) : AdapterView.OnItemSelectedListener {

    /**
     * The position argument is ignored, and the spinner's current selection is read instead.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The success callback reads ownPs later, so if a second selection arrives before the
        // first write finishes, both callbacks show the newer level.
        ownPs = spinner.selectedItemPosition.toLong()
        // Level 0 joins the mail text with the public name-and-mail info, while level 1 shows the
        // mail text alone.
        infoText.text = (if (ownPs == 0L) {
            fragment.currentContext.getString(
                R.string.value_addable_by_mail,
                mAuth!!.currentUser!!.email
            ) + fragment.currentContext.getString(
                R.string.text_v_s_public_info,
                mAuth!!.currentUser!!.displayName,
                mAuth!!.currentUser!!.email
            )
        } else if (ownPs == 1L) {
            fragment.currentContext.getString(
                R.string.value_addable_by_mail,
                mAuth!!.currentUser!!.email
            )
        } else if (ownPs == 2L) {
            // Level 2 and any higher level both show the public key with the display name, and
            // only the string resource differs between them.
            fragment.currentContext.getString(
                R.string.value_addable_by_key,
                ownPublicKey,
                mAuth!!.currentUser!!.displayName
            )
        } else {
            fragment.currentContext.getString(
                R.string.value_not_addable_shown_by_key,
                ownPublicKey,
                mAuth!!.currentUser!!.displayName
            )
        })
        // Nach der 20. Änderung wird der Dialog geschlossen
        if (++changes.element == 20) dialog.element.dismiss()
        // The user's email is the document id, so a signed-in user with an email is required or
        // the assertions throw.
        fragment.firestoreInstance.collection("Users")
            .document(mAuth!!.currentUser!!.email!!).update("ps", ownPs)
            .addOnFailureListener {
                // On failure, the exception message goes to logoutSaveToast and the status label
                // keeps its old text.
                fragment.logoutSaveToast(it.message, Toast.LENGTH_LONG)
            }
            .addOnSuccessListener {
                fragment.binding.VisibilitiyStatusOut.text =
                    "${fragment.currentContext.getString(R.string.word_visibility_status)} ${
                        (if (ownPs == 0L) {
                            fragment.currentContext.getString(R.string.word_public)
                        } else if (ownPs == 1L) {
                            fragment.currentContext.getString(R.string.word_only_mail)
                        } else if (ownPs == 2L) {
                            fragment.currentContext.getString(R.string.word_only_name)
                        } else fragment.currentContext.getString(R.string.word_private))
                    }"
            }
    }

    /**
     * Clearing the selection leaves ownPs, the texts and Firestore untouched.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
