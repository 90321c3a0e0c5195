/*
 * Runs the signed-in online menu. It checks the network, the required app version and the
 * /ServerStatus node, then signs the user in and builds a live list of linked team maps, own team
 * maps, private backups and public maps from one Realtime Database listener on /Users/<uid>.
 * Dialogs started from here upload private backups, publish maps with keywords, create team rooms
 * with members, join a team map from a dynamic link and download missing backups; key loading and
 * cipher work go through shared helpers and callback objects. The code paths share fields such as
 * notAvailableFeatureString, loadingState, lastMapOpenActionTime, deepLink and allOfflineMaps.
 * initOnlineMenu must finish its status read before startExplorer, because the feature flags it
 * stores decide which options and list sections work.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.animation.LayoutTransition
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.fenletec.toschit.mindmappingtool.ConnectionState
import com.fenletec.toschit.mindmappingtool.LoadingDialogInterface
import com.fenletec.toschit.mindmappingtool.MAIndex
import com.fenletec.toschit.mindmappingtool.MainActivity
import com.fenletec.toschit.mindmappingtool.MenuActivity
import com.fenletec.toschit.mindmappingtool.MindMap
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.TempDownloadInfo
import com.fenletec.toschit.mindmappingtool.convertAccessLevelStringToLong
import com.fenletec.toschit.mindmappingtool.convertDpToPixel
import com.fenletec.toschit.mindmappingtool.convertLongToAccessLevelString
import com.fenletec.toschit.mindmappingtool.currentMap
import com.fenletec.toschit.mindmappingtool.currentUser
import com.fenletec.toschit.mindmappingtool.databinding.FragmentOnlineMenuBinding
import com.fenletec.toschit.mindmappingtool.databinding.MapGroupBinding
import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding
import com.fenletec.toschit.mindmappingtool.decryptOwnRSA
import com.fenletec.toschit.mindmappingtool.decryptedBy
import com.fenletec.toschit.mindmappingtool.deleteKey
import com.fenletec.toschit.mindmappingtool.deleteKeysOfMissingTeamMaps
import com.fenletec.toschit.mindmappingtool.destroyTeamMapKey
import com.fenletec.toschit.mindmappingtool.deviceId
import com.fenletec.toschit.mindmappingtool.encryptOwnRSA
import com.fenletec.toschit.mindmappingtool.finalRemoteSettingsMap
import com.fenletec.toschit.mindmappingtool.firebaseAnalytics
import com.fenletec.toschit.mindmappingtool.generateSecurityCode
import com.fenletec.toschit.mindmappingtool.getConnectionState
import com.fenletec.toschit.mindmappingtool.getNameBasedOnVisibilitySetting
import com.fenletec.toschit.mindmappingtool.getStreamOfMap
import com.fenletec.toschit.mindmappingtool.isFirstSessionWithRSAKey
import com.fenletec.toschit.mindmappingtool.isNetworkAvailable
import com.fenletec.toschit.mindmappingtool.loadAESKeyAndInit
import com.fenletec.toschit.mindmappingtool.loadMap
import com.fenletec.toschit.mindmappingtool.loadMindMapFromJson
import com.fenletec.toschit.mindmappingtool.loadPublicMap
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.mySoftIsVisible
import com.fenletec.toschit.mindmappingtool.ownPs
import com.fenletec.toschit.mindmappingtool.ownPublicKey
import com.fenletec.toschit.mindmappingtool.previewImageCache
import com.fenletec.toschit.mindmappingtool.recordException
import com.fenletec.toschit.mindmappingtool.registerLoginHandlerForFragment
import com.fenletec.toschit.mindmappingtool.remoteSettingsMap
import com.fenletec.toschit.mindmappingtool.saveKeyInGDrive
import com.fenletec.toschit.mindmappingtool.saveMap
import com.fenletec.toschit.mindmappingtool.searchForUserCount
import com.fenletec.toschit.mindmappingtool.shareMapByLink
import com.fenletec.toschit.mindmappingtool.showAlertDialog
import com.fenletec.toschit.mindmappingtool.showKeyboard
import com.fenletec.toschit.mindmappingtool.showLoadingDialog
import com.fenletec.toschit.mindmappingtool.signInWithGoogle
import com.fenletec.toschit.mindmappingtool.signOut
import com.fenletec.toschit.mindmappingtool.updatePreviewImagesOverCellular
import com.fenletec.toschit.mindmappingtool.useAnalytics
import com.fenletec.toschit.mindmappingtool.wasLoadedByMenuActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StorageTask
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storage
import java.io.File
import java.io.ObjectInputStream
import java.io.Serializable
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Locale
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Nearly every method reads activity, currentContext, navigation or binding, and all four are
 * lateinit. onCreateView and onViewCreated must therefore run before any other entry point,
 * including callbacks from Firebase tasks started by earlier calls.
 */
class OnlineMenuFragment : Fragment() {
    /**
     * Set in onViewCreated. Each failed check in this class leaves the online menu by navigating
     * to offlineMapsMenu through this controller.
     */
    lateinit var navigation: NavController
    lateinit var activity: AppCompatActivity
    lateinit var currentContext: Context
    /**
     * Holds a pending dynamic link. While it is non-null, each list rebuild opens the team map
     * whose key ends the link instead of adding rows. If no row matches, firstJoinByLink runs once
     * the rebuild's countdown reaches zero.
     */
    var deepLink: Uri? = null

    /**
     * This counts every member of the room, including the user who creates it.
     * The default of 1 is replaced from max_team_map_user in startExplorerFinal.
     */
    var maxUserInTeamMap = 1
    /**
     * Re-entry guard for loadOwnOnlineMapsFiles. Each call adds 1 and each onDataChange that
     * reaches its end subtracts 1. The own-team-map section adds 10 while it runs and removes it
     * afterwards, and onCancelled resets the value to 0. Example: 0 becomes 1 on the call, 11
     * inside the team section, 1 after it and 0 at the end.
     */
    private var loadingState = 0
    /**
     * One stamp is shared by every open, leave, delete and unshare handler in the list. A tap on
     * one row therefore also blocks taps on every other row, for 800 or 3000 ms depending on which
     * handler checks it.
     */
    private var lastMapOpenActionTime =
        0L // the last time a map-open action was triggered
    var isLoggingOut =
        false // while true, logoutSaveToast shows no toasts
    /**
     * Message shown when a feature named in notAvailableFeatureString is tapped. If the status
     * node has no Reason child, the localized server-failure text is used.
     */
    private var notAvailableFeatureReason = ""
    /**
     * Raw Where text read from /ServerStatus. Sections test it with contains for the tokens TEAM,
     * PRIVATE, PUBLIC, LINKED and FULL_PRIVATE, so an empty value leaves every feature on. Because
     * contains is used, FULL_PRIVATE also matches the PRIVATE check.
     */
    private var notAvailableFeatureString = ""
    /**
     * Entries come in pairs: an even index holds a map's name and the next odd index holds its
     * file name without .enmap. The loops here step by 2 or read i*2 and i*2+1. An odd-length list
     * leaves its last entry unpaired, and the loops drop it.
     */
    var allOfflineMaps =
        arrayListOf<String>() // this Arraylist contains all user's offline maps
    /**
     * Holds the first 5 characters of every own team map key, rebuilt on each list pass.
     * uploadTeamMap draws codes until it finds one that is not in this list.
     */
    private val existingOwnTeamMapKeys =
        mutableListOf<String>() // a list holding all own Team Map Keys
    /**
     * Holds the 6-character keys of the private backups seen in the last list pass. Keys drawn for
     * new uploads are added here at once, so one batch never reuses a key.
     */
    private val existingOwnPrivateMapBackupKeys =
        mutableListOf<String>() // a list holding all own private map backup keys
    /**
     * Token of the team map just joined by link. During the first RSA session, the stored name of
     * this one map is decrypted instead of being re-encrypted.
     */
    private var excludingMapTokenFromIsNotEncrypted = ""
    /**
     * Backup sizes in bytes, keyed by backup key, or by the stored file value for backups without
     * a key. The values are filled in as storage metadata arrives, and the download option adds
     * them up for its prompt.
     */
    private var fileSizeOfBackupsMap = hashMapOf<String, Long>()
    lateinit var binding
            : FragmentOnlineMenuBinding

    private var eventListener: ValueEventListener? =
        null    // is needed for logout to remove event listener from database
    val firestoreInstance =
        FirebaseFirestore.getInstance()                // database references to the firestore db
    val database =
        FirebaseDatabase.getInstance()                // database references to the firebase DB
    val mapCloseResultLauncher = registerForActivityResult(       // runs after a started map activity returns
        ActivityResultContracts.StartActivityForResult()
    ) {
        destroyTeamMapKey()
        loadOwnOnlineMapsFiles() // reload the own online maps
    }

    /**
     * All user-facing toasts in this class go through this method, so nothing appears while
     * isLoggingOut is true. A null text, such as the message of an exception that has none, is
     * ignored.
     */
    internal fun logoutSaveToast(text: String?, duration: Int) {
        if (!isLoggingOut && text != null) { // no toasts are shown while logging out
            Toast.makeText(currentContext, text, duration).show()
        }
    }

    /**
     * Overload that takes a string resource id: it resolves the text and hands it to the String
     * version.
     */
    internal fun logoutSaveToast(text: Int, duration: Int) {
        logoutSaveToast(currentContext.getString(text), duration)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is inflated here but filled only after onViewCreated has run initOnlineMenu and
        // sign-in has finished.
        binding = FragmentOnlineMenuBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked, and the online items keep the
        // visibility the activity's menu gives them.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These must be set before initOnlineMenu, because it and every callback it starts read
        // activity, currentContext and navigation.
        activity = requireActivity() as AppCompatActivity
        currentContext = requireContext()
        navigation = view.findNavController()
        // Registers this fragment with the shared login handler before initOnlineMenu starts
        // sign-in.
        registerLoginHandlerForFragment(activity, this)

        initOnlineMenu()
    }

    // Shows the online menu options
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only changes the visibility of items that already exist in the menu. The licenses item
        // is hidden while the online menu is shown.
        menu.findItem(R.id.OnlineLogoutOption).isVisible = true
        menu.findItem(R.id.changeOnlineVisibilityStatus).isVisible = true
        menu.findItem(R.id.downloadAllPrivateMaps).isVisible = true
        menu.findItem(R.id.show_licenses).isVisible = false

