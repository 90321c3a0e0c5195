package com.fenletec.toschit.mindmappingtool.menu

import android.app.ProgressDialog
import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.deviceId
import com.fenletec.toschit.mindmappingtool.finalRemoteSettingsMap
import com.fenletec.toschit.mindmappingtool.mySoftIsVisible
import com.fenletec.toschit.mindmappingtool.ownAccountName
import com.fenletec.toschit.mindmappingtool.ownPs
import com.fenletec.toschit.mindmappingtool.remoteSettingsMap
import com.fenletec.toschit.mindmappingtool.showAlertDialog
import com.fenletec.toschit.mindmappingtool.splitter69
import com.fenletec.toschit.mindmappingtool.databinding.FragmentOnlineMenuBinding
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.storage.StorageReference
import java.io.File

class OnlineMenuFragment : Fragment() {

    lateinit var binding: FragmentOnlineMenuBinding
    lateinit var navigation: NavController
    lateinit var currentContext: Context
    lateinit var activity: AppCompatActivity

    var deepLink: Uri? = null

    /**
     * The default of 1 is replaced from max_team_map_user in startExplorerFinal.
     */
    var maxUserInTeamMap = 1

    private var notAvailableFeatureString = ""
    private var notAvailableFeatureReason = ""

    companion object {
        /**
         * Kept in the companion so that it survives recreation of the fragment within the process.
         * clickTimestamp and this value are compared in milliseconds.
         */
        private var deepLinkUsed = 0L
    }

    var allOfflineMaps: ArrayList<String> = arrayListOf()

    private fun openDynamicLinkAndStartLoadOwnMaps() {
        if (deepLink != null) return

        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(activity.intent)
            .addOnSuccessListener(activity) { pendingDynamicLinkData ->
                if (deepLink != null) return@addOnSuccessListener

                deepLink = null
                // only a link clicked more than a second after the last handled one counts as new
                if (pendingDynamicLinkData != null && deepLinkUsed + 1000 < pendingDynamicLinkData.clickTimestamp && "${pendingDynamicLinkData.link}".contains(
                        "maplinks.example/param="
                    )
                ) {

                    deepLink = pendingDynamicLinkData.link
                    deepLinkUsed = pendingDynamicLinkData.clickTimestamp

                    if (deepLink != null) {
                        // A version mismatch blocks loading. Ok dismisses the dialog, so every way
                        // out leads to offlineMapsMenu.
                        if (finalRemoteSettingsMap["neededVersionForOnline"] as String != remoteSettingsMap["neededVersionForOnline"] as String) {

                            val mBuild = AlertDialog.Builder(currentContext)
                            mBuild.setTitle(currentContext.getString(R.string.text_please_update))
                            mBuild.setMessage(finalRemoteSettingsMap["versionReason"] as String)

                            mBuild.setPositiveButton("Ok") { _, _ ->
                            }

                            mBuild.setOnCancelListener {
                                navigation.navigate(R.id.offlineMapsMenu)
                            }

                            mBuild.setOnDismissListener(){
                                navigation.navigate(R.id.offlineMapsMenu)
                            }

                            mBuild.show()

                        } else {
                            // With no link or matching versions, own maps are loaded in all three
                            // branches.
                            loadOwnOnlineMapsFiles()
                        }
                    } else {
                        loadOwnOnlineMapsFiles()
                    }
                } else {
                    loadOwnOnlineMapsFiles()
                }

            }
            .addOnFailureListener(activity) { e ->
                Log.w("error", "getDynamicLink:onFailure", e)
                // If link resolution fails, the user is sent back to the offline menu instead of
                // loading maps.
                logoutSaveToast(currentContext.getString(R.string.text_link_no_longer_valid), Toast.LENGTH_LONG)
                navigation.navigate(R.id.offlineMapsMenu)
            }
    }

    fun startExplorer() {
        // Nothing is set up while the fragment is not visible.
        if (!mySoftIsVisible(this)) return

        // deviceId has to be set before link handling starts loading maps.
        deviceId = Settings.Secure.getString(currentContext.contentResolver, Settings.Secure.ANDROID_ID)
        openDynamicLinkAndStartLoadOwnMaps()

        // ownPs 0, 1 and 2 map to public, mail only and name only. Any other value shows private.
        binding.VisibilitiyStatusOut.text = "${currentContext.getString(R.string.word_visibility_status)} ${
            when (ownPs) {
                0L -> currentContext.getString(R.string.word_public)
                1L -> currentContext.getString(R.string.word_only_mail)
                2L -> currentContext.getString(R.string.word_only_name)
                else -> currentContext.getString(R.string.word_private)
            }
        }"

