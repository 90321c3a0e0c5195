/*
 * Builds and shares map links, resolves the user's display identity and opens public maps
 * downloaded from the cloud. A team (non-public) link first asks for an access level in a dialog.
 * It then builds a dynamic link whose URL carries a random security code, the team map key, the
 * IV, the map name and the access id. The code and level are stored under the access id, and the
 * short link goes to a share sheet. A public link only stores its short URL on the map's Firestore
 * document. loadPublicMap downloads a map file to a temporary file, reads it into currentMap and
 * starts MainActivity.
 */
package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.fenletec.toschit.mindmappingtool.menu.OnlineMapExplorerFragment
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.security.SecureRandom

/**
 * A top-level val, so the same map of bitmaps keyed by string lives for the whole process.
 */
val previewImageCache: HashMap<String, Bitmap> = HashMap()

/**
 * For a public map the link is made at once with no access level. For a team map it is made only
 * when the dialog's create button is pressed, and cancel does nothing.
 */
fun shareMapByLink(context: Context, accessId: String, textView: TextView?, ownerName:String, isPublicMap: Boolean = false, doAfter: () -> Unit = {}, showToasts: Boolean = true) {
    if (isPublicMap) {
        createLink(isPublicMap, accessId, context, ownerName, textView, showToasts, doAfter, null)
    } else {
        AlertDialog.Builder(context).apply {
            this.setTitle(context.getString(R.string.text_create_access_link))
            this.setMessage(context.getString(R.string.text_select_access_level_for_dynamic_link_users))
            val accessLevels = Spinner(context)
            val items = mutableListOf(context.getString(R.string.access_level_admin), context.getString(R.string.access_level_editor), context.getString(R.string.access_level_limited_editor), context.getString(R.string.access_level_spectator))
            accessLevels.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items)
            // Index 1 is the editor entry, so the preset info_editor text matches the default
            // selection until the listener first fires.
            accessLevels.setSelection(1)
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            val accessLevelInfo = TextView(context)
            accessLevelInfo.setText(R.string.info_editor)
            accessLevels.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                override fun onNothingSelected(parent: AdapterView<*>?) {}

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    accessLevelInfo.setText(
                        when(convertAccessLevelStringToLong(accessLevels.selectedItem as String)){
                            0L -> context.getString(R.string.info_admin)
                            1L -> context.getString(R.string.info_editor)
                            2L -> context.getString(R.string.info_limited_editor)
                            3L -> context.getString(R.string.info_spectator)
                            else -> {""}
                        }
                    )
                }
            }
            layout.addView(accessLevels)
            layout.addView(accessLevelInfo)
            setView(layout)
            this.setNegativeButton(R.string.word_cancel) { _, _ -> }
            this.setPositiveButton(R.string.word_create) { _, _ ->
                createLink(isPublicMap, accessId, context, ownerName, textView, showToasts, doAfter, convertAccessLevelStringToLong(accessLevels.selectedItem as String))
            }
            show()
        }
    }
}

