package com.fenletec.toschit.mindmappingtool.menu

import android.widget.Toast
import com.fenletec.toschit.mindmappingtool.LoadingDialogInterface
import com.fenletec.toschit.mindmappingtool.mAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlin.jvm.internal.Ref

/**
 * ValueEventListener für den Erstbeitritt per Link. Wartet auf eine Änderung des eigenen Eintrags unter TmAl
 * und lädt danach die Karte über [OnlineMenuFragment.getFullOnlineMap].
 */
class FirstJoinByLinkListener(
    private val database: FirebaseDatabase,
    private val mapToken: String,
    private val listener: Ref.ObjectRef<ValueEventListener?>,
    private val fragment: OnlineMenuFragment,
    private val loadingDialog: LoadingDialogInterface,
    private val canceled: Ref.BooleanRef,
    private val dataString: String,
    private val shownName: String
) : ValueEventListener {
    /**
     * The listener is read from the shared ref, so the ref must be set before any callback
     * arrives. A null mAuth or an empty ref throws here.
     */
    override fun onCancelled(error: DatabaseError) {
        database.getReference("TmAl/$mapToken/${mAuth!!.uid}")
            .removeEventListener(listener.element!!)
        Toast.makeText(fragment.currentContext, error.message, Toast.LENGTH_LONG).show()
        loadingDialog.dismiss()
        fragment.restartOnlineMenu()
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // After the loading dialog's cancel action sets this flag, the next change detaches the
        // listener and is ignored.
        if (canceled.element) {
            database.getReference("TmAl/$mapToken/${mAuth!!.uid}").removeEventListener(listener.element!!)
            return
        }
        // Any value other than the one this device wrote counts as the join being handled,
        // including null after deletion. The listener is detached first so the map loads only
        // once.
        if (dataSnapshot.value != dataString) {
            database.getReference("TmAl/$mapToken/${mAuth!!.uid}").removeEventListener(
                listener.element!!
            )
            loadingDialog.dismiss()
            // Type 10 makes FullOnlineMapCipherAction read from the TeamMaps/ path.
            fragment.getFullOnlineMap(10, mapToken, shownName)
        }
    }
}