        menu.findItem(R.id.privacyPolice).isVisible = true
        menu.findItem(R.id.OnlineLogoutOption).isVisible = true
        menu.findItem(R.id.changeOnlineVisibilityStatus).isVisible = true
        menu.findItem(R.id.downloadAllPrivateMaps).isVisible = true
    }

    /**
     * Removes the live /Users/<uid> listener before signing out, so no list rebuild runs for the
     * signed-out user. It then returns to the offline menu.
     */
    private fun logout() {
        // remove Firebase Listener if exists
        if (eventListener != null) {
            FirebaseDatabase.getInstance().getReference("/Users/${mAuth!!.uid}").removeEventListener(eventListener!!)
        }

        signOut(activity)
        navigation.navigate(R.id.offlineMapsMenu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // With no signed-in user, every item falls through to the default handling and none of the
        // online actions below run.
        if (currentUser == null) return super.onOptionsItemSelected(item)
        return when (item.itemId) {

            R.id.OnlineLogoutOption -> {
                // mAuth and its uid must both be set, because logout and the listener removal
                // dereference mAuth with !!.
                if (mAuth != null && mAuth?.uid != null) {
                    if (mAuth != null) {
                        if (eventListener != null) {
                            FirebaseDatabase.getInstance().getReference("/Users/" + mAuth!!.uid)
                                .removeEventListener(eventListener!!)
                        }
                        logout()
                    }
                }
                true
            }
            // Builds a dialog whose spinner shows the visibility setting ownPs. Spinner positions
            // 0 to 3 are public, only mail, only name and private, in the order of
            // spinnerDataInDialog.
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
                    // Tells the user what others see under the current setting. With 0, the user
                    // can be added by mail and mail and name are public. With 1, the user can be
                    // added by mail only. With 2, the user can be added by key and the name is
                    // shown. Any other value means the user cannot be added and is shown by key.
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

                    // The OK button has no action of its own; it only closes the dialog.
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

                    // ownPs values 0 to 3 equal the spinner positions, so the current setting is
                    // preselected. A value above 3 would be an out-of-range position.
                    spinnerInDialog.setSelection(ownPs.toInt())

                    // The refs let OwnPsSpinnerListener share a counter across its calls and reach
                    // the dialog, which is created only after the listener is attached.
                    val selectionCount = Ref.IntRef()
                    val dialogObject = Ref.ObjectRef<AlertDialog>()

                    spinnerInDialog.onItemSelectedListener = OwnPsSpinnerListener(spinnerInDialog, userExplanationText, this, selectionCount, dialogObject)
                    // The dialog goes into the ref before show, so the listener can already reach
                    // it during its first callback.
                    dialogObject.element = builder.create()
                    dialogObject.element.show()
                }
                true
            }
            // Finds the private backups that are not on the device, adds up their sizes and offers
            // to download them in one go.
            R.id.downloadAllPrivateMaps -> {
                if (!ensureHasConnection()) return true
                val downloadData = mutableListOf<TempDownloadInfo>()
                // childCount - 1 skips the Space that loadOwnOnlineMapsFiles appends after all
                // rows. Example: 5 rows plus the spacer give indices 0 to 4.
                for (it in 0 until binding.mapsListLL.childCount - 1) {

                    val bindMapItem: MapItemBinding
                    val mapOrGroup = binding.mapsListLL.getChildAt(it)
                    // A group row is read through the first entry of its version list. A single
                    // row is bound directly as a map item.
                    if (mapOrGroup.findViewById<View>(R.id.map_groupFrame) == null) {
                        bindMapItem = MapItemBinding.bind(mapOrGroup)
                    } else {
                        bindMapItem = MapItemBinding.bind(MapGroupBinding.bind(mapOrGroup).mapVersionsLL[0])
                    }
                    val string = bindMapItem.lastChangeText.text
                    // Only private backups qualify. They are recognised by the localized "private
                    // map from" text formatted with an empty argument, which serves as a prefix.
                    if (string.startsWith(currentContext.getString(R.string.value_private_map_from, ""))) {
                        var download = true
                        // Odd indices hold file names. A backup whose file name, without .enmap,
                        // already exists offline is not downloaded.
                        for (c in 1 until allOfflineMaps.size step 2) {
                            if (allOfflineMaps[c] == bindMapItem.fileNameText.text.removeSuffix(".enmap")) {
                                download = false
                                break
                            }
                        }
                        if (download) {
                            // Keeps one entry per file name. If a later row for the same file has
                            // a larger time, it replaces the stored entry.
                            var tempInfo = downloadData.find {
                                it.fileName == bindMapItem.fileNameText.text.toString()
                            }
                            // lastChangeAsInt holds a 6-character backup key, or six '#', followed
                            // by the time digits, so substring(6) is the time. Example: ######42
                            // gives time 42 and prefix ######.
                            if (tempInfo == null || tempInfo.time < bindMapItem.lastChangeAsInt.text.toString().substring(6).toLong()) {
                                if (tempInfo != null) downloadData.remove(tempInfo)
                                // A '#' prefix marks a backup without a key. Its file name then
                                // serves as the download key, and visibility is false.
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
                // With nothing missing, a toast replaces the dialog.
                if (downloadData.size == 0) {
                    logoutSaveToast(currentContext.getString(R.string.text_all_maps_on_device), Toast.LENGTH_LONG)
                } else {
                    var sum: Long = 0
                    for (s in downloadData) {
                        // Backups whose metadata request has not returned yet count as 0 bytes in
                        // the total.
                        sum += fileSizeOfBackupsMap[s.key] ?: 0
                    }
                    val downloadQuestion =
                        currentContext.getString(R.string.question_download_missing_maps, ((sum * 100 / 1048576 / 100.0).toString() + " MB. ")) + currentContext.getString(
                            R.string.header_maps_not_on_device
                        ) +
                                downloadData.joinToString("; ", prefix = "\n", transform = FileNameSelector)
                    // The prompt lists the missing file names joined with "; ". On confirm,
                    // downloadMissingPrivateMaps receives the collected list.
                    showAlertDialog(
                        currentContext, downloadQuestion,
                        currentContext.getString(R.string.text_download_missing),
                        currentContext.getString(R.string.text_download),
                        currentContext.getString(R.string.word_cancel),
                        { dialog, which ->
                            downloadMissingPrivateMaps(this, downloadData, dialog, which)
                        })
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

    /**
     * Clears the per-session state and the live listener, then reruns the whole start sequence.
     * That includes the network, version and server status checks and sign-in.
     */
    fun restartOnlineMenu() {
        isLoggingOut = false
        existingOwnTeamMapKeys.clear()
        lastMapOpenActionTime = 0L
        if (eventListener != null) {
            val database = FirebaseDatabase.getInstance()
            val dbsRef = database.getReference("/Users/${mAuth!!.uid}")
            dbsRef.removeEventListener(eventListener!!)
            // Set to null so that loadOwnOnlineMapsFiles does not remove it a second time.
            eventListener = null
        }
        // Cleared here so the next list pass rebuilds the backup keys from the database alone.
        existingOwnPrivateMapBackupKeys.clear()

        initOnlineMenu()
    }

    private fun initOnlineMenu() {
        // Read before the connection check, so the offline map pairs are current even when the
        // menu is left at once.
        allOfflineMaps = (activity as MenuActivity).allMaps

        if (!ensureHasConnection()) {
            return
        }

        // When the final and remote neededVersionForOnline values differ, online use is blocked:
        // the update dialog opens and the fragment returns to the offline menu without signing in.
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
            // A single read of /ServerStatus decides which online features are disabled before
            // sign-in starts. A failed read shows the error and leaves the menu.
            val getStatusRef = database.getReference("/ServerStatus")
            getStatusRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    logoutSaveToast(error.message, Toast.LENGTH_LONG)
                    navigation.navigate(R.id.offlineMapsMenu)
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    notAvailableFeatureString = ""
                    // A missing status node, or a Where that contains ALL, disables the whole
                    // online menu. The server's Reason is shown, or a generic failure text when it
                    // is missing.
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
                    // Kept for the feature checks that startExplorerFinal and the list builder
                    // make later.
                    notAvailableFeatureString = snapshot.child("Where").value as String
                    notAvailableFeatureReason = (snapshot.child("Reason").value as String?) ?: currentContext.getString(R.string.text_failed_to_receive_data_from_the_server)

                    // The reason dialog is skipped when Where is exactly PUBLIC, after trimming,
                    // or when no reason is given.
                    if ((snapshot.child("Where").value as String).trim() != "PUBLIC" && notAvailableFeatureReason.isNotBlank()) {
                        showAlertDialog(currentContext, notAvailableFeatureReason, null)
                    }
                    // All three options start dimmed. startExplorerFinal restores full alpha for
                    // each feature that Where does not name.
                    binding.uploadPublicMapOption.alpha = 0.5f
                    binding.StartAPrivateTeamRoomOption.alpha = 0.5f
                    binding.uploadPrivatesMapsOption.alpha = 0.5f

                    mAuth = FirebaseAuth.getInstance()
                    // Set before sign-in begins, for the shared sign-in code.
                    wasLoadedByMenuActivity = true

                    // Cancelling the sign-in returns to the offline maps; once signed in, the
                    // explorer starts.
                    signInWithGoogle(activity, OpenOfflineMapsAction(this@OnlineMenuFragment), StartExplorerAction(this@OnlineMenuFragment), true)
                }
            })
        }
    }

    /**
     * Called before every network action. When there is no network it shows a toast and leaves for
     * the offline menu, so a caller must stop when it returns false.
     */
    private fun ensureHasConnection(): Boolean {
        if (!isNetworkAvailable(currentContext)) {
            logoutSaveToast(currentContext.getString(R.string.text_no_connection_to_server), Toast.LENGTH_LONG)
            navigation.navigate(R.id.offlineMapsMenu)
            return false
        }
        return true
    }

    /**
     * Opens a team map. Callers pass 10 for linked team maps and 11 for own ones; accessId is the
     * map's database key and shownName the name to display.
     */
    fun getFullOnlineMap(mapType: Int, accessId: String, shownName: String = "") {
        if (!ensureHasConnection()) {
            return
        }
        val ldi = showLoadingDialog(currentContext, currentContext.getString(R.string.text_fetching_key))
        val updateStatusDatabase = FirebaseDatabase.getInstance()
        val updateStatusDBRef = updateStatusDatabase.getReference("UsersStatus/${mAuth!!.uid!!}")
        // Writes an empty status under UsersStatus/<uid> before the key is fetched.
        updateStatusDBRef.setValue("")

        // FullOnlineMapCipherAction receives the loading dialog, so that action, not this method,
        // must close it.
        loadAESKeyAndInit(activity, accessId, mapType, FullOnlineMapCipherAction(ldi, this, mapType, accessId, shownName))
    }

    /**
     * Resets the static map values and the team map key, then reloads the list unless a logout is
     * under way. If there is no auth object, the whole menu restarts instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        MainActivity.resetMapValues()
        destroyTeamMapKey()

        if (isLoggingOut) {
            return
        }
        if (mAuth == null) {
            restartOnlineMenu()
            return
        }
        if (mAuth!!.currentUser != null) {
            loadOwnOnlineMapsFiles()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs once per explorer start. If a link is already pending, nothing is read. Otherwise the
     * list load follows in every case except a failed link lookup or a blocked version check.
     */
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

                    // Keeps the link so the list builder can open its team map or hand over to
                    // firstJoinByLink.
                    deepLink = pendingDynamicLinkData.link
                    // The click time becomes the new threshold. Example: with a last handled click
                    // at 5000 ms, a click at 5800 is ignored and one at 6100 is taken.
                    deepLinkUsed = pendingDynamicLinkData.clickTimestamp

                    if (deepLink != null) {
                        // The same version gate as in initOnlineMenu. Any way of closing the
                        // dialog returns to the offline menu, and the list is not loaded.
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
                // A failed link lookup ends the online session instead of loading the list.
                logoutSaveToast(currentContext.getString(R.string.text_link_no_longer_valid), Toast.LENGTH_LONG)
                navigation.navigate(R.id.offlineMapsMenu)
            }
    }

    fun startExplorer() {
        // Runs after sign-in, and does nothing while the fragment is not visible.
        if (!mySoftIsVisible(this)) return

        // deviceId is set to the device's ANDROID_ID before any list load starts.
        deviceId = Settings.Secure.getString(currentContext.contentResolver, Settings.Secure.ANDROID_ID)
        openDynamicLinkAndStartLoadOwnMaps()

        // The status label uses the same ownPs mapping as the visibility dialog, with values above
        // 2 shown as private.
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

    /**
     * Wires the three create and upload options according to the feature flags. When
     * allOfflineMaps[0] holds the start-by-link marker, none of them gets a click handler, so they
     * stay dimmed and inactive.
     */
    private fun startExplorerFinal(fragment: OnlineMenuFragment) {
        fragment.binding.uploadActionFab.efabEnabled = true

        // The beta label and the team member limit come from remote settings. maxUserInTeamMap
        // caps the add-member button in showStartDialog.
        fragment.binding.teamMapIsBetaText.visibility =
            if (finalRemoteSettingsMap["team_map_is_beta"] as Boolean) View.VISIBLE else View.GONE

        fragment.maxUserInTeamMap = finalRemoteSettingsMap["max_team_map_user"] as Int

        if (allOfflineMaps.size == 0 || allOfflineMaps[0] != "startedByLink-hsdgczshg") {

            // A disabled feature keeps its dimmed option, and tapping it shows the server's reason
            // with a "currently not available" title.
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

    /**
     * Lets the user tick offline maps and uploads each one as a private backup in the background.
     * Shared refs count finished uploads, track cancellation and hold the loading dialog.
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
            // Each prompt shows the name followed by the file name, for example Plan (plan.enmap).
            val halfOfMaps = arrayListOf<String>()
            for (i in 0 until allOfflineMaps.size / 2) {
                halfOfMaps.add(allOfflineMaps[i*2]+" (" + allOfflineMaps[i*2+1] + ".enmap)")
            }
            val mapListPrompts = halfOfMaps.toTypedArray()
            val checkedArray = BooleanArray(mapListPrompts.size)
            // checkedArray changes with each tick, so the upload handler sees the final choice.
            builder.setMultiChoiceItems(mapListPrompts, checkedArray) { _, pos, isChecked ->
                checkedArray[pos] = isChecked
            }
            builder.setPositiveButton(
                R.string.word_upload) { _, _ ->
                // Shared with the callbacks that keep running after this handler returns
                val hidden = Ref.BooleanRef()
                val loadingInterface = Ref.ObjectRef<LoadingDialogInterface>()
                // Counted up front so the loading dialog can show "0 of N" before any upload
                // finishes.
                var selectedAmount = 0
                for (checked in checkedArray) {
                    if (checked) {
                        selectedAmount += 1
                    }
                }
                val userCancelled = Ref.BooleanRef()
                val finishedCount = Ref.IntRef()
                val imageUploadedCount = Ref.IntRef()
                val uploadTasks = mutableListOf<StorageTask<UploadTask.TaskSnapshot>>()
                // The loading dialog can be hidden; hidden then becomes true, and cleanup will not
                // dismiss it. UploadCancelAction gets uploadTasks and userCancelled, so it can
                // reach uploads that have already started.
                loadingInterface.element = showLoadingDialog(currentContext, currentContext.getString(R.string.text_uploading_selected_maps), true, currentContext.getString(R.string.value_uploaded, "0", "$selectedAmount"), UploadCancelAction(this@OnlineMenuFragment, userCancelled, uploadTasks), hideable = true) {
                    hidden.element = true
                }
                val firebaseStorage = FirebaseStorage.getInstance()
                // Stops the live list listener while the uploads run. taskCleanup later calls
                // loadOwnOnlineMapsFiles, which registers a new one.
                eventListener?.let { FirebaseDatabase.getInstance().getReference("/Users/${mAuth!!.uid}").removeEventListener(it) }
                for (i in mapListPrompts.indices) {
                    // The cancel flag is checked before each launch, so a cancel stops the maps
                    // not yet started. Launches that already happened are left to
                    // UploadCancelAction.
                    if (userCancelled.element) {
                        break
                    }
                    if (!checkedArray[i]) {
                        continue
                    } else {
                        // Draws 6-character codes until one is not among this user's backup keys.
                        // The code is reserved at once, so two maps in the same batch cannot get
                        // the same key.
                        var uuid = generateSecurityCode(6)
                        while (existingOwnPrivateMapBackupKeys.contains(uuid)) {
                            uuid = generateSecurityCode(6)
                        }
                        existingOwnPrivateMapBackupKeys.add(uuid)
                        // Each upload runs in GlobalScope, outside the fragment lifecycle. All of
                        // its progress reaches the UI through the refs passed in.
                        GlobalScope.launch {
                            showUploadPrivateMapWork(
                                this@OnlineMenuFragment,
                                i,
                                Ref.ObjectRef<String>().also { it.element = uuid },
                                uploadTasks,
                                firebaseStorage,
                                finishedCount,
                                selectedAmount,
                                imageUploadedCount,
                                hidden,
                                loadingInterface)
                        }
                    }
                }
            }
            builder.setNegativeButton(currentContext.getString(R.string.word_cancel)) { _, _ -> }
            val dialog: AlertDialog = builder.create()
            dialog.show()
            // A single, unpaired entry yields an empty list. Upload is then disabled after show,
            // because the button exists only from that point.
            if (halfOfMaps.size == 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                return
            }
        }

    }

    /**
     * Final step of a private upload batch: it shows a success toast, closes the loading dialog
     * unless it was hidden, and rebuilds the list, which registers the listener again.
     */
    private fun showUploadPrivateMapTaskCleanup(
        fragment: OnlineMenuFragment,
        hidden: Ref.BooleanRef,
        loadingInterface: Ref.ObjectRef<LoadingDialogInterface>
    ) {
        destroyTeamMapKey()
        fragment.logoutSaveToast(fragment.currentContext.getString(R.string.word_successful), Toast.LENGTH_SHORT)
        if (!hidden.element) {
            try {
                // Errors while dismissing are swallowed, so the list reload always follows.
                loadingInterface.element!!.dismiss()
            } catch (e: Exception) {
                // do nothing
            }
        }
        fragment.loadOwnOnlineMapsFiles()
    }

    /**
     * Internal entry point through which code outside this class runs the private upload cleanup.
     */
    internal fun taskCleanup(hidden: Ref.BooleanRef, loadingInterface: Ref.ObjectRef<LoadingDialogInterface>) =
        showUploadPrivateMapTaskCleanup(this, hidden, loadingInterface)

    /**
     * Publishing needs a map with more than four fields of generation above 0, a name and a
     * preview entry in additional, plus at least two keywords. The Publish button stays disabled
     * until all of these hold.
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
            // A ref lets the keyword and selection callbacks reach the dialog that is built at the
            // end. The first create() only fills the ref until then.
            val dialog = Ref.ObjectRef<AlertDialog>()
            dialog.element = builder.create()
            val halfOfMaps =
                arrayOfNulls<String>(allOfflineMaps.size / 2) //display map names as a list
            for (i in halfOfMaps.indices) {
                // Display text for each map. A spinner position indexes both this array and
                // mapListPrompts.
                halfOfMaps[i] = "${allOfflineMaps[i * 2]} (${allOfflineMaps[i * 2 + 1]}.enmap)"
            }
            val input = LinearLayout(currentContext)
            val requestedKeywordsLayout = LinearLayout(currentContext)
            val add2KeywordsText = TextView(currentContext)
            val textInfo = TextView(currentContext)
            val update2shareInfo = TextView(currentContext)
            val textNecessary = TextView(currentContext)
            add2KeywordsText.text = currentContext.getString(R.string.text_add_two_keywords_to_share)
            textInfo.text = currentContext.getString(R.string.info_map_need_more_fields_to_share)
            textNecessary.text = currentContext.getString(R.string.text_name_necessary_to_share_map)
            update2shareInfo.text = currentContext.getString(R.string.update_map_to_publish)
            input.orientation = LinearLayout.VERTICAL
            requestedKeywordsLayout.orientation = LinearLayout.VERTICAL
            input.addView(requestedKeywordsLayout)
            textInfo.setTextColor(Color.RED)
            textNecessary.setTextColor(Color.RED)
            update2shareInfo.setTextColor(Color.RED)
            input.addView(textInfo)
            input.addView(textNecessary)
            input.addView(update2shareInfo)

            val mapListPrompts = ArrayList<String>()

            // The close icon becomes the remove button next to each added keyword.
            val close = ContextCompat.getDrawable(currentContext, R.drawable.ic_baseline_close_24)
            val newKeywordsList = mutableListOf<String>()
            val keywordListView = LinearLayout(currentContext)
            val addKeywordButton = Button(currentContext)
            addKeywordButton.text = currentContext.getString(R.string.text_add_keyword)
            addKeywordButton.setOnClickListener {
                showAddKeywordDialog(
                    this@OnlineMenuFragment,
                    newKeywordsList,
                    close!!,
                    keywordListView,
                    add2KeywordsText,
                    dialog)
            }
            addKeywordButton.setTransformationMethod(null)
            addKeywordButton.background = AppCompatResources.getDrawable(
                currentContext,
                R.drawable.rounded_ui_button
            )
            addKeywordButton.backgroundTintList =
                AppCompatResources.getColorStateList(currentContext, R.color.colorAccent)
            // 4 dp elevation, converted by hand. Example: density 2.0 gives 8.5 px.
            addKeywordButton.elevation = (4 * resources.displayMetrics.density + 0.5f)
            val lpb = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // These margins are raw pixels, not dp.
            lpb.setMargins(6, 6, 6, 6)
            requestedKeywordsLayout.addView(keywordListView)
            requestedKeywordsLayout.addView(addKeywordButton, lpb)
            requestedKeywordsLayout.addView(add2KeywordsText)
            keywordListView.orientation = LinearLayout.VERTICAL

            val mapSpinner = Spinner(currentContext)
            input.addView(mapSpinner, lpb)
            val overwriteWarningText = TextView(currentContext)
            input.addView(overwriteWarningText)
            overwriteWarningText.text =
                currentContext.getString(R.string.text_old_public_with_same_name_will_be_overwritten)
            // mapListPrompts holds the file names in the same order as the spinner entries, so
            // selectedItemPosition can index it.
            for (i in 0 until allOfflineMaps.size / 2) {
                mapListPrompts.add(allOfflineMaps[i * 2 + 1])
            }

            mapSpinner.adapter = ArrayAdapter(
                currentContext,
                android.R.layout.simple_spinner_dropdown_item,
                halfOfMaps
            )
            // An empty map holds the place until a real one loads, so publishSelectedMap always
            // has a value.
            val mapLoaded = Ref.ObjectRef<MindMap>()
            mapLoaded.element = MindMap("", mutableListOf(), "")
            // The access id starts blank, and publishSelectedMap returns without doing anything
            // while it stays blank.
            val uuid = Ref.ObjectRef<String>()
            uuid.element = ""
            // Posted so the listener is attached after the first layout.
            // onUploadPublicMapSpinnerSelected then also processes the entry already shown.
            mapSpinner.post(
                OnUploadPublicMapSpinnerSelectedRunnable(
                    mapSpinner,
                    mapLoaded,
                    mapListPrompts,
                    this@OnlineMenuFragment,
                    dialog,
                    requestedKeywordsLayout,
                    textInfo,
                    textNecessary,
                    update2shareInfo,
                    uuid,
                    add2KeywordsText,
                    newKeywordsList,
                    keywordListView,
                    close!!
                ))
            builder.setPositiveButton(currentContext.getString(R.string.word_publish)) { di, which ->
                publishSelectedMap(
                    accessId = uuid,
                    keywordList =  newKeywordsList,
                    selectedMindMap = mapLoaded,
                    fragment = this@OnlineMenuFragment,
                    di = di,
                    which = which)
            }
            input.setPadding(
                convertDpToPixel(8, currentContext), 0, convertDpToPixel(
                    8,
                    currentContext
                ), 0
            )
            builder.setView(input)
            builder.setNegativeButton(currentContext.getString(R.string.word_cancel)) { _, _ -> }
            dialog.element = builder.create()
            dialog.element.show()
            // The first selection is checked right after show, because only then does the positive
            // button exist to be enabled or disabled.
            val loadedName = mapListPrompts[mapSpinner.selectedItemPosition]
            mapLoaded.element = loadMap(loadedName, activity)
            // More than four fields with generation above 0 are required. Example: a map with
            // exactly 4 such fields shows textInfo and disables Publish.
            if (mapLoaded.element.map.count { it.generation > 0 } > 4) {
                // A map without a name cannot be published; only textNecessary is shown, and the
                // keyword section is hidden.
                if (mapLoaded.element.name.isEmpty()) {
                    requestedKeywordsLayout.visibility = LinearLayout.GONE
                    textInfo.visibility = View.GONE
                    textNecessary.visibility = View.VISIBLE
                    update2shareInfo.visibility = View.GONE
                    add2KeywordsText.visibility = View.GONE
                    dialog.element.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                } else {
                    // With no additional entry at the preview index, the map must be updated
                    // first, as update2shareInfo tells the user.
                    if (mapLoaded.element.additional.size <= MAIndex.PreviewImage.index) {
                        textInfo.visibility = View.GONE
                        textNecessary.visibility = View.GONE
                        update2shareInfo.visibility = View.VISIBLE
                        add2KeywordsText.visibility = View.GONE
                        dialog.element.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                    } else {
                        requestedKeywordsLayout.visibility = LinearLayout.VISIBLE
                        textInfo.visibility = View.GONE
                        textNecessary.visibility = View.GONE
                        update2shareInfo.visibility = View.GONE
                        add2KeywordsText.visibility = View.GONE
                        // Otherwise the keyword section opens, and Publish needs at least two
                        // keywords. The keyword callbacks update the button on each add or remove.
                        dialog.element.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = newKeywordsList.size > 1
                    }

                }
            } else {
                requestedKeywordsLayout.visibility = LinearLayout.GONE
                textNecessary.visibility = View.GONE
                textInfo.visibility = View.VISIBLE
                update2shareInfo.visibility = View.GONE
                add2KeywordsText.visibility = View.GONE
                dialog.element.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
            }
        }
    }

    /**
     * A small dialog for one keyword. OnUploadPublicMapConfirmClickListener adds a valid entry to
     * keywordList and shows it as a removable row.
     */
    private fun showAddKeywordDialog(fragment: OnlineMenuFragment, keywordList: MutableList<String>, drawable: Drawable, keywordListView: LinearLayout, add2KeywordsText: TextView, dialog: Ref.ObjectRef<AlertDialog>) {
        val builderKeyword = AlertDialog.Builder(fragment.currentContext)
        // This first dialog only fills the variable. The text watcher captures the variable
        // itself, so after the reassignment at the end it uses the dialog that is actually shown.
        var addKeyword = builderKeyword.create()
        builderKeyword.setTitle(R.string.text_add_keyword)
        val tw = TextView(fragment.currentContext)
        tw.text = fragment.currentContext.getString(R.string.info_keyword)
        val input = EditText(fragment.currentContext)
        val ll = LinearLayout(fragment.currentContext)
        ll.orientation = LinearLayout.VERTICAL
        ll.addView(tw)
        ll.addView(input)
        input.hint = fragment.currentContext.getString(R.string.text_enter_keyword)
        input.setText("")
        // Allowed characters are the space and the ASCII letters, so digits, punctuation and
        // accented letters keep Add disabled.
        val allowedChars: MutableList<Char> = mutableListOf(' ')
        allowedChars.addAll(('a'..'z').map { it })
        allowedChars.addAll(('A'..'Z').map { it })
        input.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Add is enabled only for 3 to 20 characters that all come from allowedChars.
                // Example: "ab" is too short and "map2" contains a digit, so both stay disabled.
                if (input.text.toString().length in 3..20) {
                    addKeyword.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                        input.text.count { allowedChars.contains(it) } == input.text.length
                } else {
                    addKeyword.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                }
            }
        })
        // Every way of closing the dialog hides the soft keyboard that the post below opened.
        builderKeyword.setNegativeButton(R.string.word_cancel) { _,_ ->
            val inputManager: InputMethodManager = fragment.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(input.windowToken, 0)
        }
        builderKeyword.setPositiveButton(R.string.word_add, OnUploadPublicMapConfirmClickListener(input, fragment, keywordList, drawable, keywordListView, add2KeywordsText, dialog))
        val dpp = convertDpToPixel(8, fragment.currentContext)
        ll.setPadding(dpp, 0, convertDpToPixel(8, fragment.currentContext), 0)
        builderKeyword.setView(ll)
        builderKeyword.setOnDismissListener {
            val inputManager: InputMethodManager = fragment.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(input.windowToken, 0)
        }
        builderKeyword.setOnCancelListener {
            val inputManager: InputMethodManager = fragment.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(input.windowToken, 0)
        }
        addKeyword = builderKeyword.create()
        // Runs after show, when the button exists. Add starts disabled because the field is empty,
        // and focus moves to the field with the keyboard open.
        input.post {
            addKeyword.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            input.requestFocus()
            showKeyboard(input)
        }
        addKeyword.show()
    }

    /**
     * Uploads the map file to storage first. Only on success does uploadToPublic write the
     * database and Firestore entries.
     */
    private fun publishSelectedMap(
        fragment: OnlineMenuFragment,
        accessId: Ref.ObjectRef<String>,
        keywordList: MutableList<String>,
        selectedMindMap: Ref.ObjectRef<MindMap>,
        di: DialogInterface,
        which: Int
    ) {
        // Without an access id, nothing is published and no message is shown.
        if (accessId.element.isBlank()) {
            return
        }
        val toPublish = HashMap<String, Any>()
        toPublish["keywords"] = keywordList
        toPublish["preview"] = true
        toPublish["lastChangeTime"] = System.currentTimeMillis()
        // fieldCount leaves out 3 entries of the map list. uploadTeamMap uses the same offset for
        // its field limit.
        toPublish["fieldCount"] = selectedMindMap.element.map.size - 3
        // The name is stored lowercase next to mapNameNormal, which keeps the name as typed.
        // fileName turns each '/' into '.'.
        toPublish["mapName"] = selectedMindMap.element.name.lowercase()
        toPublish["mapNameNormal"] = selectedMindMap.element.name
        toPublish["fileName"] = selectedMindMap.element.name.replace('/','.')

        // ownerName follows the visibility setting: 0 and 2 use the display name, 1 the e-mail,
        // and any other value "User#" plus the public key.
        when (ownPs) {
            0L -> {
                toPublish["ownerName"] = (mAuth?.currentUser!!.displayName)!!
            }
            1L -> {
                toPublish["ownerName"] = (mAuth?.currentUser!!.email)!!
            }
            2L -> {
                toPublish["ownerName"] = (mAuth?.currentUser!!.displayName)!!
            }
            else -> {
                toPublish["ownerName"] = "User#$ownPublicKey"
            }
        }
        val firebaseStorage = FirebaseStorage.getInstance()
        // '/' and '.' in the name become placeholder tokens in the path; for example, a/b.c
        // becomes a<<\slash\>>b<<\point\>>c. The database entry and the preview image use the same
        // encoding.
        val firebaseReference = firebaseStorage
            .getReference("Users/"+mAuth!!.uid!!+"/public/"+
                    selectedMindMap.element.name.replace("/","<<\\slash\\>>").replace(".","<<\\point\\>>"))

        val publicMapByteArray = getStreamOfMap(fragment.activity, selectedMindMap.element.fileName)

        firebaseReference.putStream(publicMapByteArray)
            .addOnSuccessListener {
                uploadToPublic(toPublish, selectedMindMap, accessId, firebaseStorage)
            }
            .addOnFailureListener { exception ->
                onPublicUploadFailed(exception)
            }
    }

    // Runs once the map file upload for publishing has succeeded
    private fun uploadToPublic(map: HashMap<String, Any>, selectedMindMap : Ref.ObjectRef<MindMap>,
                               accessId: Ref.ObjectRef<String>, storage: FirebaseStorage) {
        //Step 1: save ref under the public maps of the user
        val database = FirebaseDatabase.getInstance()
        // The same name encoding as the storage path, so the user's entry and the uploaded file
        // share a key.
        val refToPublic: DatabaseReference = database.getReference("/Users/" + mAuth!!.uid!! + "/PublicMaps/" + selectedMindMap.element!!.name.replace("/", "<<\\slash\\>>").replace(".", "<<\\point\\>>"))
        val pathMapFileName = map["fileName"] as String

        val mapNamePubRef = HashMap<String, Any>()
        mapNamePubRef["time"] = map["lastChangeTime"] as Long
        mapNamePubRef["file"] = pathMapFileName
        mapNamePubRef["name"] = map["mapNameNormal"] as String
        refToPublic.setValue(mapNamePubRef).addOnSuccessListener {
            //Step 2: save element under database /publicMaps with its access id
            val publicMap = firestoreInstance.document("publicMaps/" + accessId.element)
            // The Firestore document is keyed by the access id and holds the whole toPublish map,
            // keywords included.
            publicMap.set(map)
                .addOnFailureListener { e -> logoutSaveToast(e.message,Toast.LENGTH_LONG) }
                .addOnSuccessListener {
                    //Step 3: Share map with created id
                    shareMapByLink(currentContext, accessId.element,null,map["ownerName"] as String,true,{},false)
                    //Step 4: Send mapPreview pic to cloud and have it public over cloud
                    val mStorageRef: StorageReference =
                        storage.getReference("Users/" + mAuth!!.uid!! + "/public/preview/" + selectedMindMap.element!!.name.replace(
                            "/",
                            "<<\\slash\\>>"
                        ).replace(".", "<<\\point\\>>"))
                    // The preview must be a ByteArray at the preview index. showUploadPublicMap
                    // only enables Publish when that index exists.
                    val mapImage : ByteArray = selectedMindMap.element!!.additional[MAIndex.PreviewImage.index] as ByteArray
                    val uploadTask: UploadTask = mStorageRef.putBytes(mapImage)
                    uploadTask.addOnFailureListener { e -> logoutSaveToast(e.message,Toast.LENGTH_LONG); recordException(e) }
                        .addOnSuccessListener { Toast.makeText(currentContext,
                            currentContext.getString(R.string.text_published),Toast.LENGTH_LONG).show() }
                }
            // The analytics event is logged once the user's entry is written, without waiting for
            // the Firestore write or the image upload.
            if (useAnalytics)
                firebaseAnalytics?.logEvent("UploadedPublicMap",null)
        }.addOnFailureListener { e -> logoutSaveToast(e.message,Toast.LENGTH_LONG); recordException(e) }
    }

    // Runs when the map file upload for publishing has failed
    private fun onPublicUploadFailed(e: Exception) {
        logoutSaveToast(e.message,Toast.LENGTH_LONG)
        recordException(e)
    }

    /**
     * Counts the team maps under /Users/<uid>/TeamMaps against max_team_maps_count before the
     * creation dialog opens. Example: a limit of 3 with 3 children shows the limit notice instead.
     */
    private fun showStartTeamRoomDialog () {
        if(!ensureHasConnection())
            return

        val database: FirebaseDatabase = FirebaseDatabase.getInstance()
        val userRef: DatabaseReference =
            database.getReference("/Users/" + mAuth!!.uid + "/TeamMaps")

        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                //check if the max count of team maps is reached
                if(dataSnapshot.exists() && dataSnapshot.childrenCount >= finalRemoteSettingsMap["max_team_maps_count"] as Int) {
                    val alertDialog: AlertDialog.Builder = AlertDialog.Builder(currentContext)
                    alertDialog.setMessage(currentContext.getString(R.string.text_there_is_a_count_limit_of_online_real_times_maps,
                        (finalRemoteSettingsMap["max_team_maps_count"] as Int).toString()
                    ))
                    alertDialog.setNeutralButton("Ok") { _, _ -> }
                    alertDialog.show()
                } else
                    showStartDialog(this@OnlineMenuFragment)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(currentContext, (databaseError.message), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Creation dialog for a team room. It holds a member list that starts with the user as admin,
     * an Add member button and a spinner of offline maps. Create passes the chosen map and the
     * members to uploadTeamMap.
     */
    private fun showStartDialog(fragment: OnlineMenuFragment) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(fragment.currentContext)
        builder.create()
        builder.setTitle(fragment.currentContext.getString(R.string.text_start_a_private_team_room))
        val mainLayout = LinearLayout(fragment.currentContext)
        mainLayout.orientation = LinearLayout.VERTICAL
        val prompt = TextView(fragment.currentContext)
        prompt.text = fragment.currentContext.getString(R.string.text_create_room_to_create_access_link)
        val memberTitle = TextView(fragment.currentContext)
        memberTitle.text = fragment.currentContext.getString(R.string.header_members)
        memberTitle.paintFlags = Paint.UNDERLINE_TEXT_FLAG

        // The list of data to be send to create room
        // Default member: the user themself
        val memberDataList = mutableListOf<UserAddingData>(
            UserAddingData(
                mAuth!!.uid!!,
                if (ownPs == 0L) mAuth!!.currentUser!!.displayName!!
                else if (ownPs == 1L) ""
                else if (ownPs == 2L) mAuth!!.currentUser!!.displayName!!
                else mAuth!!.currentUser!!.displayName!!,
                if (ownPs < 2L) mAuth!!.currentUser!!.email!! else "",
                0L,
                ""))
        val memberListLL = LinearLayout(fragment.currentContext)
        memberListLL.orientation = LinearLayout.VERTICAL
        val addMemberButton = Button(fragment.currentContext)
        addMemberButton.transformationMethod = null
        addMemberButton.background =
            AppCompatResources.getDrawable(fragment.currentContext, R.drawable.rounded_ui_button)
        addMemberButton.backgroundTintList = AppCompatResources.getColorStateList(
            fragment.currentContext,
            R.color.colorAccent)
        val scale = fragment.resources.displayMetrics.density
        addMemberButton.elevation = 4f*scale + 0.5f
        addMemberButton.text = fragment.currentContext.getString(R.string.text_add_member)
        val emailET = Ref.ObjectRef<EditText>()
        // memberDataList already holds the creator, so with a limit of 5 the button stops after
        // four added members and shows the limit toast.
        addMemberButton.setOnClickListener {
            // Add notice if exceed team room maximum number of users
            if (memberDataList.size == fragment.maxUserInTeamMap) {
                fragment.logoutSaveToast(
                    fragment.currentContext.getString(R.string.value_max_team_map_member,
                        fragment.maxUserInTeamMap.toString()),
                    Toast.LENGTH_LONG)
                return@setOnClickListener
            }

            val emailDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(fragment.currentContext)
            // A ref, so the text watcher and the focus helper reach the dialog that is created
            // last in this handler.
            var emailDialog = Ref.ObjectRef<AlertDialog>()
            emailDialog.element = emailDialogBuilder.create()

            emailET.element = EditText(fragment.currentContext)
            val addMemberLayout = LinearLayout(fragment.currentContext)
            addMemberLayout.addView(emailET.element)
            addMemberLayout.orientation = LinearLayout.VERTICAL
            val spinner = Spinner(fragment.currentContext)
            addMemberLayout.addView(spinner)
            val accessName = arrayOf(
                fragment.currentContext.getString(R.string.access_level_admin),
                fragment.currentContext.getString(R.string.access_level_editor),
                fragment.currentContext.getString(R.string.access_level_limited_editor),
                fragment.currentContext.getString(R.string.access_level_spectator))
            val accessNameList: MutableList<String> = accessName.toMutableList()
            val adapter: ArrayAdapter<String> = ArrayAdapter(fragment.currentContext,
                android.R.layout.simple_spinner_dropdown_item, accessNameList)
            spinner.adapter = adapter
            // default selection: Editor
            spinner.setSelection(1)
            val editorInfo = TextView(fragment.currentContext)
            editorInfo.text = fragment.currentContext.getString(R.string.info_editor)
            // Updates the help text under the spinner each time an access level is picked.
            spinner.onItemSelectedListener = AccessLevelSelectedListener(editorInfo, spinner, fragment)
            addMemberLayout.addView(editorInfo)
            val padding = convertDpToPixel(8, fragment.currentContext)
            addMemberLayout.setPadding(padding, 0, padding, 0)
            emailDialogBuilder.setView(addMemberLayout)
            emailET.element!!.hint = fragment.currentContext.getString(R.string.text_enter_member_email)
            // Posted so focus, keyboard and the disabled Add button are applied after the dialog
            // shows.
            emailET.element!!.post { showAddMemberInputFocus(emailET, emailDialog) }
            emailET.element!!.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            emailET.element!!.addTextChangedListener(object: TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val positiveButton: Button = emailDialog.element!!.getButton(AlertDialog.BUTTON_POSITIVE)
                    // Add is enabled for text containing both '@' and '.', taken as an e-mail, or
                    // for exactly 6 characters, taken as a user key. onAddMemberConfirmed chooses
                    // the lookup by the '@' alone.
                    positiveButton.isEnabled = (emailET.element!!.text.contains('@')
                            && emailET.element!!.text.contains('.')) ||
                            emailET.element!!.text.length == 6
                }
            })
            emailDialogBuilder.setPositiveButton(fragment.currentContext.getString(R.string.word_add)) { di, which ->
                onAddMemberConfirmed(emailET, fragment, memberDataList, spinner, memberListLL, di, which)
            }
            emailDialogBuilder.setNegativeButton(fragment.currentContext.getString(R.string.word_cancel)) { di, which ->
                onAddMemberCancelled(di, which)
            }
            emailDialog.element = emailDialogBuilder.create()
            emailDialog.element!!.setOnDismissListener { di ->
                onAddMemberDialogDismissed(fragment, emailET, di)
            }
            emailDialog.element!!.setOnCancelListener { di ->
                onAddMemberDialogCancelled(fragment, emailET, di)
            }
            emailDialog.element!!.show()
        }
        val selfLayout = TextView(fragment.currentContext)
        val name: String = mAuth!!.currentUser!!.displayName.toString()
        // The creator row is marked [A] for admin, matching the letters addUser appends.
        // memberDataList starts with the creator's own data: the name unless ownPs is 1, the
        // e-mail only when ownPs is below 2, and access level 0.
        selfLayout.text = name + "(" + mAuth!!.currentUser!!.email + ") [A]"
        memberListLL.addView(selfLayout)

        val fileNameSpinner = Spinner(fragment.currentContext)

        // Pairs in allOfflineMaps give the map count; for example, 6 entries are 3 maps.
        val mapCount = fragment.allOfflineMaps.size/2

        val fileNameListToDisplay: Array<String> = Array<String>(mapCount){
            fragment.allOfflineMaps[it*2]
        }

        val fileNameList = mutableListOf<String>()
        for (i in 0 until mapCount) {
            fileNameList.add(fragment.allOfflineMaps[i * 2 + 1])
        }

        // No room can be created without an offline map, so the dialog is never shown in that
        // case.
        if (mapCount == 0) {
            fragment.logoutSaveToast(
                fragment.currentContext.getString(R.string.text_need_existing_map_for_team_room),
                Toast.LENGTH_LONG)
            return
        }

        val adapter: ArrayAdapter<String> = ArrayAdapter(fragment.currentContext,
            android.R.layout.simple_spinner_dropdown_item, fileNameListToDisplay)
        fileNameSpinner.adapter = adapter
        val selectedMindMap = Ref.ObjectRef<MindMap>()
        // Before any selection the position is 0, so the first map is loaded in advance. The
        // listener posted next handles later changes.
        val selectedMindMapName: String = fileNameList[fileNameSpinner.selectedItemPosition]
        selectedMindMap.element = loadMap(
            selectedMindMapName,
            fragment.activity,
            false)

        fileNameSpinner.post { selectMapForSpinner(fileNameSpinner, selectedMindMap, fileNameList, fragment) }

        mainLayout.addView(prompt)
        mainLayout.addView(memberTitle)
        mainLayout.addView(memberListLL)
        mainLayout.addView(addMemberButton)
        mainLayout.addView(fileNameSpinner)
        val mapNameOverrideTV = TextView(fragment.currentContext)
        mapNameOverrideTV.text = fragment.currentContext.getString(R.string.text_team_map_override_offline)
        mainLayout.addView(mapNameOverrideTV)

        val createRoomLayout = ScrollView(fragment.currentContext)
        createRoomLayout.removeAllViews()
        createRoomLayout.addView(mainLayout)
        val padding = convertDpToPixel(8, fragment.currentContext)
        mainLayout.setPadding(padding, 0, padding, 0)
        builder.setView(createRoomLayout)
        builder.setPositiveButton(fragment.currentContext.getString(R.string.word_create)) { di, which ->
            onCreateTeamRoomConfirmed(fragment, selectedMindMap, memberDataList, di, which)
        }
        builder.setNegativeButton(fragment.currentContext.getString(R.string.word_cancel)) { di, which ->
            onCreateTeamRoomCancelled(di, which)
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Shows the help text for the access level picked in the add-member spinner.
     */
    class AccessLevelSelectedListener(
        val editorInfo: TextView,
        val spinner: Spinner,
        val fragment: OnlineMenuFragment
    ): AdapterView.OnItemSelectedListener{
        override fun onNothingSelected(parent: AdapterView<*>?) { }

        // Positions follow the access level list: admin, editor, limited editor, spectator
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            editorInfo.text = when (spinner.selectedItemPosition) {
                0 -> {
                    fragment.currentContext.getString(R.string.info_admin)
                }
                1 -> {
                    fragment.currentContext.getString(R.string.info_editor)
                }
                3 -> {
                    fragment.currentContext.getString(R.string.info_spectator)
                }
                else -> {
                    fragment.currentContext.getString(R.string.info_limited_editor)
                }
            }
        }
    }

    /**
     * Moves focus and the keyboard to the member field. Add starts disabled because the field is
     * still empty.
     */
    private fun showAddMemberInputFocus(input: Ref.ObjectRef<EditText>, addUserDialog: Ref.ObjectRef<AlertDialog>) {
        input.element!!.requestFocus()
        showKeyboard(input.element!!)

        addUserDialog.element!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
    }

    /**
     * Looks up the entry in Firestore. With '@' it is read as a Users document id; otherwise a
     * query on the key field, limited to one result, is run. Both paths end in addUser.
     */
    private fun onAddMemberConfirmed(input: Ref.ObjectRef<EditText>, fragment: OnlineMenuFragment, memberDataList: MutableList<UserAddingData>, accessLevelSpinner: Spinner, memberListLL: LinearLayout, di: DialogInterface, which: Int) {
        // Log users that search for others unusually often
        if (searchForUserCount == 25) {
            // addUser counts failed lookups. When the count is 25, a flag stamped with the current
            // time in milliseconds is written under highTrafficLog and the count starts again.
            val databaseReference = FirebaseDatabase.getInstance().getReference("/Users/" + mAuth!!.uid!! + "/highTrafficLog/moreThan25UserSearches/${System.currentTimeMillis()}")

            databaseReference.setValue(true)

            searchForUserCount = 0
        }

        if (input.element!!.text.contains('@')) {
            firestoreInstance.document("/Users/" + input.element!!.text).get().addOnSuccessListener {
                addUser(fragment, memberDataList, input, accessLevelSpinner, memberListLL, it, true)
            }.addOnFailureListener {
                logoutSaveToast(it.message, Toast.LENGTH_LONG)
            }
        } else {
            firestoreInstance.collection("Users").whereEqualTo("key", input.element!!.text.toString()).limit(1).get().addOnSuccessListener {
                if (it.documents.size > 0) {
                    addUser(fragment, memberDataList, input, accessLevelSpinner, memberListLL, it.documents[0], false)
                } else {
                    // The key query found no document.
                    logoutSaveToast(currentContext.getString(R.string.text_user_does_not_exist), Toast.LENGTH_LONG)
                }
            }.addOnFailureListener {
                logoutSaveToast(it.message, Toast.LENGTH_LONG)
            }
        }
    }

    private fun onAddMemberCancelled(di: DialogInterface, which: Int) {
        val dialogInputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Hides the keyboard using the dialog's own window token.
        dialogInputManager.hideSoftInputFromWindow((di as AlertDialog).window!!.decorView.windowToken, 0)
    }

    private fun onAddMemberDialogDismissed(fragment: OnlineMenuFragment, input: Ref.ObjectRef<EditText>, di: DialogInterface) {
        val dialogInputManager = fragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Uses the field's token; the cancel path of the add-member dialog routes here as well.
        dialogInputManager.hideSoftInputFromWindow(input.element!!.windowToken, 0)
    }

    private fun onAddMemberDialogCancelled(fragment: OnlineMenuFragment, input: Ref.ObjectRef<EditText>, di: DialogInterface) =
        onAddMemberDialogDismissed(fragment, input, di)

    private fun selectMapForSpinner(spinner: Spinner, selectedMindMap: Ref.ObjectRef<MindMap>, fileNameList: List<String>, fragment: OnlineMenuFragment) {
        // Hands the spinner, the file names and the shared map ref to MapSelectionListener.
        spinner.onItemSelectedListener = MapSelectionListener(selectedMindMap, fileNameList, spinner, fragment)
    }

    private fun onCreateTeamRoomConfirmed(fragment: OnlineMenuFragment, selectedMindMap: Ref.ObjectRef<MindMap>, memberDataList: MutableList<UserAddingData>, di: DialogInterface, which: Int) {
        // Team rooms are created with map type 11, the same type used to open own team maps.
        fragment.uploadTeamMap(selectedMindMap.element, 11, memberDataList)
    }

    private fun onCreateTeamRoomCancelled(di: DialogInterface, which: Int) {
        val dialogInputManager = this.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        dialogInputManager.hideSoftInputFromWindow((di as AlertDialog).window!!.decorView.windowToken, 0)
    }

    /**
     * A layout-based version of the creation dialog that takes maps already loaded. The title
     * field is prefilled with the first file name, and Done or Enter presses Create.
     */
    private fun showStartTeamRoomDialog(mindMapList: MutableList<MindMap>) {

        val dialogLayout = LayoutInflater.from(currentContext).inflate(R.layout.dialog_create_team_map, null)
        val inputET = dialogLayout.findViewById<EditText>(R.id.editTextET_Choose_Title)!!
        val addNewUserB = dialogLayout.findViewById<View>(R.id.button_Add_New_User)!!
        val memberListLL = dialogLayout.findViewById<LinearLayout>(R.id.linearlayout_Member_List)!!
        val accessLevelSpinner = dialogLayout.findViewById<Spinner>(R.id.spinner_Access_Level)!!
        val mapSpinner = dialogLayout.findViewById<Spinner>(R.id.spinnerTeamMapAddUser)!!

        val selectedMindMap = Ref.ObjectRef<MindMap>()

        // The first map is the selection until the spinner changes it.
        selectedMindMap.element = mindMapList[0]

        val fileNameList: List<String> = mindMapList.map { mindMap -> mindMap.fileName }

        mapSpinner.adapter = ArrayAdapter(currentContext, android.R.layout.simple_spinner_dropdown_item, fileNameList)

        selectMapForSpinner(mapSpinner, selectedMindMap, fileNameList, this)

        // The list must hold at least one map, or index 0 throws.
        inputET.setText(fileNameList[0])

        // Access level labels in the order 0 to 3. addUser turns the selected label back into its
        // number.
        val accessLevelSpinnerList = listOf(0L, 1L, 2L, 3L).map { convertLongToAccessLevelString(it) }

        accessLevelSpinner.adapter = ArrayAdapter(currentContext, android.R.layout.simple_spinner_dropdown_item, accessLevelSpinnerList)

        // Starts empty; unlike in showStartDialog, the creator is not added here.
        val memberDataList = mutableListOf<UserAddingData>()

        addNewUserB.setOnClickListener {

            val input = Ref.ObjectRef<EditText>()
            val addUserDialog = Ref.ObjectRef<AlertDialog>()

            input.element = EditText(currentContext)

            addUserDialog.element = AlertDialog.Builder(currentContext)
                    .setTitle(R.string.title_add_user)
                    .setView(input.element)
                    .setPositiveButton(R.string.positive_Button, DialogInterface.OnClickListener { dialog, i ->
                        onAddMemberConfirmed(input, this, memberDataList, accessLevelSpinner, memberListLL, dialog, i)
                    })
                    .setNegativeButton(R.string.negative_Button, DialogInterface.OnClickListener { dialog, i ->
                        onAddMemberCancelled(dialog, i)
                    })
                    .create()

            addUserDialog.element!!.setOnShowListener {
                showAddMemberInputFocus(input, addUserDialog)
            }

            // Done on the keyboard runs the same handler as the Add button.
            input.element!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {

                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        addUserDialog.element!!.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick()
                        return true
                    }
                    return false
                }
            })

            addUserDialog.element!!.setOnDismissListener {
                onAddMemberDialogDismissed(this, input, it)
            }

            input.element!!.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {

                    // Any non-empty text enables Add here; the e-mail-or-6-characters rule of
                    // showStartDialog does not apply.
                    addUserDialog.element!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = editable!!.isNotEmpty()

                }

                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })

            // Display the dialog
            addUserDialog.element!!.show()
        }

        val shareTeamMapDialog = AlertDialog.Builder(currentContext)
                .setTitle(R.string.title_share_team_map)
                .setView(dialogLayout)
                .setPositiveButton(R.string.positive_Button, DialogInterface.OnClickListener { dialog, i ->
                    onCreateTeamRoomConfirmed(this, selectedMindMap, memberDataList, dialog, i)
                })
                .setNegativeButton(R.string.negative_Button, DialogInterface.OnClickListener { dialog, i ->
                    onCreateTeamRoomCancelled(dialog, i)
                })
                .create()

        shareTeamMapDialog.setOnShowListener {

            inputET.setOnEditorActionListener(object : TextView.OnEditorActionListener {

                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        shareTeamMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick()
                        return true
                    }
                    return false
                }
            })

            // The title is prefilled, so Create starts enabled unless the first file name is
            // empty.
            if (inputET.text.isNullOrEmpty()) {
                shareTeamMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            }

            shareTeamMapDialog.setOnDismissListener {

                val dialogInputManager = this.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                dialogInputManager.hideSoftInputFromWindow(inputET.windowToken, 0)

            }

            inputET.requestFocus()
            inputET.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {

                    // Set again on every change: a key-down Enter presses Create. Each call
                    // replaces the previous key listener.
                    inputET.setOnKeyListener { v, keyCode, event ->

                        if ((event.action == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            shareTeamMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                            return@setOnKeyListener true
                        }
                        return@setOnKeyListener false
                    }

                    shareTeamMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = editable!!.isNotEmpty()

                }

                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })

        }

        shareTeamMapDialog.show()

    }

    /**
     * A missing ps counts as 3 and fails both the e-mail and the key condition. Example: a user
     * with ps 2 found by e-mail is rejected, and the failure counter rises.
     */
    private fun addUser(fragment: OnlineMenuFragment, memberDataList: MutableList<UserAddingData>, input: Ref.ObjectRef<EditText>, accessLevelSpinner: Spinner, memberListLL: LinearLayout, it: DocumentSnapshot, byEMail: Boolean) {
        // Users found by e-mail must not hide their e-mail (ps < 2), users found by key must show only their name (ps == 2)
        if (it.exists() && (((it.get("ps") as Long? ?: 3L) < 2 && byEMail) || (!byEMail && (it.get("ps") as Long? ?: 3L) == 2L))) {

            val currentContext = fragment.currentContext

            val tvUserSelected = TextView(currentContext)

            // Duplicates are found by uid, so a person added once by e-mail and once by key is
            // refused the second time.
            if (memberDataList.count { userAddingData -> userAddingData.uid == it.get("uid") } == 0) {

                // Row text depends on ps: 0 shows the name with the typed e-mail, 1 only the
                // e-mail, and 2 only the name.
                val nameKeyValue = when (it.get("ps") as Long) {
                    0L -> "${it.get("name") as String} (${input.element!!.text})"
                    1L -> input.element!!.text.toString()
                    2L -> it.get("name") as String
                    else -> "Error: 002"
                }

                tvUserSelected.text = nameKeyValue /* user name */

                // Appends the level letter: A admin, E editor, L limited editor, S spectator.
                tvUserSelected.text = (tvUserSelected.text as String) + " [" +

                        when (convertAccessLevelStringToLong(accessLevelSpinner.selectedItem as String)) {

                            0L -> "A"
                            1L -> "E"
                            2L -> "L"
                            3L -> "S"
                            else -> "-1"
                        } + "]"

                // The name is empty for ps 1, the typed text is kept as mail unless ps is 2, and a
                // missing publicRSAKey becomes an empty string.
                val newUserAddingData = UserAddingData(it.get("uid") as String,

                        /* name of user */
                        when (it.get("ps") as Long) {
                            0L -> it.get("name") as String
                            1L -> ""
                            2L -> it.get("name") as String
                            else -> "Error: 002"
                        },

                        if ((it.get("ps") as Long) != 2L) {
                            input.element!!.text.toString()
                        } else {
                            ""
                        },

                        convertAccessLevelStringToLong(accessLevelSpinner.selectedItem as String), it.get("publicRSAKey") as String? ?: "")

                memberDataList += newUserAddingData

                memberListLL.addView(tvUserSelected)
            } else {
                fragment.logoutSaveToast(fragment.currentContext.getString(R.string.text_already_added_user), Toast.LENGTH_LONG)
            }
        } else {
            // Each failed lookup raises the counter that onAddMemberConfirmed checks against 25.
            searchForUserCount = searchForUserCount + 1
            if (byEMail) {
                val currentContext = fragment.currentContext

                fragment.logoutSaveToast(currentContext.getString(R.string.text_user_does_not_exist), Toast.LENGTH_LONG)
            } else {
                fragment.logoutSaveToast(R.string.info_by_key_only_only_name, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Draws an unused 5-character code, builds the key path code@uid and hands map, type and
     * members to UploadTeamMapCallback once the key is loaded.
     */
    private fun uploadTeamMap(map: MindMap, type: Int, members: MutableList<UserAddingData>) {
        if (!ensureHasConnection()) {
            return
        }

        // The limit counts fields as map.size - 3. Example: 1504 entries give 1501 fields, and the
        // toast shows that count.
        if (map.map.size - 3 > 1500) {
            Toast.makeText(currentContext, currentContext.getString(R.string.text_to_many_fields_for_real_time_online) + (map.map.size - 3), Toast.LENGTH_LONG).show()
        } else {
            var securityCode = generateSecurityCode(5)

            while (existingOwnTeamMapKeys.contains(securityCode)) {
                securityCode = generateSecurityCode(5)
            }

            // Reserved before the asynchronous key work, so a second upload in the meantime gets a
            // different code.
            existingOwnTeamMapKeys += securityCode

            val keyPath = "$securityCode@${mAuth!!.currentUser?.uid}"

            loadAESKeyAndInit(activity, keyPath, type, UploadTeamMapCallback(map, type, this, keyPath, members))
        }
    }

    /**
     * Registers the one live listener on /Users/<uid> and rebuilds the whole list on every change.
     * Each pass migrates keys, then adds linked team maps, own team maps, private backups grouped
     * by file name and public maps, and ends with a bottom spacer. Dynamic links are handled
     * within the same pass.
     */
    private fun loadOwnOnlineMapsFiles() {

        if (isLoggingOut
            || loadingState > 0
        ) return

        // Collects the keys of linked and own team maps after an "own" entry, for
        // deleteKeysOfMissingTeamMaps. It lives as long as this listener does.
        val allMaps = mutableListOf<String>("own")
        // Set to false when keys are migrated. The listener captures it, so it stays false for
        // every later change of this registration.
        var keyDeletionOfMissingMaps = true
        loadingState++

        if (eventListener != null) {
            /// Remove the previously registered listener
            Firebase.database.getReference("/Users/" + mAuth!!.uid)
                .removeEventListener(eventListener!!)
        }
        // Countdown to firstJoinByLink. It starts at 1; the own-team section adds 1 and takes 1
        // away at its end, and the end of onDataChange takes 1 away again. A pending link is
        // joined only when the count reaches 0. Example: 1, 2, 1, 0.
        val deepLinkFallBackQue = Ref.IntRef()
        deepLinkFallBackQue.element = 1
        eventListener = database.getReference("/Users/" + mAuth!!.uid)
            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    // Cleared on a failed read, so the next call to loadOwnOnlineMapsFiles can
                    // run.
                    loadingState = 0
                    if (isLoggingOut) {
                        return
                    }
                    Toast.makeText(currentContext, error.message, Toast.LENGTH_LONG).show()
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    // While logging out, changes for an open map are ignored.
                    if (isLoggingOut
                        && currentMap.mapType != -1
                    ) {
                        return
                    }
                    // Changes that arrive while the fragment is not visible are ignored.
                    if (!mySoftIsVisible(this@OnlineMenuFragment)) {
                        return
                    }
                    // Animations are off during the rebuild and turned back on 200 ms after it.
                    binding.mapsListLL.layoutTransition = null
                    val connectionState = getConnectionState(currentContext)
                    // Pattern for the backup and public map times: day.month.year hours:minutes.
                    val dateformatter = SimpleDateFormat("dd.MM.yyyy HH:mm")
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    params.setMargins(0, 4, 12, 0)
                    binding.mapsListLL.removeAllViews()
                    binding.mapsListLL.removeAllViewsInLayout()
                    // Becomes false when keys were migrated. The pass then stops before drawing,
                    // and the removeValue calls change the watched node, so the listener fires
                    // again with the cleaned data.
                    var notUptoDate = true

                    /// Transfers encryption keys from the old system to Google drive
                    if (!notAvailableFeatureString.contains("TEAM")) {
                        if (snapshot.child("newEncryptionKeys").exists()) {
                            notUptoDate = false
                            keyDeletionOfMissingMaps = false
                            for (userKeyMap in snapshot.child("newEncryptionKeys").children) {
                                if (userKeyMap.exists()) {
                                    // Each value is two RSA-encrypted parts separated by a space,
                                    // key then IV. Both are decrypted and saved to Drive under the
                                    // map's key.
                                    val key =
                                        decryptOwnRSA(
                                            (userKeyMap.value as String).substringBefore(
                                                " "
                                            )
                                        )
                                    val iv =
                                        decryptOwnRSA(
                                            (userKeyMap.value as String).substringAfter(
                                                " "
                                            )
                                        )
                                    saveKeyInGDrive(userKeyMap.key!!, key, iv, currentContext)
                                }
                            }
                            // Removed after saving, so the transfer does not repeat for these
                            // entries.
                            snapshot.child("newEncryptionKeys").ref.removeValue()
                        }
                        if (snapshot.child("shareEncryptionKey").exists()) {
                            notUptoDate = false
                            keyDeletionOfMissingMaps = false
                            for (userKeyMap in snapshot.child("shareEncryptionKey").children) {
                                if (userKeyMap.exists()) {
                                    // These values are a plain key and IV separated by a space,
                                    // and they are saved unchanged.
                                    val value = (userKeyMap.value as String)
                                    val key = value.substringBefore(" ")
                                    val iv = value.substringAfter(" ")
                                    saveKeyInGDrive(userKeyMap.key!!, key, iv, currentContext)
                                }
                            }
                            snapshot.child("shareEncryptionKey").ref.removeValue()
                                .addOnFailureListener {
                                    logoutSaveToast(it.message, Toast.LENGTH_LONG)
                                }
                        }
                    }
                    if (!notUptoDate) return

                    /// shows the users sharedTeamMaps
                    if (!notAvailableFeatureString.contains("TEAM")) {
                        for (userKeyMap in snapshot.child("LinkedTeamMaps").children) {
                            if (userKeyMap.exists()) {
                                try {
                                    // Each linked key is kept for the cleanup of keys whose maps
                                    // are gone.
                                    allMaps.add(userKeyMap.key!!)
                                    val mapItem =
                                        layoutInflater.inflate(R.layout.map_item, null)
                                    val mapItemBinding = MapItemBinding.bind(mapItem)
                                    // A cached preview is used once and then removed, so the next
                                    // rebuild fetches it again.
                                    if (previewImageCache.containsKey(userKeyMap.key!!)) {
                                        mapItemBinding.mapPreviewImg.setImageBitmap(
                                            previewImageCache[userKeyMap.key!!]
                                        )
                                        previewImageCache.remove(userKeyMap.key!!)
                                    } else {
                                        // On cellular with preview updates turned off, a
                                        // cellular-off icon replaces the image and nothing is
                                        // downloaded.
                                        if (!updatePreviewImagesOverCellular
                                            && (connectionState == ConnectionState.Cellular)
                                        ) {
                                            mapItemBinding.mapPreviewImg.setImageDrawable(
                                                AppCompatResources.getDrawable(
                                                    currentContext,
                                                    R.drawable.ic_baseline_signal_cellular_off_24
                                                )
                                            )
                                        } else {
                                            // The preview is an encrypted Base64 image stored in
                                            // TeamMaps/<key>/Meta/preview. It is decrypted with
                                            // the map's type 10 key, and any exception is
                                            // recorded.
                                            firestoreInstance.document("TeamMaps/" + userKeyMap.key!! + "/Meta/preview")
                                                .get().addOnSuccessListener { doc ->
                                                    if (doc.exists()) {
                                                        try {
                                                            loadAESKeyAndInit(
                                                                activity,
                                                                userKeyMap.key!!,
                                                                10
                                                            ) { _, cipher ->
                                                                val encImg64 =
                                                                    doc.data!!["img"]!!
                                                                val data =
                                                                    Base64.decode(
                                                                        encImg64 as String,
                                                                        Base64.NO_WRAP
                                                                    )
                                                                val dataDec =
                                                                    data.decryptedBy(
                                                                        cipher
                                                                    )
                                                                val imgBitmap =
                                                                    BitmapFactory.decodeByteArray(
                                                                        dataDec,
                                                                        0,
                                                                        dataDec.size
                                                                    )
                                                                mapItemBinding.mapPreviewImg.setImageBitmap(
                                                                    imgBitmap
                                                                )

                                                            }
                                                        } catch (e: Exception) {
                                                            recordException(e)
                                                        }
                                                    }
                                                }
                                        }
                                    }
                                    mapItemBinding.mapPreviewImg.clipToOutline = true

                                    // Shown when an entry has a map child but no user child.
                                    var fileName = "Error 004"
                                    var mapName: String
                                    // Entries with a map child carry an RSA-encrypted name and an
                                    // optional user value used as the file name. Entries without
                                    // it store the file name as the value and use the key's part
                                    // before '@' as the map name; for example, key ab12c@x gives
                                    // ab12c.
                                    if (userKeyMap.child("map").exists()) {
                                        if (userKeyMap.child("user").exists()) {
                                            fileName = (userKeyMap.child("user").value as String)
                                        }
                                        mapName = userKeyMap.child("map").value as String
                                        // In the first session with an RSA key, the stored plain
                                        // name is re-encrypted in place and shown as it is. The
                                        // exception is the map just joined by link, whose name is
                                        // decrypted.
                                        if (isFirstSessionWithRSAKey) {
                                            if (excludingMapTokenFromIsNotEncrypted != userKeyMap.key!!) {
                                                userKeyMap.ref.child("map")
                                                    .setValue(encryptOwnRSA(mapName))
                                            } else {
                                                mapName = decryptOwnRSA(mapName)
                                            }
                                        } else {
                                            mapName = decryptOwnRSA(mapName)
                                        }
                                    } else {
                                        fileName = userKeyMap.value as String
                                        mapName = (userKeyMap.key!!).substringBefore("@")
                                    }

                                    mapItemBinding.mapNameText.text = mapName
                                    mapItemBinding.fileNameText.text = fileName
                                    mapItemBinding.fileNameText.visibility = View.VISIBLE
                                    mapItemBinding.lastChangeText.text =
                                        currentContext.getString(R.string.text_linked_team_map)

                                    /// on click load the map
                                    mapItem.setOnClickListener { view ->
                                        if (notAvailableFeatureString.contains("LINKED")) {
                                            showAlertDialog(
                                                currentContext,
                                                notAvailableFeatureReason,
                                                currentContext.getString(R.string.text_currently_not_available)
                                            )
                                            return@setOnClickListener
                                        }
                                        // 800 ms debounce, shared with the other row handlers
                                        // through lastMapOpenActionTime.
                                        if (System.currentTimeMillis() - lastMapOpenActionTime < 800L) return@setOnClickListener
                                        lastMapOpenActionTime = System.currentTimeMillis()

                                        // The name is decrypted again at tap time from the
                                        // snapshot this row captured.
                                        val shownName: String
                                        if (userKeyMap.child("map").exists()) {
                                            shownName = decryptOwnRSA(
                                                (userKeyMap.child("map").value as String)
                                            )
                                        } else {
                                            shownName = userKeyMap.value as String
                                        }
                                        // Type 10 opens a linked team map.
                                        getFullOnlineMap(
                                            10,
                                            userKeyMap.key!!,
                                            shownName
                                        )
                                    }
                                    mapItemBinding.deleteBut.visibility = View.VISIBLE
                                    mapItemBinding.deleteBut.contentDescription = currentContext.getString(R.string.word_leave)
                                    mapItemBinding.deleteBut.setImageDrawable(
                                        ActivityCompat.getDrawable(
                                            currentContext,
                                            R.drawable.ic_iconmonstr_door_6
                                        )
                                    )
                                    ///Unlink map from user button
                                    mapItemBinding.deleteBut.setOnClickListener {

                                        // With LINKED disabled, the leave button only shows the
                                        // server's reason.
                                        if (notAvailableFeatureString.contains("LINKED")) {
                                            showAlertDialog(
                                                currentContext,
                                                notAvailableFeatureReason,
                                                currentContext.getString(R.string.text_currently_not_available)
                                            )
                                            return@setOnClickListener
                                        }
                                        if (System.currentTimeMillis() - lastMapOpenActionTime < 800L) return@setOnClickListener
                                        lastMapOpenActionTime = System.currentTimeMillis()

                                        val alertDBuilder =
                                            androidx.appcompat.app.AlertDialog.Builder(currentContext)
                                        alertDBuilder.setTitle(
                                            currentContext.getString(
                                                R.string.value_leave_team_map, mapName
                                            )
                                        )
                                        alertDBuilder.setMessage(
                                            currentContext.getString(R.string.text_leave_team_map_question)
                                        )
                                        // Leaving deletes this user's document under
                                        // TeamMaps/<key>/Users. On success the row is removed at
                                        // once; a failure shows the error.
                                        alertDBuilder.setPositiveButton(
                                            currentContext.getString(R.string.word_leave)
                                        ) { _, _ ->
                                            firestoreInstance.document(
                                                "TeamMaps/" + userKeyMap.key.toString() + "/Users/" + mAuth!!.uid
                                            )
                                                .delete()
                                                .addOnFailureListener {
                                                    logoutSaveToast(
                                                        it.message,
                                                        Toast.LENGTH_LONG
                                                    )
                                                }
                                                .addOnSuccessListener {
                                                    binding.mapsListLL.removeView(mapItem)
                                                }
                                        }
                                        alertDBuilder.setNegativeButton(
                                            currentContext.getString(R.string.word_cancel)
                                        ) { _, _ ->
                                        }
                                        alertDBuilder.show()

                                    }

                                    // With a link pending, linked rows are not added. The map
                                    // whose key ends the link opens and the link is cleared, and
                                    // the other linked maps are not shown in this pass.
                                    if (deepLink == null) {
                                        binding.mapsListLL.addView(mapItem, params)
                                    } else {
                                        if (deepLink!!.toString().endsWith(userKeyMap.key!!)) {
                                            mapItem.callOnClick()
                                            deepLink = null
                                        }
                                    }
                                } catch (e: Exception) {
                                    logoutSaveToast(e.message, Toast.LENGTH_SHORT)
                                }
                            }
                        }
                    }
                    /// shows the users ownTeamMaps
                    if (!notAvailableFeatureString.contains("TEAM")) {
                        // Runs only while loadingState is below 10. The 10 added here is removed
                        // at the end of the section, and the link countdown gains one step.
                        if (loadingState < 10) {
                            loadingState += 10
                            deepLinkFallBackQue.element++
                            existingOwnTeamMapKeys.clear()
                            for (userKeyMap in snapshot.child("TeamMaps").children) {

                                if (userKeyMap.exists()) {
                                    allMaps.add(userKeyMap.key!!)
                                    // The first 5 characters of the key are the code that
                                    // uploadTeamMap drew.
                                    existingOwnTeamMapKeys.add(
                                        userKeyMap.key!!.substring(0, 5)
                                    )
                                    val mapItem =
                                        layoutInflater.inflate(R.layout.map_item, null)
                                    val mapItemBinding = MapItemBinding.bind(mapItem)

                                    var mapName = (userKeyMap.child("name").value as String)
                                    var mapFile = (userKeyMap.child("file").value as String)
                                    // A String creationTime means name and file are already
                                    // encrypted. Otherwise the plain values are shown, and the
                                    // entry is rewritten encrypted with creationTime stored as
                                    // text.
                                    if (userKeyMap.child("creationTime").value is String) {
                                        mapName = decryptOwnRSA(mapName)
                                        mapFile = decryptOwnRSA(mapFile)
                                    } else {
                                        userKeyMap.ref.setValue(
                                            mapOf(
                                                "name" to encryptOwnRSA(mapName),
                                                "file" to encryptOwnRSA(mapFile),
                                                "creationTime" to userKeyMap.child("creationTime").value.toString()
                                            )
                                        )//backward compatibility when creation time was long.
                                    }

                                    if (previewImageCache.containsKey(userKeyMap.key!!)) {
                                        mapItemBinding.mapPreviewImg.setImageBitmap(
                                            previewImageCache[userKeyMap.key!!]
                                        )
                                        previewImageCache.remove(userKeyMap.key!!)
                                    } else {
                                        if (!updatePreviewImagesOverCellular
                                            && (connectionState == ConnectionState.Cellular)
                                        ) {
                                            mapItemBinding.mapPreviewImg.setImageDrawable(
                                                AppCompatResources.getDrawable(
                                                    currentContext,
                                                    R.drawable.ic_baseline_signal_cellular_off_24
                                                )
                                            )
                                        } else {
                                            // Same preview source as linked maps, decrypted with
                                            // the type 11 key. Without a preview document, the
                                            // image comes from the local map file.
                                            firestoreInstance.document("TeamMaps/" + userKeyMap.key!! + "/Meta/preview")
                                                .get().addOnSuccessListener { doc ->
                                                    if (doc.exists()) {
                                                        try {
                                                            loadAESKeyAndInit(
                                                                activity,
                                                                userKeyMap.key!!,
                                                                11
                                                            ) { _, cipher ->
                                                                val encImg64 = doc.data!!["img"]!!
                                                                val data =
                                                                    Base64.decode(
                                                                        encImg64 as String,
                                                                        Base64.NO_WRAP
                                                                    )
                                                                val dataDec =
                                                                    data.decryptedBy(cipher)
                                                                val imgBitmap =
                                                                    BitmapFactory.decodeByteArray(
                                                                        dataDec,
                                                                        0,
                                                                        dataDec.size
                                                                    )
                                                                mapItemBinding.mapPreviewImg.setImageBitmap(
                                                                    imgBitmap
                                                                )
                                                            }
                                                        } catch (e: Exception) {
                                                            recordException(e)
                                                        }
                                                    } else {
                                                        takeLocalPreviewImage(
                                                            mapFile,
                                                            mapItemBinding
                                                        )
                                                    }
                                                }
                                        }
                                    }
                                    mapItemBinding.mapPreviewImg.clipToOutline = true

                                    mapItemBinding.mapNameText.text = mapName
                                    mapItemBinding.fileNameText.text = mapFile + ".enmap"
                                    mapItemBinding.fileNameText.visibility = View.VISIBLE
                                    mapItemBinding.lastChangeText.text =
                                        currentContext.getString(R.string.text_own_team_map)

                                    mapItem.setOnClickListener { view ->
                                        /// prevent to open map 10 times even if spamclicking.
                                        if (System.currentTimeMillis() - lastMapOpenActionTime < 3000L) return@setOnClickListener
                                        // 3000 ms debounce for own team maps; a second tap within
                                        // that time is dropped.
                                        lastMapOpenActionTime = System.currentTimeMillis()
                                        // Type 11 opens an own team map under the name chosen by
                                        // the visibility setting.
                                        getFullOnlineMap(
                                            11,
                                            userKeyMap.key!!,
                                            getNameBasedOnVisibilitySetting(true)
                                        )

                                    }

                                    // Looks for an existing single row with the same file name
                                    // that is labelled as an own team map, and removes it before
                                    // the new row goes in. Only rows that contain a
                                    // SmallSideInfoText view are compared.
                                    var similarBtnToRemove: View? = null
                                    if (binding.mapsListLL.childCount > 0) {
                                        for (layoutIndex in 0 until binding.mapsListLL.childCount) {
                                            val viewInLayout =
                                                binding.mapsListLL.getChildAt(layoutIndex)
                                            if (viewInLayout.findViewById<View>(R.id.map_groupFrame) == null) {
                                                if (viewInLayout.findViewById<View>(R.id.SmallSideInfoText)
                                                    != null
                                                ) {
                                                    val binding =
                                                        MapItemBinding.bind(viewInLayout)
                                                    if (mapItemBinding.fileNameText.text.toString() == binding.fileNameText.text.toString()) {
                                                        if (binding.lastChangeText.text == currentContext.getString(
                                                                R.string.text_own_team_map
                                                            )
                                                        ) {
                                                            similarBtnToRemove = viewInLayout
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (deepLink == null) {

                                        similarBtnToRemove?.let { binding.mapsListLL.removeView(it) }// remove earlier versions of the map that is added now.
                                        binding.mapsListLL.removeView(mapItem)
                                        mapItem.layoutParams = params
                                        // Own team maps are inserted at index 0, above the linked
                                        // maps added earlier.
                                        binding.mapsListLL.addView(mapItem, 0)
                                    } else {
                                        if (deepLink!!.toString().endsWith(userKeyMap.key!!)) {
                                            mapItem.callOnClick()
                                            deepLink = null
                                        }
                                    }
                                }
                            }
                            // Key cleanup runs only if this listener has not migrated any keys.
                            if (keyDeletionOfMissingMaps) {
                                deleteKeysOfMissingTeamMaps(allMaps, currentContext)
                            }
                            loadingState -= 10
                            // First countdown step of the link handling.
                            loadOwnOnlineMapsFilesCheckDeepLinkToEnterNew(
                                deepLinkFallBackQue,
                                this@OnlineMenuFragment
                            )
                        }
                    }
                    /// shows the users private online backups
                    if ((allOfflineMaps.size != 0
                                && allOfflineMaps[0] == "startedByLink-hsdgczshg")
                        || notAvailableFeatureString.contains("FULL_PRIVATE")
                    ) {

                    } else {
                        // Private backups are skipped when the menu was opened by link or
                        // FULL_PRIVATE is disabled. Otherwise the backup keys and sizes are
                        // rebuilt from this snapshot.
                        existingOwnPrivateMapBackupKeys.clear()
                        fileSizeOfBackupsMap.clear()
                        val firebaseStorage = Firebase.storage
                        // Groups row bindings by file name, so file names with several backups
                        // become one expandable group.
                        val equalMapNames = HashMap<String, MutableList<MapItemBinding>>()
                        for (userKeyMap in snapshot.child("PrivateMaps").children) {
                            if (userKeyMap.exists()) {
                                // A key child marks an encrypted backup: its name, file and time
                                // are RSA-encrypted, and the file is stored under the key. Without
                                // it, the values are plain and the file is stored under the file
                                // name.
                                val backupKey: String? = (userKeyMap.child("key").value as String?)
                                val mapItem =
                                    layoutInflater.inflate(R.layout.map_item, null)
                                val mapItemBinding = MapItemBinding.bind(mapItem)
                                var mapName: String
                                var fileName: String
                                if (backupKey != null) {
                                    existingOwnPrivateMapBackupKeys.add(backupKey)
                                    mapItemBinding.lastChangeText.text =
                                        currentContext.getString(
                                            R.string.value_private_map_from,
                                            dateformatter.format(
                                                decryptOwnRSA(
                                                    userKeyMap.child("time").value as String
                                                ).toLong()
                                            )
                                        )
                                    // The key followed by the time digits. The download option and
                                    // the preview code split this text at 6 characters.
                                    mapItemBinding.lastChangeAsInt.text =
                                        (backupKey + decryptOwnRSA(userKeyMap.child("time").value as String))
                                    mapName = decryptOwnRSA(userKeyMap.child("name").value as String)
                                    // The size arrives later with the metadata, so a download
                                    // prompt opened earlier counts this backup as 0 bytes.
                                    firebaseStorage.getReference("Users/" + mAuth!!.uid!! + "/private/" + backupKey)
                                        .metadata.addOnSuccessListener { metadata ->
                                            fileSizeOfBackupsMap[backupKey
                                                ?: userKeyMap.child("file").value as String] =
                                                metadata.sizeBytes
                                        }
                                    fileName = decryptOwnRSA(userKeyMap.child("file").value as String)
                                } else {
                                    mapItemBinding.lastChangeText.text =// map file identifyer
                                        currentContext.getString(
                                            R.string.value_private_map_from,
                                            dateformatter.format(userKeyMap.child("time").value as Long)
                                        )
                                    // Prefixed with six '#', which the download option and the
                                    // preview code test for.
                                    mapItemBinding.lastChangeAsInt.text =
                                        "######" + (userKeyMap.child("time").value as Long).toString()
                                    mapName = userKeyMap.child("name").value as String
                                    fileName = userKeyMap.child("file").value as String
                                    val storageMetaTask =
                                        firebaseStorage.getReference("Users/" + mAuth!!.uid!! + "/private/" + userKeyMap.child(
                                            "file"
                                        ).value as String)
                                            .metadata
                                    storageMetaTask
                                        .addOnSuccessListener { metadata ->
                                            fileSizeOfBackupsMap[backupKey
                                                ?: userKeyMap.child("file").value as String] =
                                                metadata.sizeBytes
                                        }
                                }

                                mapItemBinding.mapNameText.text = mapName
                                mapItemBinding.fileNameText.text = "$fileName.enmap"
                                mapItemBinding.fileNameText.visibility = View.VISIBLE
                                mapItemBinding.deleteBut.visibility = View.VISIBLE

                                if (!notAvailableFeatureString.contains("PRIVATE")) {

                                    mapItemBinding.deleteBut.setOnClickListener {
                                        // After the check, the stamp is set 400 ms in the past, so
                                        // the next 800 ms check passes after 400 ms.
                                        if (System.currentTimeMillis() - lastMapOpenActionTime < 800L) return@setOnClickListener
                                        lastMapOpenActionTime = System.currentTimeMillis() - 400
                                        val alertDBuilder =
                                            androidx.appcompat.app.AlertDialog.Builder(
                                                currentContext
                                            )
                                        alertDBuilder.setTitle(
                                            resources.getString(R.string.text_delete_online_private_map_question)
                                        )
                                        alertDBuilder.setMessage(mapName)
                                        // Deleting removes the database entry and, for a backup
                                        // with a key, the key as well.
                                        alertDBuilder.setPositiveButton(
                                            R.string.word_delete
                                        ) { _, _ ->
                                            userKeyMap.ref.removeValue()
                                            if (backupKey != null) {
                                                deleteKey(
                                                    currentContext,
                                                    true,
                                                    backupKey
                                                )
                                            }
                                        }
                                        alertDBuilder.setNeutralButton(R.string.word_cancel) { _, _
                                        ->

                                        }
                                        alertDBuilder.show()
                                    }
                                    mapItem.setOnClickListener { view ->
                                        if (System.currentTimeMillis() - lastMapOpenActionTime < 3000L) return@setOnClickListener
                                        // 3000 ms debounce before a download starts; the stamp is
                                        // the current time, with no offset.
                                        lastMapOpenActionTime = System.currentTimeMillis()
                                        val progressDialog = showLoadingDialog(
                                            currentContext,
                                            currentContext.getString(R.string.text_is_downloading_map)
                                        )

                                        val path =
                                            currentContext.applicationContext.filesDir
                                        if (!path.exists())
                                            path.mkdirs()
                                        // The temporary file is used only by the path without a
                                        // key. handleMap deletes it under the same temp_ name.
                                        val localFile = File(path, "temp_$fileName")

                                        if (backupKey != null) {
                                            firebaseStorage.getReference("Users/" + mAuth!!.uid!! + "/private/" + backupKey)
                                                .getBytes(5L * 1024L * 1024L)
                                                .addOnSuccessListener { data ->
                                                    val text = data.toString(
                                                        Charset.forName("utf-8")
                                                    )
                                                    // Plain JSON is recognised by its first key. Any
                                                    // other text is decrypted with the account's "aes"
                                                    // key of type 0.
                                                    if (text.startsWith("{\"accessId\":")
                                                        || text.startsWith("{\"additional\":")
                                                    ) {
                                                        val map = loadMindMapFromJson(text)
                                                        handleMap(
                                                            this@OnlineMenuFragment,
                                                            fileName,
                                                            progressDialog,
                                                            map
                                                        )
                                                    } else {
                                                        loadAESKeyAndInit(
                                                            activity,
                                                            "aes",
                                                            0,
                                                            textMapDecryptCallback(
                                                                text,
                                                                this@OnlineMenuFragment,
                                                                fileName,
                                                                progressDialog
                                                            )
                                                        )
                                                    }
                                                }
                                                .addOnFailureListener {
                                                    progressDialog.dismiss()
                                                    logoutSaveToast(
                                                        it.message,
                                                        Toast.LENGTH_LONG
                                                    )
                                                }
                                        } else {
                                            // Backups without a key are a serialized MindMap. They
                                            // are downloaded to the temporary file and read back
                                            // with ObjectInputStream.
                                            firebaseStorage.getReference("Users/" + mAuth!!.uid!! + "/private/" + (fileName))
                                                .getFile(localFile)
                                                .addOnSuccessListener {
                                                    val fileInputStream =
                                                        currentContext.applicationContext.openFileInput(
                                                            "temp_$fileName"
                                                        )
                                                    val objectInputStream =
                                                        ObjectInputStream(fileInputStream)
                                                    val map: MindMap =
                                                        objectInputStream.readObject() as MindMap
                                                    handleMap(
                                                        this@OnlineMenuFragment,
                                                        fileName,
                                                        progressDialog,
                                                        map
                                                    )
                                                }
                                                .addOnFailureListener {
                                                    progressDialog.dismiss()
                                                    logoutSaveToast(
                                                        it.message,
                                                        Toast.LENGTH_LONG
                                                    )
                                                }
                                        }
                                    }
                                } else {

                                    // With PRIVATE disabled, both the row and its delete button
                                    // only show the server's reason.
                                    mapItemBinding.deleteBut.setOnClickListener {
                                        showAlertDialog(
                                            currentContext,
                                            notAvailableFeatureReason,
                                            currentContext.getString(R.string.text_currently_not_available)
                                        )
                                    }
                                    mapItem.setOnClickListener {
                                        showAlertDialog(
                                            currentContext,
                                            notAvailableFeatureReason,
                                            currentContext.getString(R.string.text_currently_not_available)
                                        )
                                    }
                                }
                                if (!equalMapNames.containsKey(fileName)) {
                                    equalMapNames[fileName] = mutableListOf()
                                }
                                equalMapNames[fileName]!!.add(mapItemBinding)
                            }
                        }

                        for (mapEntry in equalMapNames.entries) {
                            // Several backups with the same file name become a group; a single
                            // backup is added as a plain row.
                            if (mapEntry.value.size > 1) {
                                val mapItemGroup =
                                    layoutInflater.inflate(R.layout.map_group, null)
                                val groupBinding = MapGroupBinding.bind(mapItemGroup)
                                // Versions are added in MapLastChangeComparator order, and the
                                // first one also sets the group's preview image.
                                mapEntry.value.sortedWith(MapLastChangeComparator())
                                    .forEachIndexed { index, mapItemBinding ->
                                        mapItemBinding.mapButton.backgroundTintList =
                                            AppCompatResources.getColorStateList(
                                                currentContext,
                                                R.color.colorSurface
                                            )
                                        mapItemBinding.deleteBut.backgroundTintList =
                                            AppCompatResources.getColorStateList(
                                                currentContext,
                                                R.color.colorSurface
                                            )
                                        groupBinding.mapVersionsLL.addView(mapItemBinding.root)
                                        // The first 6 characters of lastChangeAsInt are the backup
                                        // key, or six '#' for backups without a key, which get no
                                        // preview.
                                        val fileIdendifierFromText =
                                            mapItemBinding.lastChangeAsInt.text.subSequence(
                                                0,
                                                6
                                            ).toString()
                                        if (fileIdendifierFromText != "######") {
                                            if (previewImageCache.containsKey(
                                                    fileIdendifierFromText
                                                )
                                            ) {
                                                mapItemBinding.mapPreviewImg.setImageBitmap(
                                                    previewImageCache[fileIdendifierFromText]
                                                )
                                                if (index == 0) {
                                                    groupBinding.mapPreviewImg.setImageBitmap(
                                                        previewImageCache[fileIdendifierFromText]
                                                    )
                                                }
                                                previewImageCache.remove(fileIdendifierFromText)
                                            } else {
                                                if (!updatePreviewImagesOverCellular
                                                    && (connectionState == ConnectionState.Cellular)
                                                ) {
                                                    mapItemBinding.mapPreviewImg.setImageDrawable(
                                                        AppCompatResources.getDrawable(
                                                            currentContext,
                                                            R.drawable.ic_baseline_signal_cellular_off_24
                                                        )
                                                    )
                                                } else {
                                                    // The preview file is stored under <key>_preview and
                                                    // decrypted with the "aes" key; an empty download is
                                                    // ignored.
                                                    firebaseStorage.getReference("Users/" + mAuth!!.uid!! + "/private/" + fileIdendifierFromText + "_preview")
                                                        .getBytes(5L * 1024L * 1024L)
                                                        .addOnSuccessListener { data ->
                                                            if (data.size == 0) return@addOnSuccessListener
                                                            loadAESKeyAndInit(
                                                                activity,
                                                                "aes",
                                                                0
                                                            ) { _, cipher ->
                                                                val dataDec =
                                                                    data.decryptedBy(cipher)
                                                                val imgBitmap =
                                                                    BitmapFactory.decodeByteArray(
                                                                        dataDec,
                                                                        0,
                                                                        dataDec.size
                                                                    )
                                                                mapItemBinding.mapPreviewImg.setImageBitmap(
                                                                    imgBitmap
                                                                )
                                                                if (index == 0) {
                                                                    groupBinding.mapPreviewImg.setImageBitmap(
                                                                        imgBitmap
                                                                    )
                                                                }
                                                            }

                                                        }
                                                        .addOnFailureListener { }

                                                }
                                            }
                                            mapItemBinding.mapPreviewImg.clipToOutline = true
                                        }
                                    }
                                // The header texts come from the first binding in insertion order;
                                // sortedWith produced a separate list.
                                groupBinding.fileNameText.text =
                                    mapEntry.value.first().fileNameText.text
                                groupBinding.mapNameText.text =
                                    mapEntry.value.first().mapNameText.text
                                groupBinding.mapPreviewImg.clipToOutline = true
                                // Tapping the header shows or hides the version list and turns the
                                // arrow by 180 degrees.
                                groupBinding.mapButton.setOnClickListener {
                                    if (groupBinding.mapVersionsLL.visibility == View.VISIBLE) {
                                        groupBinding.mapVersionsLL.visibility = View.GONE
                                        groupBinding.expandAbleIcon.rotation = 0f
                                    } else {
                                        groupBinding.mapVersionsLL.visibility = View.VISIBLE
                                        groupBinding.expandAbleIcon.rotation = 180f
                                    }
                                }

                                val params = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                // Groups get 4 dp margins on every side, unlike the raw-pixel
                                // params of single rows.
                                params.setMargins(
                                    convertDpToPixel(4f, currentContext).toInt(),
                                    convertDpToPixel(4f, currentContext).toInt(),
                                    convertDpToPixel(4f, currentContext).toInt(),
                                    convertDpToPixel(4f, currentContext).toInt()
                                )
                                binding.mapsListLL.addView(mapItemGroup, params)
                            } else {

                                val params = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )

                                binding.mapsListLL.addView(
                                    mapEntry.value.first().root,
                                    params
                                )

                                // Same preview handling as inside groups, for a file name with
                                // only one backup.
                                val fileIdendifierFromText =
                                    mapEntry.value.first().lastChangeAsInt.text.subSequence(0, 6)
                                        .toString()
                                if (fileIdendifierFromText != "######") {
                                    if (previewImageCache.containsKey(fileIdendifierFromText)) {
                                        mapEntry.value.first().mapPreviewImg.setImageBitmap(
                                            previewImageCache[fileIdendifierFromText]
                                        )
                                        previewImageCache.remove(fileIdendifierFromText)
                                    } else {
                                        if (!updatePreviewImagesOverCellular
                                            && (connectionState == ConnectionState.Cellular)
                                        ) {
                                            mapEntry.value.first().mapPreviewImg.setImageDrawable(
                                                AppCompatResources.getDrawable(
                                                    currentContext,
                                                    R.drawable.ic_baseline_signal_cellular_off_24
                                                )
                                            )
                                        } else {
                                            firebaseStorage.getReference("Users/" + mAuth!!.uid!! + "/private/" + fileIdendifierFromText + "_preview")
                                                .getBytes(5L * 1024L * 1024L)
                                                .addOnSuccessListener { data ->
                                                    if (data.size == 0) return@addOnSuccessListener
                                                    loadAESKeyAndInit(
                                                        activity,
                                                        "aes",
                                                        0
                                                    ) { _, cipher ->
                                                        val dataDec =
                                                            data.decryptedBy(cipher)
                                                        val imgBitmap =
                                                            BitmapFactory.decodeByteArray(
                                                                dataDec,
                                                                0,
                                                                dataDec.size
                                                            )
                                                        mapEntry.value.first().mapPreviewImg.setImageBitmap(
                                                            imgBitmap
                                                        )
                                                    }

                                                }
                                                .addOnFailureListener { e -> recordException(e) }
                                        }
                                    }
                                    mapEntry.value.first().mapPreviewImg.clipToOutline = true
                                }
                            }

                        }
                    }

                    /// shows the users public maps
                    if (!notAvailableFeatureString.contains("PUBLIC")) {
                        // Public maps: each key is the encoded name, and the name and time come
                        // from the child values.
                        for (userKeyMap in snapshot.child("PublicMaps").children) {
                            if (userKeyMap.exists()) {
                                val mapItem =
                                    layoutInflater.inflate(R.layout.map_item, null)
                                val mapItemBinding = MapItemBinding.bind(mapItem)
                                val fileName = userKeyMap.child("file").value as String
                                val mapName = userKeyMap.key as String
                                mapItemBinding.mapNameText.text =
                                    userKeyMap.child("name").value as String
                                mapItemBinding.fileNameText.visibility =
                                    View.GONE
                                mapItemBinding.lastChangeText.text =
                                    currentContext.getString(
                                        R.string.value_public_map_from,
                                        dateformatter.format(userKeyMap.child("time").value as Long)
                                    )

                                mapItemBinding.deleteBut.visibility = View.VISIBLE
                                mapItemBinding.deleteBut.contentDescription = currentContext.getString(R.string.word_unshare)
                                mapItemBinding.deleteBut.setImageDrawable(
                                    ActivityCompat.getDrawable(
                                        currentContext,
                                        R.drawable.ic_unshare1
                                    )
                                )
                                val storageRef = Firebase.storage

                                mapItemBinding.deleteBut.setOnClickListener {
                                    if (System.currentTimeMillis() - lastMapOpenActionTime < 3000L) return@setOnClickListener
                                    // The stamp is set 400 ms in the past. Under the 3000 ms
                                    // checks the next action is possible after 2600 ms, and under
                                    // the 800 ms checks after 400 ms.
                                    lastMapOpenActionTime = System.currentTimeMillis() - 400
                                    if (!ensureHasConnection()) return@setOnClickListener
                                    val alertDBuilder =
                                        androidx.appcompat.app.AlertDialog.Builder(
                                            currentContext
                                        )
                                    alertDBuilder.setTitle(
                                        resources.getString(R.string.text_delete_online_public_map_question)
                                    )
                                    alertDBuilder.setMessage(fileName)
                                    // Unsharing removes only the user's database entry for the
                                    // map.
                                    alertDBuilder.setPositiveButton(
                                        R.string.word_unshare
                                    ) { _, _ ->
                                        userKeyMap.ref.removeValue()
                                    }
                                    alertDBuilder.setNeutralButton(R.string.word_cancel) { _, _
                                        ->

                                    }
                                    alertDBuilder.show()
                                }
                                mapItem.setOnClickListener { view ->
                                    if (System.currentTimeMillis() - lastMapOpenActionTime < 800L) return@setOnClickListener
                                    // Opens the published copy at publicMaps/<key>@<uid> through
                                    // loadPublicMap.
                                    lastMapOpenActionTime = System.currentTimeMillis()
                                    if (!ensureHasConnection()) return@setOnClickListener
                                    firestoreInstance.collection("publicMaps")
                                        .document(
                                            userKeyMap.key.toString() + "@" + mAuth!!.uid!!
                                        ).get().addOnSuccessListener { doc ->
                                            loadPublicMap(activity, doc)
                                        }
                                }
                                binding.mapsListLL.addView(mapItem, params)
                            }
                        }
                    }
                    // A 60 dp spacer after the last row, which the download option skips as the
                    // last child. Example: density 2.0 gives 120 px.
                    val space = Space(currentContext)
                    space.minimumHeight = (60 * resources.displayMetrics.density + 0.5f).toInt()
                    binding.mapsListLL.addView(space)
                    binding.mapsListLL.postDelayed({
                        // animate changes of the list layout again
                        val dT = LayoutTransition()
                        dT.enableTransitionType(LayoutTransition.CHANGING)
                        binding.mapsListLL.layoutTransition = dT
                    }, 200)

                    // Matches the +1 of the call that registered this listener, followed by the
                    // last countdown step for the link.
                    loadingState -= 1
                    loadOwnOnlineMapsFilesCheckDeepLinkToEnterNew(
                        deepLinkFallBackQue,
                        this@OnlineMenuFragment
                    )
                }

                // Takes the preview from the local map file when a team map has no preview
                // document. Only a non-empty ByteArray at the preview index is used.
                private fun takeLocalPreviewImage(
                    mapFile: String,
                    mapItemBinding: MapItemBinding
                ) {
                    val map = loadMap(
                        mapFile, activity, false, false
                    )
                    if (map.additional.lastIndex >= MAIndex.PreviewImage.index) {
                        if (map.additional[MAIndex.PreviewImage.index] is ByteArray) {
                            if ((map.additional[MAIndex.PreviewImage.index] as ByteArray).size > 0) {
                                (map.additional[MAIndex.PreviewImage.index] as ByteArray).let { byteArray ->
                                    val bmp =
                                        BitmapFactory.decodeByteArray(
                                            byteArray,
                                            0,
                                            byteArray.size
                                        )
                                    mapItemBinding.mapPreviewImg.setImageBitmap(bmp)
                                }
                            }
                        }
                    }
                }

                // Saves a downloaded backup locally and opens it in MainActivity. If a local map
                // has the same file name and is itself a team map, the download is saved under a
                // new numbered name. Otherwise the user chooses between replacing it, keeping both
                // and cancelling.
                private fun handleMap(
                    fragm: OnlineMenuFragment,
                    fileName: String,
                    progressDialog: LoadingDialogInterface,
                    map: MindMap
                ) {
                    // Type 11 is stored offline as type 0.
                    if (map.mapType == 11) {
                        map.mapType = 0
                    }
                    currentContext.deleteFile("temp_$fileName")
                    for (index in 1 until allOfflineMaps.size step 2) {
                        if (allOfflineMaps[index] == map.fileName) {
                            if (loadMap(
                                    fileName,
                                    this@OnlineMenuFragment.activity,
                                    false
                                ).mapType == 11
                            ) {
                                logoutSaveToast(
                                    currentContext.getString(R.string.text_since_open_as_team_map_force_as_new),
                                    Toast.LENGTH_LONG
                                )
                                // then save the map as new with increased name
                                var fileNameEnding = 0
                                // Takes the first free name; for example, with plan and plan1
                                // taken, plan2 is used. The search runs over names and file names
                                // alike.
                                while (allOfflineMaps.contains(
                                        fileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString())
                                    )
                                ) {
                                    fileNameEnding++
                                }
                                map.fileName =
                                    fileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString())
                                currentMap = map
                                saveMap(currentMap, fragm.currentContext, false, true)
                                val context =
                                    fragm.currentContext
                                val intent =
                                    Intent(
                                        context,
                                        MainActivity::class.java
                                    )
                                // The full map list goes to MainActivity only when the menu was
                                // not opened by link.
                                if (!fragm.allOfflineMaps.contains("startedByLink-hsdgczshg")) {
                                    intent.putExtra(
                                        "allMaps",
                                        fragm.allOfflineMaps as Serializable
                                    )
                                }
                                progressDialog.dismiss()
                                // Set before each launch in this method. When MainActivity
                                // returns, mapCloseResultLauncher reloads the list.
                                MainActivity.firstOnlineBackupOpen = true
                                fragm.mapCloseResultLauncher.launch(intent)
                                return
                            } else {
                                val alertDBuilder =
                                    androidx.appcompat.app.AlertDialog.Builder(currentContext)
                                alertDBuilder.setTitle(R.string.text_map_already_exist)
                                alertDBuilder.setMessage(
                                    currentContext.getString(R.string.text_replace_or_as_new)
                                )
                                alertDBuilder.setPositiveButton(
                                    currentContext.getString(R.string.word_replace)
                                ) { _, _ ->
                                    currentMap = map
                                    saveMap(currentMap, fragm.currentContext, false, true)
                                    val context =
                                        fragm.currentContext
                                    val intent =
                                        Intent(
                                            context,
                                            MainActivity::class.java
                                        )
                                    if (!fragm.allOfflineMaps.contains("startedByLink-hsdgczshg"))
                                        intent.putExtra(
                                            "allMaps",
                                            fragm.allOfflineMaps as Serializable
                                        )
                                    MainActivity.firstOnlineBackupOpen = true
                                    fragm.mapCloseResultLauncher.launch(intent)
                                }
                                alertDBuilder.setNegativeButton(
                                    currentContext.getString(R.string.text_do_not_replace)
                                ) { _, _ ->
                                    // then save the map as new with increased name
                                    var fileNameEnding = 0
                                    while (fragm.allOfflineMaps.contains(
                                            fileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString())
                                        )
                                    ) {
                                        fileNameEnding++
                                    }
                                    map.fileName =
                                        fileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString())
                                    currentMap = map
                                    saveMap(currentMap, fragm.currentContext, false, true)
                                    val context =
                                        fragm.currentContext
                                    val intent =
                                        Intent(
                                            context,
                                            MainActivity::class.java
                                        )
                                    if (!fragm.allOfflineMaps.contains("startedByLink-hsdgczshg"))
                                        intent.putExtra(
                                            "allMaps",
                                            fragm.allOfflineMaps as Serializable
                                        )
                                    MainActivity.firstOnlineBackupOpen = true
                                    fragm.mapCloseResultLauncher.launch(intent)

                                }
                                // Back and outside taps cannot close this choice; only its three
                                // buttons can.
                                alertDBuilder.setCancelable(false)
                                alertDBuilder.setNeutralButton(R.string.word_cancel) { _, _
                                    ->

                                }
                                val alertD = alertDBuilder.show()
                                alertD.setCanceledOnTouchOutside(false)
                                // The loading dialog closes as soon as the choice appears.
                                progressDialog.dismiss()
                                return
                            }
                        }
                    }
                    // Without a name clash, the map is saved, added to allOfflineMaps as a name
                    // and file pair, and opened.
                    currentMap = map
                    saveMap(currentMap, fragm.currentContext, false, true)
                    allOfflineMaps.add(map.name)
                    allOfflineMaps.add(map.fileName)
                    val context =
                        fragm.currentContext
                    val intent =
                        Intent(context, MainActivity::class.java)
                    if (!fragm.allOfflineMaps.contains("startedByLink-hsdgczshg"))
                        intent.putExtra("allMaps", fragm.allOfflineMaps as Serializable)
                    progressDialog.dismiss()
                    MainActivity.firstOnlineBackupOpen = true
                    fragm.mapCloseResultLauncher.launch(intent)
                }

                // Returns the callback for loadAESKeyAndInit, which decrypts the downloaded text
                // into a map and passes it to handleMap.
                private fun textMapDecryptCallback(
                    text: String,
                    fragm: OnlineMenuFragment,
                    fileName: String,
                    progressDialog: LoadingDialogInterface
                ): (Cipher, Cipher) -> Unit {
                    return decrypFunc@{ _, cipher ->
                        // the backup is the map's JSON, encrypted as UploadPrivateMapCipherAction writes it
                        val map: MindMap = loadMindMapFromJson(text.decryptedBy(cipher))
                        handleMap(fragm, fileName, progressDialog, map)
                    }
                }
            })

        // Admin messages are read once per call, and each is shown as its own dialog. Read errors
        // are ignored.
        database.getReference("/Users/" + mAuth!!.uid + "/messageFromAdmin")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    for (msg in snap.children) {
                        showAlertDialog(
                            currentContext,
                            msg.child("message").value.toString(),
                            msg.child("title").value.toString()
                        )
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                }
            })

    }

        /**
         * Joins a team map from the pending link. It parses key, IV, name and token, saves the key
         * and checks the member count. It then writes a request under TmAl/<token>/<uid> and waits
         * for that value to change.
         */
        private fun firstJoinByLink(){
                val linkString = deepLink.toString()
                var canceled = false
                // Cancel clears the link, restarts the menu and sets canceled, which every later
                // callback checks.
                val loadingDialog = showLoadingDialog(currentContext, currentContext.getString(R.string.text_is_entering_map_by_link), false, currentContext.getString(R.string.text_checking_if_link_is_valid), { _, _ ->
                        deepLink = null
                        restartOnlineMenu()
                        canceled = true
                })
                // Cleared at once, so a list rebuild cannot start the join again.
                deepLink = null
                val database = FirebaseDatabase.getInstance()
                if (linkString.contains("links.example/param=")) {
                        val param = linkString.substringAfter("param=")
                        // Layout of param: characters 0–7 are the security key, 8–50 the AES key,
                        // 51–72 the IV, 73–75 three digits giving the name length, then the name
                        // and the map token. Example: 012 puts the name at 76–87 and the token
                        // from 88 on.
                        val mapNameLength: Int = (if (param.length >= 76) param.substring(73, 76).toIntOrNull() else null) ?: -1
                        // The join ends if the length is bad, if no token is left, or if the token
                        // is not a valid database path segment.
                        if (mapNameLength < 0 || param.length <= 76 + mapNameLength ||
                                !isValidPathSegment(param.substring(76 + mapNameLength))) {
                                loadingDialog.dismiss()
                                Toast.makeText(currentContext, currentContext.getString(R.string.text_link_no_longer_valid), Toast.LENGTH_LONG).show()
                                restartOnlineMenu()
                                return
                        }
                        val securityKey: CharSequence = linkString.substringAfter("param=").subSequence(0..7)
                        // '=' and '==' restore the Base64 padding: 43 + 1 and 22 + 2 characters.
                        val aesKeyEncoded: String = linkString.substringAfter("param=").subSequence(8..50).toString() + "="
                        val aesIvEncoded: String = linkString.substringAfter("param=").subSequence(51..72).toString() + "=="
                        val mapName: String = linkString.substringAfter("param=").substring(76, 76 + mapNameLength)
                        val mapToken: String = linkString.substringAfter("param=").substring(76 + mapNameLength)
                        excludingMapTokenFromIsNotEncrypted = mapToken
                        // The key is saved first, and its callback loads it as a type 10 key.
                        saveKeyInGDrive(mapToken, aesKeyEncoded, aesIvEncoded, currentContext) {
                                loadAESKeyAndInit(activity, mapToken, 10, FirstJoinCipherCallback)
                        }
                        database.getReference("MembersInTeamMap/$mapToken").addListenerForSingleValueEvent(object :
                                ValueEventListener {
                                override fun onCancelled(error: DatabaseError) {
                                        // -3 is Firebase's permission-denied code, which is shown
                                        // as a link that is no longer valid.
                                        if (error.code == -3)
                                                logoutSaveToast(currentContext.getString(R.string.text_link_no_longer_valid), Toast.LENGTH_LONG)
                                        else
                                                Toast.makeText(currentContext, error.message, Toast.LENGTH_LONG).show()
                                        loadingDialog.dismiss()
                                        restartOnlineMenu()
                                }

                                override fun onDataChange(snapshot: DataSnapshot) {
                                        if (canceled) return
                                        // The current member count is compared with
                                        // max_team_map_user; for example, 5 of 5 reports the room
                                        // as full.
                                        val numMembers = snapshot.value as Long
                                        val maxMember = finalRemoteSettingsMap["max_team_map_user"] as Int
                                        if (numMembers < maxMember)
                                                firestoreInstance.collection("Users").whereEqualTo(/* field = */ "uid",
                                                        /* value = */ mapToken.substringAfterLast('@')
                                                ).limit(1).get().addOnSuccessListener { ownerQuery->
                                                        if (canceled) return@addOnSuccessListener
                                                        // Owner name by the owner's ps: 1 uses the document
                                                        // id, the same id onAddMemberConfirmed reads when it
                                                        // looks up a user by e-mail. Other values use the
                                                        // name field.
                                                        val shownName:String = when (ownerQuery.documents[0].get("ps") as Long) {
                                                                0L->
                                                                        ownerQuery.documents[0].get("name") as String
                                                                1L->
                                                                        ownerQuery.documents[0].id
                                                                2L->
                                                                        ownerQuery.documents[0].get("name") as String
                                                                else->
                                                                        ownerQuery.documents[0].get("name") as String
                                                        }
                                                        loadingDialog.status = currentContext.getString(R.string.text_membership_request_is_sent)
                                                        // Request text: "9", the e-mail when ownPs is at
                                                        // most 1 and the name when ownPs is not 1, then the
                                                        // RSA-encrypted map name and the security key, all
                                                        // separated by spaces.
                                                        val dataString = "9" +
                                                                "${if (ownPs <= 1L) mAuth!!.currentUser!!.email!! else ""} ${if (ownPs != 1L) mAuth!!.currentUser!!.displayName!! else ""}" + " " +
                                                                encryptOwnRSA(mapName) + " " + securityKey
                                                        database.getReference("TmAl/$mapToken/${mAuth!!.uid}").setValue(dataString).addOnSuccessListener {
                                                                if (canceled) return@addOnSuccessListener
                                                                loadingDialog.status = currentContext.getString(R.string.text_waiting_for_response_from_the_server)
                                                                var listener: ValueEventListener? = null
                                                                // Watches the request. An unchanged value means it
                                                                // is pending; null or text not starting with '0'
                                                                // means it was denied; '0' followed by key and IV
                                                                // means it was accepted.
                                                                listener = database.getReference("TmAl/${mapToken}/${mAuth!!.uid}").addValueEventListener(object : ValueEventListener{
                                                                        // Makes sure only one answer is handled.
                                                                        var onceBack = false

                                                                        override fun onCancelled(error: DatabaseError) {}

                                                                        override fun onDataChange(snapshot: DataSnapshot) {
                                                                                if (canceled) listener?.let { database.getReference("TmAl/${mapToken}/${mAuth!!.uid}").removeEventListener(it) }
                                                                                if (canceled || onceBack) return
                                                                                // The request is still unanswered while it holds the sent data
                                                                                if (snapshot.value == dataString) return
                                                                                onceBack = true
                                                                                listener?.let { database.getReference("TmAl/${mapToken}/${mAuth!!.uid}").removeEventListener(it) }
                                                                                if (snapshot.value == null) {
                                                                                        // A denied request is cleared before the menu
                                                                                        // restarts.
                                                                                        database.getReference("TmAl/${mapToken}/${mAuth!!.uid}").setValue(null)
                                                                                        loadingDialog.dismiss()
                                                                                        Toast.makeText(currentContext, currentContext.getString(R.string.text_request_now_denied_permission), Toast.LENGTH_LONG).show()
                                                                                        restartOnlineMenu()
                                                                                } else if ((snapshot.value as? String)?.startsWith('0') == true) {
                                                                                        // The answer has the form "0 key iv ..." and is
                                                                                        // split at single spaces.
                                                                                        val keyAndIv = (snapshot.value as String).substringAfter(' ')
                                                                                        val aesKeyEncoded: String = keyAndIv.substringBefore(' ')
                                                                                        val afterKey = keyAndIv.substringAfter(' ')
                                                                                        val aesIvEncoded: String = afterKey.substringBefore(' ')
                                                                                        loadingDialog.status = currentContext.getString(R.string.text_finalising)
                                                                                        // Saves the received key, then shows the owner's
                                                                                        // name and restarts the menu.
                                                                                        saveKeyInGDrive(mapToken, aesKeyEncoded, aesIvEncoded, currentContext) {
                                                                                                Toast.makeText(currentContext, shownName, Toast.LENGTH_LONG).show()
                                                                                                loadingDialog.dismiss()
                                                                                                restartOnlineMenu()
                                                                                        }
                                                                                } else {
                                                                                        database.getReference("TmAl/${mapToken}/${mAuth!!.uid}").setValue(null)
                                                                                        loadingDialog.dismiss()
                                                                                        Toast.makeText(currentContext, currentContext.getString(R.string.text_request_now_denied_permission), Toast.LENGTH_LONG).show()
                                                                                        restartOnlineMenu()
                                                                                }
                                                                        }
                                                                })
                                                        }.addOnFailureListener {
                                                                logoutSaveToast(it.message, Toast.LENGTH_LONG)
                                                                loadingDialog.dismiss()
                                                                restartOnlineMenu()
                                                        }
                                                }.addOnFailureListener {
                                                        logoutSaveToast(it.message, Toast.LENGTH_LONG)
                                                        loadingDialog.dismiss()
                                                        restartOnlineMenu()
                                                }
                                        else {
                                                logoutSaveToast(currentContext.getString(R.string.text_this_tm_is_full), Toast.LENGTH_LONG)
                                                loadingDialog.dismiss()
                                                restartOnlineMenu()
                                        }
                                }
                        })
                }
        }
        /**
         * Rejects empty segments, the characters Realtime Database keys cannot contain ('/', '.',
         * '#', '$', '[', ']') and control characters.
         */
        private fun isValidPathSegment(segment: String): Boolean =
                segment.isNotEmpty() && segment.none { it in "/.#\$[]" || it.isISOControl() }

        /**
         * Each caller lowers the countdown, and only the call that brings it to 0 acts, and only
         * while a link is still pending. With TEAM disabled, a service notice appears instead and
         * returns to the offline menu.
         */
        private fun loadOwnOnlineMapsFilesCheckDeepLinkToEnterNew(maxToOpenDeeplink: Ref.IntRef, fragment: OnlineMenuFragment){
                maxToOpenDeeplink.element = maxToOpenDeeplink.element - 1
                if(fragment.deepLink != null && maxToOpenDeeplink.element == 0)
                        if(!fragment.notAvailableFeatureString.contains("TEAM"))
                                fragment.firstJoinByLink()
                        else
                                AlertDialog.Builder(fragment.currentContext)
                                        .setTitle(fragment.currentContext.getString(R.string.text_service_not_available))
                                        .setMessage(fragment.notAvailableFeatureReason)
                                        .setPositiveButton("Ok") { _,_-> fragment.navigation.navigate(R.id.offlineMapsMenu) }
                                        .show()
        }

    // Bundles a user's id, name, mail, access level and public encryption key.
    internal data class UserAddingData(val uid : String,
                                      val name : String,
                                      val mail : String,
                                      val accessLevel: Long,
                                      val publicEncryptionKey : String)

    /**
     * Public hook for the download action; it forwards to saveDownloadedMap with the shared
     * progress counter.
     */
    fun handleMap(completed: Ref.DoubleRef, max: Double, ldi: LoadingDialogInterface, map: MindMap) =
        saveDownloadedMap(this, completed, max, ldi, map)

    /**
     * deepLinkUsed lives in the companion object, so the last handled click time survives
     * re-creation of the fragment within the same process.
     */
    companion object {
        private var deepLinkUsed = 0L

        fun getDeepLinkUsed(): Long {
            return deepLinkUsed
        }

        fun setDeepLinkUsed(timestamp: Long) {
            deepLinkUsed = timestamp
        }

        /**
         * Shows a cancellable progress dialog, then loads the "aes" key. OnlineMenuDownloadAction
         * receives the list, storage, folder, progress refs and cancel flag, and runs only once
         * the key is ready.
         */
        private fun downloadMissingPrivateMaps(fragment: OnlineMenuFragment, found: List<TempDownloadInfo>, dialog: DialogInterface?, which: Int) {
            val storage = FirebaseStorage.getInstance()
            val isCanceled = Ref.BooleanRef()

            fragment.logoutSaveToast(fragment.currentContext.getString(R.string.text_is_downloading_map), Toast.LENGTH_SHORT)
            val ldi = showLoadingDialog(fragment.activity, fragment.currentContext.getString(R.string.text_maps_are_being_downloaded), false, "0%", { _, _ ->
                isCanceled.element = true
            })
            // Progress counts from 0 up to found.size.
            val max = found.size.toDouble()
            val completed = Ref.DoubleRef()

            val folder = fragment.activity.applicationContext.filesDir
            if (!folder.exists()) {
                folder.mkdirs()
            }

            // All downloads start only after the key has loaded.
            loadAESKeyAndInit(fragment.activity, "aes", 0, OnlineMenuDownloadAction(found, storage, folder, completed, ldi, max, isCanceled, fragment))
        }

        /**
         * Stores a downloaded backup as a plain offline map. Owner, public name, public link and
         * access id are cleared and the temporary file is deleted before saving.
         */
        private fun saveDownloadedMap(fragment: OnlineMenuFragment, completed: Ref.DoubleRef, max: Double, ldi: LoadingDialogInterface, map: MindMap) {
            // the offline copy of a map of type 11 is stored as type 0
            if (map.mapType == 11) {
                map.mapType = 0
            }

            map.ownerId = ""
            map.publicName = ""
            if (map.additional.size > MAIndex.PublicLink.index)
                map.additional[MAIndex.PublicLink.index] = ""
            map.accessId = null

            fragment.activity.deleteFile("temp_${map.fileName}")

            // A preview read back as a list of numbers is turned into a ByteArray; for example,
            // [1.0, 255.0] becomes the bytes 1 and -1.
            if (map.additional.lastIndex >= MAIndex.PreviewImage.index && map.additional[MAIndex.PreviewImage.index] is ArrayList<*>) {
                map.additional[MAIndex.PreviewImage.index] = (map.additional[MAIndex.PreviewImage.index] as ArrayList<*>).map { (it as Number).toDouble().toInt().toByte() }.toByteArray()
            }

            saveMap(map, fragment.currentContext, false, true)

            // The pair is appended, so later duplicate checks see the new map.
            fragment.allOfflineMaps.add(map.name)
            fragment.allOfflineMaps.add(map.fileName)

            // Each save adds half a step toward max. Example: with max 2.0 and completed 1.0, the
            // dialog shows 50%; reaching 2.0 closes it with a success toast.
            completed.element += 0.5f

            if (completed.element == max) {
                ldi.dismiss()
                fragment.logoutSaveToast(fragment.currentContext.getString(R.string.word_successful), Toast.LENGTH_LONG)
            } else {
                val completedPercent: Int = ((completed.element / max) * 100f).roundToInt()
                ldi.status = "${completedPercent}%"
            }
        }

        /**
         * Adds one keyword row with a remove button, and enables Publish from two keywords on.
         * Removing a keyword so that fewer than two remain shows the hint and disables Publish.
         */
        fun showUploadPublicMapAddKeyword(fragment: OnlineMenuFragment, keywordList: MutableList<String>, drawable: Drawable, keywordListView: LinearLayout, add2KeywordsText: TextView, dialog: Ref.ObjectRef<AlertDialog>, keyword: String) {
            keywordList.add(keyword)
            val ll = LinearLayout(fragment.currentContext)
            ll.orientation = LinearLayout.HORIZONTAL
            val tw = TextView(fragment.currentContext)
            tw.text = keyword
            tw.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT
            )
            ll.addView(tw)
            val ib = ImageButton(fragment.currentContext)
            ib.layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            val buttonBackground = ib.background
            // The default button background is faded to an alpha of 50 out of 255.
            buttonBackground.alpha = 50
            ib.background = buttonBackground
            ib.setImageDrawable(drawable)
            tw.gravity = Gravity.CENTER_VERTICAL
            ib.setOnClickListener {
                keywordListView.removeView(ll)
                // remove drops only the first equal entry, so one of two identical keywords stays
                // in the list.
                keywordList.remove(keyword)
                if (keywordList.size < 2) {
                    add2KeywordsText.visibility = TextView.VISIBLE
                    dialog.element.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                }
            }
            ll.addView(ib)
            keywordListView.addView(ll)
            if (keywordList.size >= 2) {
                add2KeywordsText.visibility = TextView.GONE
            }
            dialog.element.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                keywordList.size > 1
        }

        fun onUploadPublicMapConfirmClick(input: EditText, fragment: OnlineMenuFragment, keywordList: MutableList<String>, drawable: Drawable, keywordListView: LinearLayout, add2KeywordsText: TextView, dialog: Ref.ObjectRef<AlertDialog>, di: DialogInterface, which: Int) {
            // Keywords are lowercased with the device's default locale before they are added.
            val keyword = input.text.toString().lowercase(Locale.getDefault())
            showUploadPublicMapAddKeyword(fragment, keywordList, drawable, keywordListView, add2KeywordsText, dialog, keyword)
            val inputManager: InputMethodManager = fragment.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(input.windowToken, 0)
        }

        /**
         * Attaches PublicMapSelectionListener to the map spinner, then calls it once for the entry
         * already shown, since no selection event arrives for it.
         */
        fun onUploadPublicMapSpinnerSelected(
            selectMapInput: Spinner,
            selectedMindMap: Ref.ObjectRef<MindMap>,
            mindMapDir: MutableList<String>,
            fragment: OnlineMenuFragment,
            dialog: Ref.ObjectRef<AlertDialog>,
            requestedKeywordsLayout: LinearLayout,
            needMin5Fields: TextView,
            mapNameIsNecessaryText: TextView,
            updateMapBefore: TextView,
            accessId: Ref.ObjectRef<String>,
            add2KeywordsText: TextView,
            keywordList: MutableList<String>,
            keywordListView: LinearLayout,
            drawable: Drawable
        ) {
            selectMapInput.onItemSelectedListener = PublicMapSelectionListener(
                selectedMindMap,
                mindMapDir,
                selectMapInput,
                fragment,
                dialog,
                requestedKeywordsLayout,
                needMin5Fields,
                mapNameIsNecessaryText,
                updateMapBefore,
                accessId,
                add2KeywordsText,
                keywordList,
                keywordListView,
                drawable
            ).also {
                // a listener set after the first layout hears of no selection: the one shown is handled now
                it.onItemSelected(selectMapInput, selectMapInput.selectedView, selectMapInput.selectedItemPosition, selectMapInput.selectedItemId)
            }
        }
    }
}
