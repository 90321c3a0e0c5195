package com.fenletec.toschit.mindmappingtool.menu

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import com.fenletec.toschit.mindmappingtool.LoadingDialogInterface
import com.fenletec.toschit.mindmappingtool.MAIndex
import com.fenletec.toschit.mindmappingtool.MainActivity
import com.fenletec.toschit.mindmappingtool.MenuActivity
import com.fenletec.toschit.mindmappingtool.MindMap
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.databinding.FragmentOnlineMenuBinding
import com.fenletec.toschit.mindmappingtool.destroyTeamMapKey
import com.fenletec.toschit.mindmappingtool.finalRemoteSettingsMap
import com.fenletec.toschit.mindmappingtool.isNetworkAvailable
import com.fenletec.toschit.mindmappingtool.loadAESKeyAndInit
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.remoteSettingsMap
import com.fenletec.toschit.mindmappingtool.saveMap
import com.fenletec.toschit.mindmappingtool.showAlertDialog
import com.fenletec.toschit.mindmappingtool.showLoadingDialog
import com.fenletec.toschit.mindmappingtool.signInWithGoogle
import com.fenletec.toschit.mindmappingtool.wasLoadedByMenuActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OnlineMenuFragment : Fragment() {
    private lateinit var binding: FragmentOnlineMenuBinding
    private lateinit var navigation: NavController
    private lateinit var activity: AppCompatActivity
    private lateinit var currentContext: Context

    private var allOfflineMaps = arrayListOf<String>()
    private var notAvailableFeatureReason = ""
    private var notAvailableFeatureString = ""
    private var eventListener: ValueEventListener? = null
    private var isLoggingOut = false
    private var lastMapOpenActionTime = 0L
    private val existingOwnTeamMapKeys = mutableListOf<String>()
    private val existingOwnPrivateMapBackupKeys = mutableListOf<String>()

    fun restartOnlineMenu() {
        isLoggingOut = false
        existingOwnTeamMapKeys.clear()
        lastMapOpenActionTime = 0L
        // The listener is attached to this user's node, so mAuth must still be set when removing
        // it.
        if (eventListener != null) {
            val database = FirebaseDatabase.getInstance()
            val dbsRef = database.getReference("/Users/${mAuth!!.uid}")
            dbsRef.removeEventListener(eventListener!!)
            eventListener = null
        }
        existingOwnPrivateMapBackupKeys.clear()

        // State is reset first so the reload does not mix in keys or listeners from the previous
        // session.
        initOnlineMenu()
    }

    private fun initOnlineMenu() {
        allOfflineMaps = (activity as MenuActivity).allMaps

        if (!ensureHasConnection()) {
            return
        }

        // When the online version in the final settings differs from the current settings, the
        // online menu is left and the update notice is shown instead.
        if (finalRemoteSettingsMap["neededVersionForOnline"] as String != remoteSettingsMap["neededVersionForOnline"] as String) {
            with(AlertDialog.Builder(currentContext)) {
                setTitle(currentContext.getString(R.string.text_please_update))
                setMessage(finalRemoteSettingsMap["versionReason"] as String)
                setPositiveButton(currentContext.getString(R.string.word_ok)) { dialog, _ ->

                }
                show()
            }
            navigation.navigate(R.id.offlineMapsMenu)
        } else {
            val database = FirebaseDatabase.getInstance()
            val getStatusRef = database.getReference("/ServerStatus")
            getStatusRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    logoutSaveToast(error.message, Toast.LENGTH_LONG)
                    navigation.navigate(R.id.offlineMapsMenu)
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    notAvailableFeatureString = ""
                    // A missing ServerStatus node or a "Where" containing "ALL" blocks the whole
                    // online menu, and the user is sent back to offline maps.
                    if (!snapshot.exists() || (snapshot.child("Where").value as String).contains("ALL")) {
                        with(AlertDialog.Builder(currentContext)) {
                            val msg = if (snapshot.exists()) {
                                (snapshot.child("Reason").value as String?) ?: currentContext.getString(R.string.text_failed_to_receive_data_from_the_server)
                            } else {
                                currentContext.getString(R.string.text_failed_to_receive_data_from_the_server)
                            }
                            setMessage(msg)
                            show()
                        }

                        navigation.navigate(R.id.offlineMapsMenu)
                        return
                    }
                    notAvailableFeatureString = snapshot.child("Where").value as String
                    notAvailableFeatureReason = (snapshot.child("Reason").value as String?) ?: currentContext.getString(R.string.text_failed_to_receive_data_from_the_server)

                    // The reason is shown unless only "PUBLIC" is affected or there is no reason
                    // text.
                    if ((snapshot.child("Where").value as String).trim() != "PUBLIC" && notAvailableFeatureReason.isNotBlank()) {
                        showAlertDialog(currentContext, notAvailableFeatureReason, null)
                    }
                    // These options stay visible but are dimmed.
                    binding.uploadPublicMapOption.alpha = 0.5f
                    binding.StartAPrivateTeamRoomOption.alpha = 0.5f
                    binding.uploadPrivatesMapsOption.alpha = 0.5f

                    mAuth = FirebaseAuth.getInstance()
                    wasLoadedByMenuActivity = true

                    // The second callback retries the whole init, including the server status
                    // check.
                    signInWithGoogle(activity, {
                        if (mAuth!!.currentUser != null) {
                            loadOwnOnlineMapsFiles()
                        }
                    }, {
                        initOnlineMenu()
                    }, true)
                }
            })
        }
    }

    private fun ensureHasConnection(): Boolean {
        if (!isNetworkAvailable(currentContext)) {
            logoutSaveToast(currentContext.getString(R.string.text_no_connection_to_server), Toast.LENGTH_LONG)
            navigation.navigate(R.id.offlineMapsMenu)
            return false
        }
        return true
    }


    fun getFullOnlineMap(mapType: Int, accessId: String, shownName: String = "") {
        if (!ensureHasConnection()) {
            return
        }
        val ldi = showLoadingDialog(currentContext, currentContext.getString(R.string.text_fetching_key))
        val updateStatusDatabase = FirebaseDatabase.getInstance()
        // The user's status entry is cleared before the map key is loaded.
        val updateStatusDBRef = updateStatusDatabase.getReference("UsersStatus/${mAuth!!.uid!!}")
        updateStatusDBRef.setValue("")

        loadAESKeyAndInit(activity, accessId, mapType) { result: Boolean, map: MindMap ->
            if (result) {
                // Loading the map, closing the dialog and starting MainActivity run on the main
                // thread because the key callback may arrive elsewhere.
                lifecycleScope.launch(Dispatchers.Main) {
                    MainActivity.loadOnlineMap(map, isTeamMap = mapType == MapType.Team.index)
                    setIsMapLoaded(true)
                    ldi.dismiss()
                    MainActivity.whichAdditionalAction = MainActivity.HAS_TO_BE_MADE_AS_ONLINE_MAP
                    currentContext.startActivity(Intent(currentContext, MainActivity::class.java))
                }
            } else {
                // The team key is destroyed on failure so a bad key is not reused.
                destroyTeamMapKey()
                lifecycleScope.launch(Dispatchers.Main) {
                    logoutSaveToast(R.string.text_decryption_of_map_failed, Toast.LENGTH_LONG)
                    ldi.dismiss()
                }
                navigation.navigate(R.id.offlineMapsMenu)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Map values and the team key are reset after every return, even during logout.
        MainActivity.resetMapValues()
        destroyTeamMapKey()

        if (isLoggingOut) {
            return
        }
        // A null mAuth means sign-in state is gone, so the menu is rebuilt from scratch.
        if (mAuth == null) {
            restartOnlineMenu()
            return
        }
        if (mAuth!!.currentUser != null) {
            loadOwnOnlineMapsFiles()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private fun onOptionsItemSelectedLambda5(fragment: OnlineMenuFragment, found: List<String>, dm: DialogInterface, w: Int) {
            val storage = FirebaseStorage.getInstance()
            // Shared with every download below, so cancelling the dialog reaches all running
            // loads.
            val isCanceled = Ref.BooleanRef()

            fragment.logoutSaveToast(fragment.currentContext.getString(R.string.text_is_downloading_map), Toast.LENGTH_SHORT)
            val ldi = showLoadingDialog(fragment.activity, fragment.currentContext.getString(R.string.text_maps_are_being_downloaded), false, "0%", { _, _ ->
                isCanceled.element = true
            })
            val max = found.size.toDouble()
            val completed = Ref.DoubleRef()

            val folder = fragment.activity.applicationContext.filesDir
            if (!folder.exists()) {
                folder.mkdirs()
            }

            // All downloads start only after the key has loaded. If it fails, the loading dialog
            // is closed here because no map callback will run.
            loadAESKeyAndInit(fragment.activity, "aes", 0) { b, _ ->
                if (b) {
                    for (name in found) {
                        // An empty name gets an empty description path instead of "descriptions/".
                        val desc = if (name != "") "descriptions/${name}" else ""
                        loadMapFromInternet(fragment.activity, name, desc, { map ->
                            onOptionsItemSelectedLambda5HandleMap(fragment, completed, max, ldi, map)
                        }, { ms, _ ->
                            destroyTeamMapKey()
                            showAlertDialog(fragment.currentContext, ms, fragment.activity, null)
                            ldi.dismiss()
                        }, isCanceled, storage, name, MAIndex.EncryptionCode.index, remoteSettingsMap["MapBaseFolderName"] as String, remoteSettingsMap["MapDraftFolderName"] as String)
                    }
                } else {
                    showAlertDialog(fragment.currentContext, fragment.currentContext.getString(R.string.text_decryption_of_map_failed), fragment.activity, null)
                    destroyTeamMapKey()
                    ldi.dismiss()
                }
            }
        }

        private fun onOptionsItemSelectedLambda5HandleMap(fragment: OnlineMenuFragment, completed: Ref.DoubleRef, max: Double, ldi: LoadingDialogInterface, map: MindMap) {
            // the offline copy of a map of type 11 is stored as type 0
            if (map.mapType == 11) {
                map.mapType = 0
            }

            // Owner, public name, public link and accessId are cleared so the saved copy is stored
            // as a local map.
            map.ownerId = ""
            map.publicName = ""
            if (map.additional.size > MAIndex.PublicLink.index)
                map.additional[MAIndex.PublicLink.index] = ""
            map.accessId = null

            fragment.activity.deleteFile("temp_${map.fileName}")

            if (map.additional.lastIndex >= MAIndex.PreviewImage.index && map.additional[MAIndex.PreviewImage.index] is ArrayList<*>) {
                // The preview image arrives as a list of numbers, not bytes. Each value is cut to
                // its low 8 bits, so 200.0 becomes -56.
                map.additional[MAIndex.PreviewImage.index] = (map.additional[MAIndex.PreviewImage.index] as ArrayList<*>).map { (it as Number).toDouble().toInt().toByte() }.toByteArray()
            }

            saveMap(map, fragment.currentContext, false, true)

            // Name and fileName are added as a pair to match how allOfflineMaps is filled.
            fragment.allOfflineMaps.add(map.name)
            fragment.allOfflineMaps.add(map.fileName)

            // Each callback adds half a step, so the total reaches max only after two callbacks
            // per entry in found. With 3 entries, max is 3.0 and it is reached after 6 callbacks.
            // Steps of 0.5 are exact in floating point, so the == check below can match.
            completed.element += 0.5f

            if (completed.element == max) {
                ldi.dismiss()
                fragment.logoutSaveToast(fragment.currentContext.getString(R.string.word_successful), Toast.LENGTH_LONG)
            } else {
                // For example, 1.0 of 3.0 done gives 33%.
                val completedPercent: Int = ((completed.element / max) * 100f).roundToInt()
                ldi.setStatus("${completedPercent}%")
            }
        }
    }

}
