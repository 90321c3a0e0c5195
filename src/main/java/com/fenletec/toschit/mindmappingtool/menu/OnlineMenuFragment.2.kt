package com.fenletec.toschit.mindmappingtool.menu

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.get
import androidx.fragment.app.Fragment
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.TempDownloadInfo
import com.fenletec.toschit.mindmappingtool.convertDpToPixel
import com.fenletec.toschit.mindmappingtool.currentUser
import com.fenletec.toschit.mindmappingtool.databinding.FragmentOnlineMenuBinding
import com.fenletec.toschit.mindmappingtool.databinding.MapGroupBinding
import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.ownPs
import com.fenletec.toschit.mindmappingtool.ownPublicKey
import com.fenletec.toschit.mindmappingtool.showAlertDialog
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class OnlineMenuFragment : Fragment() {
    private lateinit var binding: FragmentOnlineMenuBinding
    private lateinit var currentContext: Context
    private var eventListener: ValueEventListener? = null
    private var allOfflineMaps = ArrayList<String>()
    private lateinit var fileSizeOfBackupsMap: HashMap<String, Long>

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // With no signed-in user, every item goes to the superclass.
        if (currentUser == null) return super.onOptionsItemSelected(item)
        return when (item.itemId) {

            R.id.OnlineLogoutOption -> {
                if (mAuth != null && mAuth?.uid != null) {
                    if (mAuth != null) {
                        if (eventListener != null) {
                            // The listener is detached from the same /Users/<uid> reference before
                            // logout(), while the uid is still read from mAuth.
                            FirebaseDatabase.getInstance().getReference("/Users/" + mAuth!!.uid)
                                .removeEventListener(eventListener!!)
                        }
                        logout()
                    }
                }
                true
            }
            R.id.changeOnlineVisibilityStatus -> {
                if (mAuth != null && mAuth?.uid != null) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(currentContext)
                    builder.setTitle(R.string.text_change_visibility_status)

                    val linearlayoutInDialog = LinearLayout(currentContext)
                    linearlayoutInDialog.orientation = LinearLayout.VERTICAL

                    val spinnerInDialog = Spinner(currentContext)

                    val internExplanationText = TextView(currentContext).apply {
                        text = currentContext.getString(R.string.info_warning_name_change_not_automatically)
                    }
                    val userExplanationText = TextView(currentContext).apply {
                        text = when (ownPs) {
                            0L -> currentContext.getString(
                                R.string.value_addable_by_mail, mAuth!!.currentUser!!.email
                            ) + currentContext.getString(
                                R.string.text_v_s_public_info,
                                mAuth!!.currentUser!!.displayName,
                                mAuth!!.currentUser!!.email
                            )

                            1L -> currentContext.getString(
                                R.string.value_addable_by_mail,
                                mAuth!!.currentUser!!.email
                            )

                            2L -> currentContext.getString(
                                R.string.value_addable_by_key,
                                ownPublicKey,
                                mAuth!!.currentUser!!.displayName
                            )

                            else -> currentContext.getString(
                                R.string.value_not_addable_shown_by_key,
                                ownPublicKey,
                                mAuth!!.currentUser!!.displayName
                            )
                        }
                    }

                    linearlayoutInDialog.addView(internExplanationText)
                    linearlayoutInDialog.addView(spinnerInDialog)
                    linearlayoutInDialog.addView(userExplanationText)
                    linearlayoutInDialog.setPadding(convertDpToPixel(8, currentContext), 0, convertDpToPixel(8, currentContext), 0)
                    builder.setView(linearlayoutInDialog)

                    // The OK button has no action of its own beyond closing the dialog.
                    builder.setPositiveButton("Ok") { _, _ -> }

                    val spinnerDataInDialog =
                        mutableListOf(
                            currentContext.getString(R.string.word_public),
                            currentContext.getString(R.string.word_only_mail),
                            currentContext.getString(R.string.word_only_name),
                            currentContext.getString(R.string.word_private)
                        )
                    spinnerInDialog.adapter = ArrayAdapter(
                        currentContext, android.R.layout.simple_spinner_dropdown_item,
                        spinnerDataInDialog
                    )

                    // ownPs indexes the four options in order: public, only mail, only name,
                    // private. This matches the 0, 1, 2 and else branches of the explanation text.
                    spinnerInDialog.setSelection(ownPs.toInt())

                    var selectionCount = 0
                    var dialogObject: AlertDialog = builder.create()

                    spinnerInDialog.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                            // The first call only reports the preset status
                            if (selectionCount++ == 0) return
                            // Without a connection the dialog is closed. No status change is
                            // written from this listener.
                            if (!ensureHasConnection()) {
                                dialogObject.dismiss()
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }
                    }
                    // The listener reads dialogObject when it runs, so reassigning it here makes
                    // dismiss() act on the dialog that is shown.
                    dialogObject = builder.create()
                    dialogObject.show()
                }
                true
            }
            R.id.downloadAllPrivateMaps -> {
                // Without a connection the item counts as handled, and nothing is collected.
                if (!ensureHasConnection()) return true
                val downloadData = mutableListOf<TempDownloadInfo>()
                // The last child of mapsListLL is never examined; only indices 0 to childCount - 2
                // are read.
                for (it in 0 until binding.mapsListLL.childCount - 1) {

                    val bindMapItem: MapItemBinding
                    val mapOrGroup = binding.mapsListLL.getChildAt(it)
                    // A child without map_groupFrame is a single map item. For a group, only the
                    // first entry of its mapVersionsLL is read.
                    if (mapOrGroup.findViewById<View>(R.id.map_groupFrame) == null) {
                        bindMapItem = MapItemBinding.bind(mapOrGroup)
                    } else {
                        bindMapItem = MapItemBinding.bind(MapGroupBinding.bind(mapOrGroup).mapVersionsLL[0])
                    }
                    val string = bindMapItem.lastChangeText.text
                    // Formatting the private-map string with an empty name leaves its fixed
                    // leading text, which is then matched as a prefix of the last-change label.
                    if (string.startsWith(currentContext.getString(R.string.value_private_map_from, ""))) {
                        var download = true
                        // Only odd indices of allOfflineMaps are compared, against the file name
                        // without ".enmap". A match means the map is already on the device, so it
                        // is skipped.
                        for (c in 1 until allOfflineMaps.size step 2) {
                            if (allOfflineMaps[c] == bindMapItem.fileNameText.text.removeSuffix(".enmap")) {
                                download = false
                                break
                            }
                        }
                        if (download) {
                            var tempInfo = downloadData.find {
                                it.fileName == bindMapItem.fileNameText.text.toString()
                            }
                            // lastChangeAsInt holds six key characters followed by a time. For
                            // "abc12342", the key is "abc123" and the time is 42. Only the newest
                            // entry per file name is kept, and an older one is replaced.
                            if (tempInfo == null || tempInfo.time < bindMapItem.lastChangeAsInt.text.toString().substring(6).toLong()) {
                                if (tempInfo != null) downloadData.remove(tempInfo)
                                // Six leading '#' mean there is no key. The file name then becomes
                                // the lookup key, and visibility is false.
                                val visibility =
                                    !bindMapItem.lastChangeAsInt.text.toString().startsWith("######")
                                tempInfo = TempDownloadInfo(
                                    if (visibility) bindMapItem.lastChangeAsInt.text.toString()
                                        .substring(0, 6) else bindMapItem.fileNameText.text.toString(),
                                    bindMapItem.fileNameText.text.toString(),
                                    bindMapItem.lastChangeAsInt.text.toString().substring(6).toLong(),
                                    visibility
                                )
                                downloadData.add(tempInfo)
                            }
                        }
                    }
                }
                // If every private map is already on the device, only the toast is shown.
                if (downloadData.size == 0) {
                    logoutSaveToast(currentContext.getString(R.string.text_all_maps_on_device), Toast.LENGTH_LONG)
                } else {
                    var sum: Long = 0
                    for (s in downloadData) {
                        // Maps missing from fileSizeOfBackupsMap add 0 to the total.
                        sum += fileSizeOfBackupsMap[s.key] ?: 0
                    }
                    val text2 =
                        currentContext.getString(R.string.question_download_missing_maps, ((sum * 100 / 1048576 / 100.0).toString() + " MB. ")) + currentContext.getString(
                            R.string.header_maps_not_on_device
                        ) +
                                downloadData.joinToString("; ", prefix = "\n") { it.fileName }
                    showAlertDialog(
                        currentContext, text2,
                        currentContext.getString(R.string.text_download_missing),
                        currentContext.getString(R.string.text_download),
                        currentContext.getString(R.string.word_cancel)
                    ) { _, _ ->
                        for (s in downloadData) {
                            // A time of -1 sends the map through the sharing-key download. Every
                            // other time uses the group-backup download.
                            if (s.time == -1L) {
                                downloadForSharingKeysFromString(
                                    s.visibility,
                                    s.fileName,
                                    fileSizeOfBackupsMap[s.key] ?: 0
                                )
                            } else {
                                (s.fileName).fileDownloadGroupBackup(s.visibility, true)
                            }
                        }
                    }
                }

                true
            }
            else
            -> {
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

}