        startExplorerFinal(this)
    }

    private fun startExplorerFinal(fragment: OnlineMenuFragment) {
        // The upload button is enabled even when the list starts with the marker entry.
        fragment.binding.uploadActionFab.setEfabEnabled(true)

        fragment.binding.teamMapIsBetaText.visibility =
            if (finalRemoteSettingsMap["team_map_is_beta"] as Boolean) View.VISIBLE else View.GONE

        // as Int throws ClassCastException if the remote value has another type.
        fragment.maxUserInTeamMap = finalRemoteSettingsMap["max_team_map_user"] as Int

        // When the list starts with this marker entry, the three option rows keep their current
        // handlers and alpha.
        if (allOfflineMaps.size == 0 || allOfflineMaps[0] != "startedByLink-hsdgczshg") {

            // contains() matches substrings. An unavailable feature keeps its alpha and only shows
            // notAvailableFeatureReason.
            if (fragment.notAvailableFeatureString.contains("TEAM")) {
                fragment.binding.StartAPrivateTeamRoomOption.setOnClickListener {
                    showAlertDialog(fragment.currentContext,  fragment.notAvailableFeatureReason,  fragment.currentContext.getString(R.string.text_currently_not_available))
                }

            } else {
                fragment.binding.StartAPrivateTeamRoomOption.setOnClickListener {
                    fragment.showStartTeamRoomDialog()
                }
                fragment.binding.StartAPrivateTeamRoomOption.alpha = 1f
            }

            if (fragment.notAvailableFeatureString.contains("PRIVATE")) {
                fragment.binding.uploadPrivatesMapsOption.setOnClickListener {
                    showAlertDialog( fragment.currentContext,  fragment.notAvailableFeatureReason,  fragment.currentContext.getString(R.string.text_currently_not_available))
                }
            } else {
                fragment.binding.uploadPrivatesMapsOption.alpha = 1f
                fragment.binding.uploadPrivatesMapsOption.setOnClickListener {
                    fragment.showUploadPrivateMap()
                }
            }

            if (fragment.notAvailableFeatureString.contains("PUBLIC")) {
                fragment.binding.uploadPublicMapOption.setOnClickListener {
                    showAlertDialog( fragment.currentContext,  fragment.notAvailableFeatureReason,  fragment.currentContext.getString(R.string.text_currently_not_available))
                }
            } else {
                fragment.binding.uploadPublicMapOption.alpha = 1f
                fragment.binding.uploadPublicMapOption.setOnClickListener {
                    fragment.showUploadPublicMap()
                }
            }
        }
    }

    private fun showUploadPrivateMap() {
        if (!ensureHasConnection()) return

        val mBuildMaintainUsersDialog: AlertDialog.Builder = AlertDialog.Builder(currentContext)


        // allOfflineMaps holds pairs of display name then file name, so an entry pair like "Trip",
        // "trip" becomes the label "Trip (trip.enmap)". With an odd size such as 5, the integer
        // division gives 2 items and the last entry is ignored.
        val items = Array(allOfflineMaps.size / 2) { "" }
        for (a in items.indices) {
            items[a] = "${allOfflineMaps[a * 2]} (${allOfflineMaps[(a * 2) + 1]}.enmap)"
        }
        val checkedItems = BooleanArray(items.size)

        mBuildMaintainUsersDialog.setMultiChoiceItems(items, checkedItems) { _, which, isChecked ->
            checkedItems[which] = isChecked
        }

        mBuildMaintainUsersDialog.setTitle(currentContext.getString(R.string.text_select_maps_to_upload_as_private))

        mBuildMaintainUsersDialog.setPositiveButton(currentContext.getString(R.string.word_upload)) { _, _ ->

            val dialog2 = AlertDialog.Builder(currentContext)


            val items2 = Array(checkedItems.size) { "" }

            // This counts the unchecked items. Zero means every listed map was checked, and also
            // holds for an empty list.
            var alreadyExistName = items.size

            for (a in checkedItems) {
                if (a) {
                    alreadyExistName--
                }
            }



            if (alreadyExistName == 0) {
                logoutSaveToast(
                    currentContext.getString(R.string.text_all_of_these_maps),
                    Toast.LENGTH_LONG
                )
                return@setPositiveButton
            }

            val messageStart = currentContext.getString(R.string.text_are_you_sure_you_want_to_upload_as_private_maps)

            var message = "$messageStart\n(${currentContext.getString(R.string.text_public_maps_shown_multi)}"
            var countOfError = 0

            for (a in items.indices) {
                if (checkedItems[a]) {
                    var trueName = items[a]
                    trueName = trueName.dropLast(6)

                    // A map counts as already online when some local file's text between
                    // "mapName:" and splitter69 equals the label plus a newline. listFiles() must
                    // not return null here.
                    if (currentContext.filesDir.listFiles()!!
                            .any { "$trueName\n" == File(it.absolutePath).readText().substringAfter("mapName:").substringBefore(splitter69) }
                    ) {
                        checkedItems[a] = false
                        logoutSaveToast(
                            currentContext.getString(R.string.text_already_online_and_belongs_to_your_account),
                            Toast.LENGTH_SHORT
                        )
                    } else if (File("${currentContext.filesDir}/$trueName.enmap").readText()
                            .contains("picture_11111")
                    ) {
                        checkedItems[a] = false
                        logoutSaveToast(
                            currentContext.getString(R.string.text_not_uploadable_map_error, trueName),
                            Toast.LENGTH_LONG
                        )
                        countOfError++

                    } else {
                        message += "\n${trueName}.enmap"
                        items2[a] = items[a]
                    }
                }
            }


            // countOfError chooses between the messages for no error, one error and several
            // errors.
            message += if (countOfError == 0) {
                ")\n\n${currentContext.getString(R.string.text_operation_success)}&# "
            } else if (countOfError == 1) {
                ")\n\n${currentContext.getString(R.string.text_operation_success_error)}&# "
            } else {
                ")\n\n${currentContext.getString(R.string.text_operation_success_errors)}&# "
            }


            val fragment = this
            dialog2.setTitle(currentContext.getString(R.string.text_upload_as_public_map_title))
            dialog2.setMessage(message)
            dialog2.setIcon(R.drawable.questionmark)

            dialog2.setNegativeButton(currentContext.getString(R.string.word_cancel)) { _, _ ->

            }
            dialog2.setPositiveButton(currentContext.getString(R.string.word_ok)) { _, _ ->


                val dialog = ProgressDialog(currentContext)
                dialog.setTitle(currentContext.getString(R.string.text_uploading))
                dialog.setMessage(currentContext.getString(R.string.text_uploading_please_wait))
                dialog.setCancelable(false)
                dialog.show()

                var uploadCount = 0
                // This count is taken after the confirmation loop has unchecked excluded maps, so
                // only maps still queued for upload are counted.
                val maxUpload = checkedItems.count { it }



                val resAppContext: Context = currentContext

                // The old temp_mindmaps entries are deleted without waiting for the deletes, and
                // the new uploads start in the same callback.
                fragment.openOrCreateFirebaseStorage().child("temp_mindmaps")
                    .listAll()
                    .addOnFailureListener {
                        logoutSaveToast(
                            currentContext.getString(R.string.text_error_unknown),
                            Toast.LENGTH_SHORT
                        )
                    }

                    .addOnSuccessListener { result ->

                        result.items.forEach { item: StorageReference ->

                            fragment.openOrCreateFirebaseStorage()
                                .child("temp_mindmaps/" + item.name).delete()
                        }

                        for (file in items2) {
                            // items2 holds "" for every skipped index. indexOf returns the first
                            // label that is equal, so if two labels are the same, both use the
                            // first one's checked state.
                            if (file.isEmpty() || !checkedItems[items.indexOf(file)]) continue

                            var mapName = file
                            mapName = mapName.dropLast(6)


                            val fileText =  File("${currentContext.filesDir}/$mapName.enmap").readText()

                            // The uploaded copy is the map text prefixed with ownAccountName and
                            // splitter69. The remote object takes the temp file's name,
                            // "<mapName>.temp".
                            File(currentContext.filesDir, "$mapName.temp").writeText(ownAccountName + splitter69 + "$fileText")

                            val uri = File(currentContext.filesDir, "$mapName.temp").toUri()
                            val riversRef = fragment.openOrCreateFirebaseStorage().child("temp_mindmaps/" + uri.lastPathSegment)

                            riversRef.putFile(uri)
                                .addOnFailureListener {
                                    // Failures are counted too, so uploadCount can reach maxUpload
                                    // even when some uploads fail.
                                    uploadCount++
                                    fragment.logoutSaveToast(
                                        fragment.currentContext.getString(R.string.text_connection_error),
                                        Toast.LENGTH_LONG
                                    )
                                }
                                .addOnSuccessListener {
                                    uploadCount++


                                    val newFile = File(resAppContext.filesDir, "$mapName.enmap")
                                    var mapNameNew = mapName
                                    var canUpload = true

                                    // mapName is added twice so that the pair layout (display
                                    // name, file name) is kept.
                                    if (!fragment.allOfflineMaps.contains(mapName)) {
                                        fragment.allOfflineMaps.add(mapName)
                                        fragment.allOfflineMaps.add(mapName)
                                        fragment.writeEntireAllMapsFile()
                                    } else {
                                        var fileNameEdited = false
                                        var countOfTitle = 1
                                        // Tries the suffixes mapName(1), mapName(2) and so on.
                                        // countOfTitle is incremented before the check, so after
                                        // the attempt with (9) it reaches 10 and the loop stops
                                        // with canUpload false.
                                        while (!fileNameEdited) {
                                            mapNameNew = "${mapName}(${countOfTitle++})"
                                            // A candidate name is rejected if it is already listed
                                            // or if any file path in filesDir contains
                                            // "<candidate>.enrepl".
                                            if (!fragment.allOfflineMaps.contains(mapNameNew) &&
                                                !resAppContext.filesDir.listFiles()!!
                                                    .any { it.absolutePath.contains("$mapNameNew.enrepl") }
                                            ) {
                                                if (!fragment.allOfflineMaps.contains(mapNameNew)) {
                                                    fragment.allOfflineMaps.add(
                                                        mapNameNew
                                                    )
                                                    // The pair added is the new display name followed by
                                                    // the original mapName as file name.
                                                    fragment.allOfflineMaps.add(
                                                        mapName
                                                    )
                                                    fragment.writeEntireAllMapsFile()
                                                }
                                                fileNameEdited = true
                                            } else if (countOfTitle >= 10) {
                                                canUpload = false
                                                fileNameEdited = true
                                            }

                                        }
                                    }

                                    if (canUpload) {
                                        fragment.binding.offlineMapsListviewMenu.adapter = OfflineMapsMenuListViewAdapter(
                                            resAppContext,
                                            fragment.getListViewContents(),
                                            fragment
                                        )

                                        // Every occurrence of mapName in the text is replaced. The
                                        // result is written to the file that is still named
                                        // mapName.enmap.
                                        newFile.writeText(fileText.replace(mapName, mapNameNew))

                                        val dir =
                                            fragment.activity.getExternalFilesDir(null)

                                        val internalFile =
                                            File(resAppContext.filesDir, "$mapNameNew.enubi")
                                        dir!!.listFiles()!!.forEach {
                                            if (it.absolutePath.contains("$mapName.enubi")) {
                                                val newExternalFile =
                                                    File(dir, "$mapNameNew.enubi")

                                                // When the new name equals the old one, nothing is
                                                // done, so a file is never deleted right after being
                                                // rewritten onto itself.
                                                if (newExternalFile.absolutePath != it.absolutePath) {
                                                    newExternalFile.createNewFile()
                                                    newExternalFile.writeText(
                                                        File(it.absolutePath).readText()
                                                    )
                                                    it.delete()
                                                }

                                            } else if (File(it.absolutePath + "_sc/").exists() && it.absolutePath.contains(mapName)) {

                                                val newExternalFile =
                                                    File(dir, it.name.replace(mapName, mapNameNew))
                                                newExternalFile.mkdirs()

                                                it.copyRecursively(
                                                    newExternalFile,
                                                    true
                                                )
                                                it.deleteRecursively()
                                            }
                                        }

                                        // Any external file whose path contains mapNameNew
                                        // overwrites the internal .enubi copy, so the last match
                                        // in the listing wins.
                                        if (!internalFile.exists()) {
                                            dir.listFiles()!!.forEach {
                                                if (it.absolutePath.contains(mapNameNew)) {
                                                    it.copyTo(internalFile, true)
                                                }
                                            }
                                        }
                                    }

                                    // The temp file is removed whether or not the rename
                                    // succeeded.
                                    File(resAppContext.filesDir, "$mapName.temp").delete()
                                    // This is the completion check. Only when the final count is
                                    // reached does it delete that upload's remote temp file and
                                    // then show the toast, reload and dismiss the progress dialog.
                                    if (maxUpload == uploadCount) {
                                        riversRef.delete().addOnSuccessListener {
                                            fragment.logoutSaveToast(
                                                fragment.currentContext.getString(R.string.text_upload_successfull),
                                                Toast.LENGTH_LONG
                                            )

                                            fragment.loadOwnOnlineMapsFiles()

                                            dialog.dismiss()
                                        }
                                    }
                                }
                        }
                    }



            }
            dialog2.show()
        }

        mBuildMaintainUsersDialog.setNegativeButton(currentContext.getString(R.string.word_cancel)) { _, _ ->
        }


        mBuildMaintainUsersDialog.show()
    }

}
