/*
 * Reacts to a map being picked in the spinner of the dialog for publishing a mind map. It loads
 * the picked map, chooses which hint texts and keyword controls to show, and sets the public
 * document id. Its state lives in Ref holders and lists shared with the caller, so the dialog sees
 * each write to mapToSaveOnline and publicMapDocument. Every selection first disables the positive
 * button, and only the branch that keeps local keywords turns it back on here.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.MAIndex
import com.fenletec.toschit.mindmappingtool.MindMap
import com.fenletec.toschit.mindmappingtool.finalRemoteSettingsMap
import com.fenletec.toschit.mindmappingtool.loadMap
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.recordException
import kotlin.jvm.internal.Ref

class PublicMapSelectionListener(private val mapToSaveOnline: Ref.ObjectRef<MindMap>,
                                 private val mapNames: List<String>,
                                 private val mindMapSelect: Spinner,
                                 private val fragment: OnlineMenuFragment,
                                 private val publicDialogLink: Ref.ObjectRef<AlertDialog>,
                                 private val requestedKeywordsLayout: LinearLayout,
                                 private val need5NodesMessage: TextView,
                                 private val giveMapNameMessage: TextView,
                                 private val updateMapBeforeText: TextView,
                                 val publicMapDocument: Ref.ObjectRef<String>,
                                 private val addAtLeast2KeywordsText: TextView,
                                 private val keywordsListToSave: MutableList<String>,
                                 private val addedKeywordListStreamlined: LinearLayout,
                                 private val drawable: Drawable
                                 ) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    override fun onItemSelected(parent: AdapterView<*>, selectedView: View?,
                                pos: Int, id: Long) {

        // If loading fails, a toast shows the error and a map with an empty name and no nodes is
        // used instead, whose count of 0 leads to the need-5-nodes branch.
        mapToSaveOnline.element = try{
            loadMap(mapNames[mindMapSelect.selectedItemPosition], fragment.activity!!)
        }catch (e: Exception){
            fragment.logoutSaveToast(e.message,Toast.LENGTH_LONG)
            MindMap("",ArrayList(),"")
        }
        publicDialogLink.element!!.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        // Only nodes with generation above 0 count, and more than 4 are needed: 5 such nodes pass,
        // 4 show need5NodesMessage.
        val countInUse = mapToSaveOnline.element.map.count { ma -> ma.generation > 0 }
        if(countInUse > 4){
            // An unnamed map can't form a document id, so the id is cleared and the user is asked
            // for a name.
            if (mapToSaveOnline.element.name.isEmpty()) {
                requestedKeywordsLayout.visibility = View.GONE
                need5NodesMessage.visibility = View.GONE
                giveMapNameMessage.visibility = View.VISIBLE
                updateMapBeforeText.visibility = View.GONE
                publicMapDocument.element = ""
            } else{
                // The map's additional list must reach MAIndex.PreviewImage.index, otherwise the
                // user is told to update the map before publishing.
                if (mapToSaveOnline.element.additional.size > MAIndex.PreviewImage.index) {
                    // "/" would split the Firestore path publicMaps/..., so it and "." are
                    // replaced by marker strings, with "@" and the user's uid appended; "a/b.c"
                    // becomes "a<<\slash\>>b<<\point\>>c@" plus the uid.
                    publicMapDocument.element = mapToSaveOnline.element.name.replace("/", "<<\\slash\\>>").replace(".", "<<\\point\\>>") + "@" + mAuth!!.uid!!
                    requestedKeywordsLayout.visibility = View.VISIBLE
                    need5NodesMessage.visibility = View.GONE
                    giveMapNameMessage.visibility = View.GONE
                    addAtLeast2KeywordsText.visibility = View.VISIBLE
                    updateMapBeforeText.visibility = View.GONE
                    // With the remote setting on, keywords chosen for a previous map are dropped
                    // and rebuilt from the stored public document, if there is one.
                    if (finalRemoteSettingsMap["fetchToKeepTags"] as Boolean) {
                        keywordsListToSave.clear()
                        addedKeywordListStreamlined.removeAllViews()
                        val dbPub = fragment.firestoreInstance.document("publicMaps/${publicMapDocument.element}").get()
                        // The fetch is asynchronous; comparing the result's id with the current
                        // publicMapDocument skips results that arrive after the user has picked
                        // another map.
                        dbPub.addOnSuccessListener { existingMap ->
                            if (existingMap.exists() && existingMap.id == publicMapDocument.element) {
                                val keyList = existingMap["keywords"] as ArrayList<String>
                                for (keyword in keyList) {
                                    OnlineMenuFragment.showUploadPublicMapAddKeyword(
                                        fragment,
                                        keywordsListToSave,
                                        drawable,
                                        addedKeywordListStreamlined,
                                        addAtLeast2KeywordsText,
                                        publicDialogLink,
                                        keyword
                                    )
                                }
                            }
                        }.addOnFailureListener{e ->
                            recordException(e)
                        }
                    }else{
                        // Keywords already in the list are kept, and two or more enable
                        // publishing.
                        publicDialogLink.element!!.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = keywordsListToSave.size > 1
                    }
                } else {
                    updateMapBeforeText.visibility = View.VISIBLE
                    need5NodesMessage.visibility = View.GONE
                    giveMapNameMessage.visibility = View.GONE
                    addAtLeast2KeywordsText.visibility = View.GONE
                }
            }
        }else {
            // Too few nodes: the id is cleared and only the need-5-nodes message shows.
            publicMapDocument.element = ""
            requestedKeywordsLayout.visibility = View.GONE
            giveMapNameMessage.visibility = View.GONE
            need5NodesMessage.visibility = View.VISIBLE
            updateMapBeforeText.visibility = View.GONE
        }
    }
}