private fun createLink(
    isPublicMap: Boolean,
    accessId: String,
    context: Context,
    ownerName: String,
    textView: TextView?,
    showToasts: Boolean,
    doAfter: () -> Unit,
    preSetAccessLevel: Long?
) {
    // Only team links get a code. Eight characters drawn from 62 give 62^8 possible codes. Public
    // links use an empty code, which they never store.
    val securityCode = if (!isPublicMap) generateSecurityCode(8) else ""
    val link = FirebaseDynamicLinks.getInstance().createDynamicLink()
        .setLink(
            Uri.parse(
                "https://maplinks.example/"+
                        if (isPublicMap) {
                            "map=" + accessId
                        } else {
                            // team links carry security code, map key, IV, padded name length, name and access id
                            "param=" + (securityCode + (Base64.encodeToString(
                                currentTeamMapKey!!.encoded,
                                Base64.NO_WRAP
                            ).dropLast(1)) + (Base64.encodeToString(
                                currentTeamMapIv!!,
                                Base64.NO_WRAP
                            ).dropLast(2)) + currentMap.name.length.toString().padStart(3, '0') + currentMap.name + accessId)
                        }
            )
        )
        .setDomainUriPrefix("https://links.example")
        .setGoogleAnalyticsParameters(DynamicLink.GoogleAnalyticsParameters.Builder().build())
        .setAndroidParameters(DynamicLink.AndroidParameters.Builder(context.packageName).setMinimumVersion(56).build())
        .setNavigationInfoParameters(DynamicLink.NavigationInfoParameters.Builder().setForcedRedirectEnabled(true).build())
        .setSocialMetaTagParameters(
            DynamicLink.SocialMetaTagParameters.Builder()
                .setTitle(context.getString(R.string.value_name_by_user, currentMap.name, ownerName))
                .setDescription(if (isPublicMap) context.getString(R.string.text_open_map_in_Entendering_app) else context.getString(R.string.text_click_on_link_to_join_this_team_map))
                .setImageUrl(Uri.parse("https://images.example/preview.png"))
                .build()
        )
        .buildShortDynamicLink()
        .addOnSuccessListener {
            val shortLink = it.shortLink
            val sendIntent = Intent()
            val map = HashMap<String, String>()
            if (!isPublicMap) {
                map["key"] = securityCode
                map["level"] =
                    (if (preSetAccessLevel != null) { preSetAccessLevel } else 3L)
                    .toString()
            }
            // Team maps store the level digit in front of the short link, so level 2 gives "2"
            // plus the link. With no level given, 3 (spectator) is used, the same default written
            // to "level" above. Public maps store the bare link.
            currentMap.additional[MAIndex.PublicLink.index] = (if (isPublicMap) "" else (
                if (preSetAccessLevel != null) {
                    preSetAccessLevel
                } else 3L).toString()) + shortLink.toString()
            // Public links are written to the existing publicMaps document with update, and no
            // share sheet is opened. The text view shows the link only after the write succeeds,
            // and falls back to the create-link label on failure.
            if (isPublicMap) {
                FirebaseFirestore.getInstance()
                    .document("publicMaps/$accessId")
                    .update("publicLink", shortLink.toString())
                    .addOnFailureListener { failure ->
                        textView?.text = context.getString(R.string.text_create_link)
                        if (showToasts)
                            Toast.makeText(context, failure.message, Toast.LENGTH_LONG).show()
                    }
                    .addOnSuccessListener {
                        textView?.text = shortLink.toString()
                        if (showToasts)
                            Toast.makeText(context, context.getString(R.string.text_link_created), Toast.LENGTH_LONG).show()
                        doAfter()
                    }
            } else {
                // setValue replaces the whole node for this access id, so a new team link replaces
                // the earlier code and level. The share intent starts only after that write
                // succeeds.
                FirebaseDatabase.getInstance()
                    .getReference("AccessLinks/IdToLink/$accessId")
                    .setValue(map)
                    .addOnFailureListener { failure ->
                        textView?.text = context.getString(R.string.text_create_link)
                        if (showToasts)
                            Toast.makeText(context, failure.message, Toast.LENGTH_LONG).show()
                    }
                    .addOnSuccessListener {
                        textView?.text = shortLink.toString()
                        val data = shortLink.toString()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(Intent.EXTRA_TEXT, data)
                        sendIntent.type = "text/plain"
                        context.startActivity(sendIntent)
                        doAfter()
                    }
            }
        }
        .addOnFailureListener {
            // This toast ignores showToasts and leaves the text view unchanged.
            Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
        }
}
/**
 * Deletes the map's entry under the signed-in user's TeamMaps node. Only failures reach the user,
 * as a toast. mAuth must be set or the !! throws.
 */
fun removeTeamMapFromCloud(accessID:String, activity: Activity, fileName: String){
    FirebaseDatabase.getInstance()
        .getReference("/Users/" + mAuth!!.uid + "/TeamMaps/"+accessID)
        .removeValue()
        .addOnFailureListener {
            Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()

        }
}
/**
 * Builds the code one character at a time, each drawn uniformly by SecureRandom from a-z, A-Z and
 * 0-9. A length of zero or less returns an empty string.
 */
fun generateSecurityCode(length: Int): String{
    val letters = (('a'..'z').toMutableList()).apply{ addAll(('A'..'Z').asSequence())}.apply{ addAll(('0'..'9').asSequence())}
    val random = SecureRandom()
    var code = ""
    if (length > 0){
        for (x in 1 .. length){
            code += (letters[random.nextInt(letters.size)])
        }
    }
    return code
}

fun getNameBasedOnVisibilitySetting(excludePublicKey: Boolean): String {
    // ownPs 0 and 2 give the display name, and 1 gives the e-mail. Any other value gives the
    // display name only when excludePublicKey is true, otherwise "User#" plus the public key. A
    // null name or mail also falls back to that "User#" form.
    return if(ownPs == 0L){
        mAuth!!.currentUser?.displayName ?: "User#$ownPublicKey"
    }else if(ownPs == 1L){
        mAuth!!.currentUser?.email ?: "User#$ownPublicKey"
    }else if(ownPs == 2L){
        mAuth!!.currentUser?.displayName ?: "User#$ownPublicKey"
    }else if(excludePublicKey){
        mAuth!!.currentUser?.displayName ?: "User#$ownPublicKey"
    }else "User#$ownPublicKey"
}


