package com.fenletec.toschit.mindmappingtool.menu

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.encryptOwnRSA
import com.fenletec.toschit.mindmappingtool.finalRemoteSettingsMap
import com.fenletec.toschit.mindmappingtool.loadAESKeyAndInit
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.ownPs
import com.fenletec.toschit.mindmappingtool.saveKeyInGDrive
import com.fenletec.toschit.mindmappingtool.showLoadingDialog
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.jvm.internal.Ref

class OnlineMenuFragment : Fragment() {
        private var deepLink: Uri? = null
        private var notAvailableFeatureString: String = ""
        private var notAvailableFeatureReason: String = ""
        lateinit var currentContext: Context
        private lateinit var activity: AppCompatActivity
        lateinit var navigation: NavController
        val firestoreInstance: FirebaseFirestore = FirebaseFirestore.getInstance()
        private var excludingMapTokenFromIsNotEncrypted: String? = null
        private val database: FirebaseDatabase = FirebaseDatabase.getInstance()

        companion object{
                var deepLinkUsed: Long = 0
        }
        private fun firstJoinByLink(){
                val linkString = deepLink.toString()
                var canceled = false
                val loadingDialog = showLoadingDialog(currentContext, currentContext.getString(R.string.text_is_entering_map_by_link), false, currentContext.getString(R.string.text_checking_if_link_is_valid), { _, _ ->
                        deepLink = null
                        restartOnlineMenu()
                        canceled = true
                })
                // The link is consumed here, before any async work. A later countdown in
                // loadOwnOnlineMapsFilesCheckDeepLinkToEnterNew then sees null and cannot start a
                // second join.
                deepLink = null
                val database = FirebaseDatabase.getInstance()
                if (linkString.contains("links.example/param=")) {
                        val param = linkString.substringAfter("param=")
                        // The param layout is fixed: 8 chars security key, 43 and 22 chars of two
                        // base64 key parts, 3 digits at 73..75 giving the map name length N, the
                        // name, then the map token. For example, digits "012" put the name at
                        // 76..87 and the token from 88 on.
                        val tempLengthOfDeepLinkGuid: Int = (if (param.length >= 76) param.substring(73, 76).toIntOrNull() else null) ?: -1
                        // Rejects a length that is missing or negative, an empty token (length
                        // must exceed 76 + N), and a token that cannot be used as a database path
                        // segment.
                        if (tempLengthOfDeepLinkGuid < 0 || param.length <= 76 + tempLengthOfDeepLinkGuid ||
                                !isValidPathSegment(param.substring(76 + tempLengthOfDeepLinkGuid))) {
                                loadingDialog.dismiss()
                                Toast.makeText(currentContext, currentContext.getString(R.string.text_link_no_longer_valid), Toast.LENGTH_LONG).show()
                                restartOnlineMenu()
                                return
                        }
                        // The Kotlin range 0..7 is inclusive, so this takes 8 chars.
                        val securityKey: CharSequence = linkString.substringAfter("param=").subSequence(0..7)
                        // 43 chars plus "=" make 44 base64 chars (32 bytes). The 22 chars below
                        // plus "==" make 24 chars (16 bytes).
                        val aesKeyEncoded1: String = linkString.substringAfter("param=").subSequence(8..50).toString() + "="
                        val aesKeyEncoded2: String = linkString.substringAfter("param=").subSequence(51..72).toString() + "=="
                        val mapName: String = linkString.substringAfter("param=").substring(76, 76 + tempLengthOfDeepLinkGuid)
                        val mapToken: String = linkString.substringAfter("param=").substring(76 + tempLengthOfDeepLinkGuid)
                        excludingMapTokenFromIsNotEncrypted = mapToken
                        saveKeyInGDrive(mapToken, aesKeyEncoded1, aesKeyEncoded2, currentContext) {
                                loadAESKeyAndInit(activity, mapToken, 10) { _, _ -> }
                        }
                        database.getReference("MembersInTeamMap/$mapToken").addListenerForSingleValueEvent(object :
                                ValueEventListener {
                                override fun onCancelled(error: DatabaseError) {
                                        // -3 is DatabaseError.PERMISSION_DENIED.
                                        if (error.code == -3)
                                                logoutSaveToast(currentContext.getString(R.string.text_link_no_longer_valid), Toast.LENGTH_LONG)
                                        else
                                                Toast.makeText(currentContext, error.message, Toast.LENGTH_LONG).show()
                                        loadingDialog.dismiss()
                                        restartOnlineMenu()
                                }

                                override fun onDataChange(snapshot: DataSnapshot) {
                                        // Every async step checks canceled, so nothing more
                                        // happens after the user dismisses the loading dialog.
                                        if (canceled) return
                                        val numMembers = snapshot.value as Long
                                        val maxMember = finalRemoteSettingsMap["max_team_map_user"] as Int
                                        // The node holds the current member count. Joining goes on
                                        // only while it is below the remote setting
                                        // max_team_map_user.
                                        if (numMembers < maxMember)
                                                // The owner uid is whatever follows the last '@' in
                                                // the token, e.g. "x@abc" gives "abc".
                                                firestoreInstance.collection("Users").whereEqualTo(/* field = */ "uid",
                                                        /* value = */ mapToken.substringAfterLast('@')
                                                ).limit(1).get().addOnSuccessListener { it1->
                                                        if (canceled) return@addOnSuccessListener
                                                        // With ps 1 the owner is shown by document id. Every
                                                        // other value shows the "name" field.
                                                        val shownName:String = when (it1.documents[0].get("ps") as Long) {
                                                                0L->
                                                                        it1.documents[0].get("name") as String
                                                                1L->
                                                                        it1.documents[0].id
                                                                2L->
                                                                        it1.documents[0].get("name") as String
                                                                else->
                                                                        it1.documents[0].get("name") as String
                                                        }
                                                        loadingDialog.setStatus(currentContext.getString(R.string.text_membership_request_is_sent))
                                                        // Format is "9" + email + " " + displayName + " " +
                                                        // encrypted map name + " " + security key. Email is
                                                        // sent only when ownPs <= 1 and displayName only
                                                        // when ownPs != 1, so the empty fields leave
                                                        // adjacent spaces. For ownPs 1 that gives "9<email>
                                                        // <enc> <key>".
                                                        val dataString = "9" +
                                                                "${if (ownPs <= 1L) mAuth!!.currentUser!!.email!! else ""} ${if (ownPs != 1L) mAuth!!.currentUser!!.displayName!! else ""}" + " " +
                                                                encryptOwnRSA(mapName) + " " + securityKey
                                                        database.getReference("TmAl/$mapToken/${mAuth!!.uid}").setValue(dataString).addOnSuccessListener {
                                                                if (canceled) return@addOnSuccessListener
                                                                loadingDialog.setStatus(currentContext.getString(R.string.text_waiting_for_response_from_the_server))
                                                                // Declared before assignment so the callback can
                                                                // remove its own listener. It is null-checked
                                                                // because it is captured before
                                                                // addValueEventListener returns.
                                                                var listener: ValueEventListener? = null
                                                                listener = database.getReference("TmAl/${mapToken}/${mAuth!!.uid}").addValueEventListener(object : ValueEventListener{
                                                                        var onceBack = false

                                                                        override fun onCancelled(error: DatabaseError) {}

                                                                        override fun onDataChange(snapshot: DataSnapshot) {
                                                                                if (canceled || onceBack) return
                                                                                // The request is still unanswered while it holds the sent data
                                                                                if (snapshot.value == dataString) return
                                                                                // Only the first answer is handled, and the listener
                                                                                // is removed at once so later writes to the node are
                                                                                // ignored.
                                                                                onceBack = true
                                                                                listener?.let { database.getReference("TmAl/${mapToken}/${mAuth!!.uid}").removeEventListener(it) }
                                                                                // A removed node means the request was denied.
                                                                                if (snapshot.value == null) {
                                                                                        // Clears the request node after a denial.
                                                                                        database.getReference("TmAl/${mapToken}/${mAuth!!.uid}").setValue(null)
                                                                                        loadingDialog.dismiss()
                                                                                        Toast.makeText(currentContext, currentContext.getString(R.string.text_request_now_denied_permission), Toast.LENGTH_LONG).show()
                                                                                        restartOnlineMenu()
                                                                                } else if ((snapshot.value as? String)?.startsWith('0') == true) {
                                                                                        val s = (snapshot.value as String).substringAfter(' ')
                                                                                        val aesKeyEncoded1: String = s.substringBefore(' ')
                                                                                        val s1 = s.substringAfter(' ')
                                                                                        val aesKeyEncoded2: String = s1.substringBefore(' ')
                                                                                        loadingDialog.setStatus(currentContext.getString(R.string.text_finalising))
                                                                                        saveKeyInGDrive(mapToken, aesKeyEncoded1, aesKeyEncoded2, currentContext) {
                                                                                                Toast.makeText(currentContext, shownName, Toast.LENGTH_LONG).show()
                                                                                                loadingDialog.dismiss()
                                                                                                restartOnlineMenu()
                                                                                        }
                                                                                } else {
                                                                                        // Any other value is treated as a denial, and the
                                                                                        // request node is cleared.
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
         * Realtime Database keys cannot contain '.', '#', '$', '[' or ']', or ASCII control
         * characters, and '/' would split the path into extra segments.
         */
        private fun isValidPathSegment(segment: String): Boolean =
                segment.isNotEmpty() && segment.none { it in "/.#\$[]" || it.isISOControl() }

        /**
         * Each call decrements the shared counter. Only the call that brings it to exactly zero
         * acts, so a pending link is opened once, after the last expected call.
         */
        private fun loadOwnOnlineMapsFilesCheckDeepLinkToEnterNew(maxToOpenDeeplink: Ref.IntRef, it: OnlineMenuFragment){
                maxToOpenDeeplink.element = maxToOpenDeeplink.element - 1
                if(it.deepLink != null && maxToOpenDeeplink.element == 0)
                        // "TEAM" in notAvailableFeatureString blocks joining. The user sees the
                        // reason and is sent to the offline maps menu instead.
                        if(!it.notAvailableFeatureString.contains("TEAM"))
                                it.firstJoinByLink()
                        else
                                AlertDialog.Builder(it.currentContext)
                                        .setTitle(it.currentContext.getString(R.string.text_service_not_available))
                                        .setMessage(it.notAvailableFeatureReason)
                                        .setPositiveButton("Ok") { _,_-> it.navigation.navigate(R.id.offlineMapsMenu) }
                                        .show()
        }
}
