package com.fenletec.toschit.mindmappingtool.menu

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.fenletec.toschit.mindmappingtool.LoadingDialogInterface
import com.fenletec.toschit.mindmappingtool.MAIndex
import com.fenletec.toschit.mindmappingtool.MindMap
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.destroyTeamMapKey
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.showLoadingDialog
import com.fenletec.toschit.mindmappingtool.convertDpToPixel
import com.fenletec.toschit.mindmappingtool.loadMap
import com.fenletec.toschit.mindmappingtool.generateSecurityCode
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class OnlineMenuFragment : Fragment() {

    internal lateinit var activity: AppCompatActivity

    internal lateinit var currentContext: Context

    private var eventListener: ValueEventListener? = null

    var allOfflineMaps = arrayListOf<String>()

    private val existingOwnPrivateMapBackupKeys = mutableListOf<String>()

    /**
     * Lets the user tick any number of offline maps and launches one upload per ticked map, each
     * with its own new key.
     */
    private fun showUploadPrivateMap() {
        if (!ensureHasConnection()) {
            return
        }
        if (allOfflineMaps.size == 0) {
            logoutSaveToast(currentContext.getString(R.string.text_no_saved_map_exists), Toast.LENGTH_LONG)
            return
        } else {
            val builder = AlertDialog.Builder(currentContext)
            builder.setTitle(R.string.text_upload_selected_offline_map)
            val halfOfMaps = arrayListOf<String>()
            // allOfflineMaps is a flat list of pairs: the even entry is the display name and the
            // odd entry is the file name. For example, ["Plan", "a1", "Ideas", "b2"] gives "Plan
            // (a1.enmap)" and "Ideas (b2.enmap)". Integer division drops a trailing unpaired
            // entry.
            for (i in 0 until allOfflineMaps.size / 2) {
                halfOfMaps.add(allOfflineMaps[i*2]+" (" + allOfflineMaps[i*2+1] + ".enmap)")
            }
            val mapListPrompts = halfOfMaps.toTypedArray()
            val checkedArray = BooleanArray(mapListPrompts.size)
            builder.setMultiChoiceItems(mapListPrompts, checkedArray) { _, pos, isChecked ->
                checkedArray[pos] = isChecked
            }
            builder.setPositiveButton(
                R.string.word_upload) { _, _ ->
                // Shared with the callbacks that keep running after this handler returns
                val hidden = Ref.BooleanRef()
                val loadingInterface = Ref.ObjectRef<LoadingDialogInterface>()
                // Used as the total N in the "0 of N" progress text and passed to every upload.
                var selectedAmount = 0
                for (checked in checkedArray) {
                    if (checked) {
                        selectedAmount += 1
                    }
                }
                val userCancelled = Ref.BooleanRef()
                val inUse = Ref.IntRef()
                val uploadDone = Ref.IntRef()
                val errorList = mutableListOf<String>()
                // The hide callback only sets the flag. Cleanup then skips dismissing the dialog
                // the user already hid.
                loadingInterface.element = showLoadingDialog(currentContext, currentContext.getString(R.string.text_uploading_selected_maps), true, currentContext.getString(R.string.value_uploaded, "0", "$selectedAmount"), showUploadPrivateMapProgress(this@OnlineMenuFragment, userCancelled, errorList), hideable = true) {
                    hidden.element = true
                }
                val firebaseStorage = FirebaseStorage.getInstance()
                // mAuth must be non-null here, because the !! throws otherwise. Any listener on
                // this user's node is detached before the uploads start.
                eventListener?.let { FirebaseDatabase.getInstance().getReference("/Users/${mAuth!!.uid}").removeEventListener(it) }
                for (i in mapListPrompts.indices) {
                    // Once set, no further selected maps are launched. Uploads already launched
                    // keep running.
                    if (userCancelled.element) {
                        break
                    }
                    if (!checkedArray[i]) {
                        continue
                    } else {
                        // The key is redrawn until it is not already in
                        // existingOwnPrivateMapBackupKeys.
                        var uuid = generateSecurityCode(6)
                        while (existingOwnPrivateMapBackupKeys.contains(uuid)) {
                            uuid = generateSecurityCode(6)
                        }
                        // Recorded right away so that later selections in this same loop cannot
                        // draw the same key.
                        existingOwnPrivateMapBackupKeys.add(uuid)
                        GlobalScope.launch {
                            showUploadPrivateMapUpload(
                                this@OnlineMenuFragment,
                                i,
                                uuid,
                                errorList,
                                firebaseStorage,
                                inUse,
                                selectedAmount,
                                uploadDone,
                                hidden,
                                loadingInterface)
                        }
                    }
                }
            }
            builder.setNegativeButton(currentContext.getString(R.string.word_cancel)) { _, _ -> }
            val dialog: AlertDialog = builder.create()
            dialog.show()
            // A list of one entry passes the empty check but yields no pairs, so upload is
            // disabled rather than offering nothing.
            if (halfOfMaps.size == 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                return
            }
        }

    }

    /**
     * Runs after uploading: shows the success toast, closes the loading dialog unless hidden, and
     * reloads the online map list.
     */
    private fun showUploadPrivateMapTaskCleanup(
        fragment: OnlineMenuFragment,
        hidden: Ref.BooleanRef,
        loadingInterface: Ref.ObjectRef<LoadingDialogInterface>
    ) {
        destroyTeamMapKey()
        fragment.logoutSaveToast(fragment.currentContext.getString(R.string.word_successful), Toast.LENGTH_SHORT)
        // Dismissed only while still shown. Any exception is swallowed, including an unset element
        // hitting the !!.
        if (!hidden.element) {
            try {
                loadingInterface.element!!.dismiss()
            } catch (e: Exception) {
                // do nothing
            }
        }
        fragment.loadOwnOnlineMapsFiles()
    }

    /**
     * Builds the publish dialog. The selected map decides which message is shown and whether
     * Publish is enabled.
     */
    private fun showUploadPublicMap() {
        if (allOfflineMaps.size == 0) {
            logoutSaveToast(
                currentContext.getString(R.string.text_no_map_to_share),
                Toast.LENGTH_LONG
            )
            return
        } else {
            if (!ensureHasConnection()) return
            val builder = AlertDialog.Builder(currentContext)
            builder.setTitle(R.string.text_upload_public_map)
            // A holder is used so the keyword button, the posted runnable and the publish handler
            // read dialog.element when they run. This lets them see the dialog created after the
            // buttons are set.
            val dialog = Ref.ObjectRef<AlertDialog>()
            dialog.element = builder.create()
            val halfOfMaps =
                arrayOfNulls<String>(allOfflineMaps.size / 2) //display map names as a list
            for (i in halfOfMaps.indices) {
                halfOfMaps[i] = "${allOfflineMaps[i * 2]} (${allOfflineMaps[i * 2 + 1]}.enmap)"
            }
            val input = LinearLayout(currentContext)
            val errorDialog = LinearLayout(currentContext)
            val textInput = TextView(currentContext)
            val textInfo = TextView(currentContext)
            val update2shareInfo = TextView(currentContext)
            val textNecessary = TextView(currentContext)
            textInput.text = currentContext.getString(R.string.text_add_two_keywords_to_share)
            textInfo.text = currentContext.getString(R.string.info_map_need_more_fields_to_share)
            textNecessary.text = currentContext.getString(R.string.text_name_necessary_to_share_map)
            update2shareInfo.text = currentContext.getString(R.string.update_map_to_publish)
            input.orientation = LinearLayout.VERTICAL
            errorDialog.orientation = LinearLayout.VERTICAL
            input.addView(errorDialog)
            textInfo.setTextColor(Color.RED)
            textNecessary.setTextColor(Color.RED)
            update2shareInfo.setTextColor(Color.RED)
            input.addView(textInfo)
            input.addView(textNecessary)
            input.addView(update2shareInfo)

            val mapListPrompts = ArrayList<String>()

            val close = ContextCompat.getDrawable(currentContext, R.drawable.ic_baseline_close_24)
            val newKeywordsList = mutableListOf<Any>()
            val addButtonLayout = LinearLayout(currentContext)
            val newDefFieldButton = Button(currentContext)
            newDefFieldButton.text = currentContext.getString(R.string.text_add_keyword)
            newDefFieldButton.setOnClickListener {
                showUploadPublicMapAddKeyword(
                    this@OnlineMenuFragment,
                    newKeywordsList,
                    close,
                    addButtonLayout,
                    textInput,
                    dialog,
                    it)
            }
            // Without a transformation method, the button text is shown as typed instead of in all
            // caps.
            newDefFieldButton.setTransformationMethod(null)
            newDefFieldButton.background = AppCompatResources.getDrawable(
                currentContext,
                R.drawable.rounded_ui_button
            )
            newDefFieldButton.backgroundTintList =
                AppCompatResources.getColorStateList(currentContext, R.color.colorAccent)
            // Converts 4 dp to pixels. For example, density 2.0 gives 8.5.
            newDefFieldButton.elevation = (4 * resources.displayMetrics.density + 0.5f)
            val lpb = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // These margins are raw pixels, not dp.
            lpb.setMargins(6, 6, 6, 6)
            errorDialog.addView(addButtonLayout)
            errorDialog.addView(newDefFieldButton, lpb)
            errorDialog.addView(textInput)
            addButtonLayout.orientation = LinearLayout.VERTICAL

            val unwanted = Spinner(currentContext)
            input.addView(unwanted, lpb)
            val txt1 = TextView(currentContext)
            input.addView(txt1)
            txt1.text =
                currentContext.getString(R.string.text_old_public_with_same_name_will_be_overwritten)
            // Holds the file names in the same order as the spinner entries, so a spinner position
            // indexes this list.
            for (i in 0 until allOfflineMaps.size / 2) {
                mapListPrompts.add(allOfflineMaps[i * 2 + 1])
            }

            unwanted.adapter = ArrayAdapter(
                currentContext,
                android.R.layout.simple_spinner_dropdown_item,
                halfOfMaps
            )
            val mapLoaded = Ref.ObjectRef<MindMap>()
            // Placeholder values until the selected map is loaded below.
            mapLoaded.element = MindMap("", mutableListOf(), "")
            val uuid = Ref.ObjectRef<String>()
            uuid.element = ""
            // post queues the runnable on the UI thread, so it runs after this method has created
            // and shown the dialog.
            unwanted.post(
                OnlineMenuFragmentPostRunnable(
                    unwanted,
                    mapLoaded,
                    mapListPrompts,
                    this@OnlineMenuFragment,
                    dialog,
                    errorDialog,
                    textInfo,
                    textNecessary,
                    update2shareInfo,
                    uuid,
                    textInput,
                    newKeywordsList,
                    addButtonLayout,
                    close
                ))
            builder.setPositiveButton(currentContext.getString(R.string.word_publish)) { di, i ->
                showUploadPublicMapPublish(
                    accessId = uuid,
                    keywordList =  newKeywordsList,
                    selectedMindMap = mapLoaded,
                    fragment = this@OnlineMenuFragment,
                    di = di,
                    i = i)
            }
            // Adds 8 dp of horizontal padding and no vertical padding.
            input.setPadding(
                convertDpToPixel(8, currentContext), 0, convertDpToPixel(
                    8,
                    currentContext
                ), 0
            )
            builder.setView(input)
            builder.setNegativeButton(currentContext.getString(R.string.word_cancel)) { _, _ -> }
            // Replaces the first create, which was made before the buttons and view were set.
            dialog.element = builder.create()
            dialog.element.show()
            // This is the spinner selection at the moment of showing, before the user picks
            // anything.
            val loadedName = mapListPrompts[unwanted.selectedItemPosition]
            mapLoaded.element = loadMap(loadedName, activity)
            // Sharing needs more than 4 nodes with generation above 0. A map with exactly 4 shows
            // textInfo and keeps Publish disabled.
            if (mapLoaded.element.map.count { it.generation > 0 } > 4) {
                // An unnamed map shows only the name-required message.
                if (mapLoaded.element.name.isEmpty()) {
                    errorDialog.visibility = LinearLayout.GONE
                    textInfo.visibility = View.GONE
                    textNecessary.visibility = View.VISIBLE
                    update2shareInfo.visibility = View.GONE
                    textInput.visibility = View.GONE
                    dialog.element.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                } else {
                    // If additional does not reach the PreviewImage slot, the map must be updated
                    // before it can be published.
                    if (mapLoaded.element.additional.size <= MAIndex.PreviewImage.index) {
                        textInfo.visibility = View.GONE
                        textNecessary.visibility = View.GONE
                        update2shareInfo.visibility = View.VISIBLE
                        textInput.visibility = View.GONE
                        dialog.element.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                    } else {
                        errorDialog.visibility = LinearLayout.VISIBLE
                        textInfo.visibility = View.GONE
                        textNecessary.visibility = View.GONE
                        update2shareInfo.visibility = View.GONE
                        textInput.visibility = View.GONE
                        // Publish is enabled only with at least two keywords, matching the
                        // add-two-keywords prompt.
                        dialog.element.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = newKeywordsList.size > 1
                    }

                }
            } else {
                errorDialog.visibility = LinearLayout.GONE
                textNecessary.visibility = View.GONE
                textInfo.visibility = View.VISIBLE
                update2shareInfo.visibility = View.GONE
                textInput.visibility = View.GONE
                dialog.element.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
            }
        }
    }

}