/**
 * Exactly one of the pair is filled. ownPs 1 gives an empty name and the e-mail. Every other value
 * gives the name and an empty mail. A missing account value becomes "User#" plus the public key.
 */
fun getNameMailCombinationBasedOnVisibilitySetting(): Pair<String, String> {
    val name: String
    val mail: String
    if(ownPs == 0L){
        name = mAuth!!.currentUser?.displayName ?: "User#$ownPublicKey"
    }else if(ownPs == 1L){
        name = ""
    }else{
        name = mAuth!!.currentUser?.displayName ?: "User#$ownPublicKey"
    }
    if(ownPs == 1L){
        mail = mAuth!!.currentUser?.email ?: "User#$ownPublicKey"
    }else{
        mail = ""
    }
    return Pair(name, mail)
}

fun loadPublicMap(activity: Activity, snap: DocumentSnapshot) {
    // A document with a disabledByAdmin field of any value is refused before the session counter
    // or analytics change.
    if(snap.contains("disabledByAdmin")) {
        Toast.makeText(activity.applicationContext, "This map was disabled by an Entendering admin", Toast.LENGTH_LONG).show()
        return
    }
    // The counter runs from 1 to 31. On the 31st open it resets to 0 and writes a timestamped flag
    // under the user's highTrafficLog, so one flag is written per 31 opens.
    OnlineMapExplorerFragment.openPublicMapsInSession ++
    if (OnlineMapExplorerFragment.openPublicMapsInSession == 31){
        OnlineMapExplorerFragment.openPublicMapsInSession = 0
        FirebaseDatabase.getInstance()
            .getReference("/Users/"+mAuth!!.uid!!+"/highTrafficLog/moreThan30OpenedInOneSession/"+System.currentTimeMillis())
            .setValue(true)
    }
    if (useAnalytics) {
        firebaseAnalytics?.logEvent("OpenPublicMap", null)
    }
    val localDir = activity.applicationContext.filesDir
    if (!localDir.exists()){
        localDir.mkdirs()
    }
    val refInFile = snap["fileName"]
    // The document id must have the form accessId@ownerUid. For "abc@u1" this gives accessId
    // "abc", and the storage path below uses "u1". Without an '@', lastIndexOf returns -1 and
    // substring throws.
    val accessId = snap.id.substring(0, snap.id.lastIndexOf('@'))
    val fileForUpdates = File(localDir, "temp_$refInFile")
    val fStorage = FirebaseStorage.getInstance()
    // Declared before the task so the listeners can capture it. It is assigned only at the end,
    // after the listeners are attached, and each listener reads it when it runs.
    var loadingDialog: LoadingDialogInterface? = null
    val task = fStorage.getReference("Users/${snap.id.substring(snap.id.lastIndexOf('@')+1)}/public/$accessId").getFile(fileForUpdates)
        .addOnSuccessListener {
            val newMap = try {
                // Reads the downloaded temporary file back through openFileInput, which works
                // because the file was placed in filesDir under the same name.
                MapInputStream(activity.applicationContext.openFileInput("temp_$refInFile")).use { it.readObject() as MindMap }
            } catch (e: Exception) {
                // A failed read deletes the temporary file, closes the dialog and shows the error.
                // currentMap is left unchanged.
                activity.deleteFile("temp_$refInFile")
                loadingDialog?.dismiss()
                Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                return@addOnSuccessListener
            }
            // Marks the map as a public map and gives it the full accessId@ownerUid id, the owner
            // uid and the owner name from the document. The name cast fails if ownerName is
            // missing.
            newMap.mapType = 100
            newMap.accessId = snap.id
            newMap.ownerId = snap.id.substring(snap.id.lastIndexOf('@')+1)
            newMap.publicName = snap["ownerName"] as String
            activity.deleteFile("temp_$refInFile")

            currentMap = newMap
            Intent(activity, MainActivity::class.java).run {
                // fixCurrentMap runs before the public link is written, so the link set on the
                // next line is the value the activity receives.
                MainActivity.fixCurrentMap(activity)
                currentMap.additional[MAIndex.PublicLink.index] = snap["publicLink"] as String? ?: ""
                loadingDialog?.dismiss()
                activity.startActivityForResult(this, 1)
            }
        }
        .addOnFailureListener {
            loadingDialog?.dismiss()
            Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
        }
    // The loading dialog's cancel button cancels the download task.
    loadingDialog = showLoadingDialog(activity, activity.applicationContext.getString(R.string.text_is_downloading_map), listenerCancel = { _, _ ->
        task.cancel()
    })
}
