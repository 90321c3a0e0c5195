package com.fenletec.toschit.mindmappingtool.menu

import android.animation.LayoutTransition
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.fenletec.toschit.mindmappingtool.ConnectionState
import com.fenletec.toschit.mindmappingtool.LoadingDialogInterface
import com.fenletec.toschit.mindmappingtool.MAIndex
import com.fenletec.toschit.mindmappingtool.MainActivity
import com.fenletec.toschit.mindmappingtool.MindMap
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.databinding.FragmentOnlineMenuBinding
import com.fenletec.toschit.mindmappingtool.databinding.MapGroupBinding
import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding
import com.fenletec.toschit.mindmappingtool.decryptOwnRSA
import com.fenletec.toschit.mindmappingtool.encryptOwnRSA
import com.fenletec.toschit.mindmappingtool.saveKeyInGDrive
import com.fenletec.toschit.mindmappingtool.deleteKeysOfMissingTeamMaps
import com.fenletec.toschit.mindmappingtool.deleteKey
import com.fenletec.toschit.mindmappingtool.loadAESKeyAndInit
import com.fenletec.toschit.mindmappingtool.decryptedBy
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.isFirstSessionWithRSAKey
import com.fenletec.toschit.mindmappingtool.getConnectionState
import com.fenletec.toschit.mindmappingtool.mySoftIsVisible
import com.fenletec.toschit.mindmappingtool.currentMap
import com.fenletec.toschit.mindmappingtool.showAlertDialog
import com.fenletec.toschit.mindmappingtool.showLoadingDialog
import com.fenletec.toschit.mindmappingtool.loadMap
import com.fenletec.toschit.mindmappingtool.saveMap
import com.fenletec.toschit.mindmappingtool.recordException
import com.fenletec.toschit.mindmappingtool.convertDpToPixel
import com.fenletec.toschit.mindmappingtool.updatePreviewImagesOverCellular
import com.fenletec.toschit.mindmappingtool.previewImageCache
import com.fenletec.toschit.mindmappingtool.loadPublicMap
import com.fenletec.toschit.mindmappingtool.getNameBasedOnVisibilitySetting
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.google.gson.Gson

import java.io.File
import java.io.ObjectInputStream
import java.io.Serializable
import java.io.StreamCorruptedException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import javax.crypto.Cipher
import javax.crypto.CipherInputStream

import kotlin.jvm.internal.Ref

class OnlineMenuFragment : Fragment() {

    companion object {
        private var deepLinkUsed = 0L

        fun getDeepLinkUsed(): Long {
            return deepLinkUsed
        }

        fun setDeepLinkUsed(l: Long) {
            deepLinkUsed = l
        }
    }


    private val database = Firebase.database


    private var excludingMapTokenFromIsNotEncrypted: String? = null


    private lateinit var binding: FragmentOnlineMenuBinding
    private lateinit var currentContext: Context
    private var eventListener: ValueEventListener? = null
    var allOfflineMaps: ArrayList<String> = ArrayList()
    var loadingState = 0 // to prevent multiple recalls to collect all existing token.

    private val firestoreInstance = Firebase.firestore

    private val existingOwnTeamMapKeys = mutableListOf<String>()
    private val existingOwnPrivateMapBackupKeys = mutableListOf<String>()
    private var fileSizeOfBackupsMap: HashMap<String, Long> = HashMap()

    private lateinit var activity: AppCompatActivity
    var deepLink: Uri? = null
    var isLoggingOut = false
    private var lastMapOpenActionTime = 0L

    private var notAvailableFeatureString = ""
    private var notAvailableFeatureReason = ""

    val mapCloseResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    private fun loadOwnOnlineMapsFiles() {

        if (isLoggingOut
            || loadingState > 0
        ) return

        val allMaps = mutableListOf<String>("own")
        var keyDeletionOfMissingMaps = true
        loadingState++

        if (eventListener != null) {
            /// Remove the previously registered listener
            Firebase.database.getReference("/Users/" + mAuth!!.uid)
                .removeEventListener(eventListener!!)
        }
        val deepLinkFallBackQue = Ref.IntRef()
        deepLinkFallBackQue.element = 1
        eventListener = database.getReference("/Users/" + mAuth!!.uid)
            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    loadingState = 0
                    if (isLoggingOut) {
                        return
                    }
                    Toast.makeText(currentContext, error.message, Toast.LENGTH_LONG).show()
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    if (isLoggingOut
                        && currentMap.mapType != -1
                    ) {
                        return
                    }
                    if (!mySoftIsVisible(this@OnlineMenuFragment)) {
                        return
                    }
                    binding.mapsListLL.layoutTransition = null
                    val connectionState = getConnectionState(currentContext)
                    val dateformatter = SimpleDateFormat("dd.MM.yyyy HH:mm")
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    params.setMargins(0, 4, 12, 0)
                    binding.mapsListLL.removeAllViews()
                    binding.mapsListLL.removeAllViewsInLayout()
                    var notUptoDate = true

                    /// Transfers encryption keys from the old system to Google drive
                    if (!notAvailableFeatureString.contains("TEAM")) {
                        if (snapshot.child("newEncryptionKeys").exists()) {
                            notUptoDate = false
                            keyDeletionOfMissingMaps = false
                            for (userKeyMap in snapshot.child("newEncryptionKeys").children) {
                                if (userKeyMap.exists()) {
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
                            snapshot.child("newEncryptionKeys").ref.removeValue()
                        }
                        if (snapshot.child("shareEncryptionKey").exists()) {
                            notUptoDate = false
                            keyDeletionOfMissingMaps = false
                            for (userKeyMap in snapshot.child("shareEncryptionKey").children) {
                                if (userKeyMap.exists()) {
                                    val value = (userKeyMap.value as String)
                                    val key = value.substringBefore(" ")
                                    val iv = value.substringAfter(" ")
                                    saveKeyInGDrive(userKeyMap.key!!, key, iv, currentContext)
                                }
                            }
                            snapshot.child("shareEncryptionKey").ref.removeValue()
                                .addOnFailureListener {
                                    logoutSaveToast(it.message, 1)
                                }
                        }
                    }
                    if (!notUptoDate) return

                    /// shows the users sharedTeamMaps
                    if (!notAvailableFeatureString.contains("TEAM")) {
                        for (userKeyMap in snapshot.child("LinkedTeamMaps").children) {
                            if (userKeyMap.exists()) {
                                try {
                                    allMaps.add(userKeyMap.key!!)
                                    val mapItem =
                                        layoutInflater.inflate(R.layout.map_item, null)
                                    val mapItemBinding = MapItemBinding.bind(mapItem)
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
                                                                        2
                                                                    )
                                                                val dataDec =
                                                                    decryptedBy(
                                                                        data,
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

                                    var fileName = "Error 004"
                                    var mapName: String
                                    if (userKeyMap.child("map").exists()) {
                                        if (userKeyMap.child("user").exists()) {
                                            fileName = (userKeyMap.child("user").value as String)
                                        }
                                        mapName = userKeyMap.child("map").value as String
                                        if (isFirstSessionWithRSAKey()) {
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
                                        if (System.currentTimeMillis() - lastMapOpenActionTime < 800L) return@setOnClickListener
                                        lastMapOpenActionTime = System.currentTimeMillis()

                                        val shownName: String
                                        if (userKeyMap.child("map").exists()) {
                                            shownName = decryptOwnRSA(
                                                (userKeyMap.child("map").value as String)
                                            )
                                        } else {
                                            shownName = userKeyMap.value as String
                                        }
                                        getFullOnlineMap(
                                            10,
                                            userKeyMap.key!!,
                                            shownName
                                        )
                                    }
                                    mapItemBinding.deleteBut.visibility = View.VISIBLE
                                    mapItemBinding.deleteBut.setImageDrawable(
                                        ActivityCompat.getDrawable(
                                            currentContext,
                                            R.drawable.ic_iconmonstr_door_6
                                        )
                                    )
                                    ///Unlink map from user button
                                    mapItemBinding.deleteBut.setOnClickListener {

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
                                                        1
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

                                    if (deepLink == null) {
                                        binding.mapsListLL.addView(mapItem, params)
                                    } else {
                                        if (deepLink!!.toString().endsWith(userKeyMap.key!!)) {
                                            mapItem.callOnClick()
                                            deepLink = null
                                        }
                                    }
                                } catch (e: Exception) {
                                    logoutSaveToast(e.message, 0)
                                }
                            }
                        }
                    }
                    /// shows the users ownTeamMaps
                    if (!notAvailableFeatureString.contains("TEAM")) {
                        if (loadingState < 10) {
                            loadingState += 10
                            deepLinkFallBackQue.element++
                            existingOwnTeamMapKeys.clear()
                            for (userKeyMap in snapshot.child("TeamMaps").children) {

                                if (userKeyMap.exists()) {
                                    allMaps.add(userKeyMap.key!!)
                                    existingOwnTeamMapKeys.add(
                                        userKeyMap.key!!.substring(0, 5)
                                    )
                                    val mapItem =
                                        layoutInflater.inflate(R.layout.map_item, null)
                                    val mapItemBinding = MapItemBinding.bind(mapItem)

                                    var mapName = (userKeyMap.child("name").value as String)
                                    var mapFile = (userKeyMap.child("file").value as String)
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
                                                                        2
                                                                    )
                                                                val dataDec =
                                                                    decryptedBy(data, cipher)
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
                                        lastMapOpenActionTime = System.currentTimeMillis()
                                        getFullOnlineMap(
                                            11,
                                            userKeyMap.key!!,
                                            getNameBasedOnVisibilitySetting(true)
                                        )

                                    }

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
                                        binding.mapsListLL.addView(mapItem, 0)
                                    } else {
                                        if (deepLink!!.toString().endsWith(userKeyMap.key!!)) {
                                            mapItem.callOnClick()
                                            deepLink = null
                                        }
                                    }
                                }
                            }
                            if (keyDeletionOfMissingMaps) {
                                deleteKeysOfMissingTeamMaps(allMaps, currentContext)
                            }
                            loadingState -= 10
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
                        existingOwnPrivateMapBackupKeys.clear()
                        fileSizeOfBackupsMap.clear()
                        val firebaseStorage = Firebase.storage
                        val equalMapNames = HashMap<String, MutableList<MapItemBinding>>()
                        for (userKeyMap in snapshot.child("PrivateMaps").children) {
                            if (userKeyMap.exists()) {
                                val publicKey: String? = (userKeyMap.child("key").value as String?)
                                val mapItem =
                                    layoutInflater.inflate(R.layout.map_item, null)
                                val mapItemBinding = MapItemBinding.bind(mapItem)
                                var mapName: String
                                var fileName: String
                                if (publicKey != null) {
                                    existingOwnPrivateMapBackupKeys.add(publicKey)
                                    mapItemBinding.lastChangeText.text =
                                        currentContext.getString(
                                            R.string.value_private_map_from,
                                            dateformatter.format(
                                                decryptOwnRSA(
                                                    userKeyMap.child("time").value as String
                                                ).toLong()
                                            )
                                        )
                                    mapItemBinding.lastChangeAsInt.text =
                                        (publicKey + decryptOwnRSA(userKeyMap.child("time").value as String))
                                    mapName = decryptOwnRSA(userKeyMap.child("name").value as String)
                                    firebaseStorage.getReference("Users/" + mAuth!!.uid!! + "/private/" + publicKey)
                                        .metadata.addOnSuccessListener { metadata ->
                                            fileSizeOfBackupsMap[publicKey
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
                                            fileSizeOfBackupsMap[publicKey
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
                                        alertDBuilder.setPositiveButton(
                                            R.string.word_delete
                                        ) { _, _ ->
                                            userKeyMap.ref.removeValue()
                                            if (publicKey != null) {
                                                deleteKey(
                                                    currentContext,
                                                    true,
                                                    publicKey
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
                                        lastMapOpenActionTime = System.currentTimeMillis()
                                        val progressDialog = showLoadingDialog(
                                            currentContext,
                                            currentContext.getString(R.string.text_is_downloading_map)
                                        )

                                        val path =
                                            currentContext.applicationContext.filesDir
                                        if (!path.exists())
                                            path.mkdirs()
                                        val localFile = File(path, "temp_$fileName")

                                        if (publicKey != null) {
                                            firebaseStorage.getReference("Users/" + mAuth!!.uid!! + "/private/" + publicKey)
                                                .getBytes(5L * 1024L * 1024L)
                                                .addOnSuccessListener { data ->
                                                    val text = data.toString(
                                                        Charset.forName("utf-8")
                                                    )
                                                    if (text.startsWith("{\"accessId\":")
                                                        || text.startsWith("{\"additional\":")
                                                    ) {
                                                        val map = Gson().fromJson(
                                                            text,
                                                            MindMap::class.java
                                                        )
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
                                                        1
                                                    )
                                                }
                                        } else {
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
                                                        1
                                                    )
                                                }
                                        }
                                    }
                                } else {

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
                            if (mapEntry.value.size > 1) {
                                val mapItemGroup =
                                    layoutInflater.inflate(R.layout.map_group, null)
                                val groupBinding = MapGroupBinding.bind(mapItemGroup)
                                mapEntry.value.sortedWith(MapItemComparator())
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
                                                                    decryptedBy(data, cipher)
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
                                groupBinding.fileNameText.text =
                                    mapEntry.value.first().fileNameText.text
                                groupBinding.mapNameText.text =
                                    mapEntry.value.first().mapNameText.text
                                groupBinding.mapPreviewImg.clipToOutline = true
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
                                                            decryptedBy(data, cipher)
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
                                mapItemBinding.deleteBut.setImageDrawable(
                                    ActivityCompat.getDrawable(
                                        currentContext,
                                        R.drawable.ic_unshare1
                                    )
                                )
                                val storageRef = Firebase.storage

                                mapItemBinding.deleteBut.setOnClickListener {
                                    if (System.currentTimeMillis() - lastMapOpenActionTime < 3000L) return@setOnClickListener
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
                    val space = Space(currentContext)
                    space.minimumHeight = (60 * resources.displayMetrics.density + 0.5f).toInt()
                    binding.mapsListLL.addView(space)
                    binding.mapsListLL.postDelayed({
                        // animate changes of the list layout again
                        val dT = LayoutTransition()
                        dT.enableTransitionType(LayoutTransition.CHANGING)
                        binding.mapsListLL.layoutTransition = dT
                    }, 200)



                    loadingState -= 1
                    loadOwnOnlineMapsFilesCheckDeepLinkToEnterNew(
                        deepLinkFallBackQue,
                        this@OnlineMenuFragment
                    )
                }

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

                private fun handleMap(
                    fragm: OnlineMenuFragment,
                    fileName: String,
                    progressDialog: LoadingDialogInterface,
                    map: MindMap
                ) {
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
                                    1
                                )
                                // then save the map as new with increased name
                                var fileNotExists = 0
                                while (allOfflineMaps.contains(
                                        fileName + (if (fileNotExists == 0) "" else fileNotExists.toString())
                                    )
                                ) {
                                    fileNotExists++
                                }
                                map.fileName =
                                    fileName + (if (fileNotExists == 0) "" else fileNotExists.toString())
                                currentMap = map
                                saveMap(currentMap, fragm.currentContext, false, true)
                                val context =
                                    fragm.currentContext
                                val intent =
                                    Intent(
                                        context,
                                        MainActivity::class.java
                                    )
                                if (!fragm.allOfflineMaps.contains("startedByLink-hsdgczshg")) {
                                    intent.putExtra(
                                        "allMaps",
                                        fragm.allOfflineMaps as Serializable
                                    )
                                }
                                progressDialog.dismiss()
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
                                    var fileNotExists = 0
                                    while (fragm.allOfflineMaps.contains(
                                            fileName + (if (fileNotExists == 0) "" else fileNotExists.toString())
                                        )
                                    ) {
                                        fileNotExists++
                                    }
                                    map.fileName =
                                        fileName + (if (fileNotExists == 0) "" else fileNotExists.toString())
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
                                alertDBuilder.setCancelable(false)
                                alertDBuilder.setNeutralButton(R.string.word_cancel) { _, _
                                    ->

                                }
                                val alertD = alertDBuilder.show()
                                alertD.setCanceledOnTouchOutside(false)
                                progressDialog.dismiss()
                                return
                            }
                        }
                    }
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

                private fun textMapDecryptCallback(
                    text: String,
                    fragm: OnlineMenuFragment,
                    fileName: String,
                    progressDialog: LoadingDialogInterface
                ): (Cipher, Cipher) -> Unit {
                    return decrypFunc@{ _, cipher ->
                        val objectInputStream: ObjectInputStream
                        try {
                            objectInputStream =
                                ObjectInputStream(CipherInputStream(text.byteInputStream(), cipher))
                        } catch (e: StreamCorruptedException) {
                            return@decrypFunc
                        }

                        val map: MindMap = objectInputStream.readObject() as MindMap
                        handleMap(fragm, fileName, progressDialog, map)
                    }
                }
            })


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



}
