/*
 * Signs the user in with Google, turns that account into a Firebase Auth session and loads or
 * creates the user's record and RSA key. Login state lives in top-level variables that the rest of
 * the app reads. registerLoginHandlerForFragment must run first, because it creates the launcher
 * that signInWithGoogle uses. signInWithGoogle reuses an existing session or opens the Google
 * sign-in screen; that screen's result goes to firebaseAuthWithGoogle, which calls
 * updateUserProfile once Drive is set up. updateUserProfile reads Users/{email}, writes missing
 * fields and runs doAfter once a cipher is loaded. signOut clears this state and ends both
 * sessions.
 */
package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

const val RC_SIGN_IN = 9100
/**
 * Read with !! by firebaseAuthWithGoogle and updateUserProfile, so it must be assigned elsewhere
 * before a sign-in result arrives.
 */
var mAuth: FirebaseAuth? = null
var mGoogleAccount: GoogleSignInAccount? = null
/**
 * Holds "-1" until updateUserProfile replaces it with the user document's "key" field or with a
 * matching child key from Keys/.
 */
var ownPublicKey = "-1"
/**
 * Overwritten by updateUserProfile with the document's "ps" value, or with 0 for a user whose
 * document has no "ps".
 */
var ownPs: Long = 3L
var searchForUserCount = 0
/**
 * lateinit, so calling signInWithGoogle before registerLoginHandlerForFragment throws when it
 * tries to launch the sign-in screen.
 */
private lateinit var signInLauncher: ActivityResultLauncher<Intent>
/**
 * These three hold signInWithGoogle's arguments while the sign-in screen is open, because the
 * launcher's result callback cannot receive them directly and reads them with !!.
 */
private var onCanceledTemp: (() -> Unit)? = null
private var doAfterTemp: (() -> Unit)? = null
private var loadOwnKeyTemp: Boolean = false
/**
 * Set after the first "logged in as" toast and not reset in this file, so later silent sign-ins
 * stay quiet.
 */
var loggedInMessageShown = false
var currentOnlineMap: OnlineMapFile? = null
var currentTeamMapAccessLevel: Long = 10L
/**
 * Set by signOut and not cleared in this file.
 */
var isLoggingOut = false
var currentUser: FirebaseUser? = null
/**
 * Kept so that a new login or a found match can detach the Keys/ listener instead of leaving
 * several listeners active.
 */
private var keysListener: ValueEventListener? = null


// the deviceId uniquely identifies this device
lateinit var deviceId: String


/**
 * The launcher must be registered while the fragment is being created, before it starts, or
 * AndroidX throws. Its callback is shared by every later signInWithGoogle call and uses whatever
 * callbacks were stored last.
 */
fun registerLoginHandlerForFragment(activity: AppCompatActivity, fragment: Fragment) {
    signInLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            // getResult throws ApiException when sign-in fails or the user backs out. A null
            // account fails at !!. Both cases land in the catch block, which reports the error and
            // runs the stored cancel callback.
            try {
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!, activity, onCanceledTemp!!, doAfterTemp!!, loadOwnKeyTemp)
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.text_failed_to_login_to_firebase),
                    Toast.LENGTH_LONG
                ).show()
                recordException(e)
                onCanceledTemp!!()
            }
        }
}


/**
 * Clears the in-memory login and encryption state before ending the Firebase and Google sessions,
 * so no key or team-map secret outlives the user.
 */
fun signOut(activity: Activity){
    currentUser = null
    val googleSignInClient: GoogleSignInClient
    isLoggingOut = true

    //clean preferences of current user
    if (mAuth?.uid != null) {
        // The preferences file is named after the Firebase uid. It is cleared before FirebaseAuth
        // signs out, because the uid can no longer be read after that.
        val sharedPref = activity.getSharedPreferences(
            mAuth!!.uid, Context.MODE_PRIVATE
        )
        val editor = sharedPref.edit()
        editor.clear()
        editor.apply()
    }

    MainActivity.resetMapValues()

    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
        .requestEmail()
        .requestScopes(Scope("https://www.googleapis.com/auth/drive.appdata"))
        .requestProfile()
        .build()

    // With cipherD_own_RSA null again, the next updateUserProfile call waits until a key is loaded
    // or generated before it runs doAfter.
    cipherD_own_RSA = null
    cipherE_own_RSA = null
    isFirstSessionWithRSAKey = false
    currentTeamMapIv = null
    currentTeamMapKey = null

    // The client is built with the same options used at sign-in, so its signOut ends the matching
    // Google session and the next sign-in shows the account picker.
    googleSignInClient = GoogleSignIn.getClient(activity.applicationContext, gso)
    FirebaseAuth.getInstance().signOut()
    googleSignInClient.signOut()
}

fun signInWithGoogle(
    activity: AppCompatActivity,
    onCancelled: () -> Unit,
    doAfter: () -> Unit,
    loadOwnKey: Boolean = false,
    requestGDrive: Boolean = true,
) {
    // Google's cached account; null when nobody has signed in with Google on this device or after
    // googleSignInClient.signOut.
    mGoogleAccount = GoogleSignIn.getLastSignedInAccount(activity)

    // A Firebase session with no Google account cannot reach Drive, so it is dropped and sign-in
    // starts over with the same options.
    if (mAuth?.currentUser != null && mGoogleAccount == null) {
        signOut(activity)
        signInWithGoogle(activity, onCancelled, doAfter, loadOwnKey, requestGDrive)
        return
    }

    // Three-valued: null when there is no account or no granted scopes, otherwise whether the
    // Drive app-data scope was granted. The check below uses == true, so null counts as not
    // granted.
    val hasGDriveAPI = if (mGoogleAccount != null && mGoogleAccount?.grantedScopes != null) {
        mGoogleAccount!!.grantedScopes
            .contains(Scope("https://www.googleapis.com/auth/drive.appdata"))
    } else null


    if (requestGDrive) {
        // Drive is already granted and Firebase is signed in, so the sign-in screen is skipped. The
        // toast is shown once per process because loggedInMessageShown is never reset here.
        if (hasGDriveAPI == true && mAuth?.currentUser != null) {
            initGDriveAPI(activity, mGoogleAccount!!) {
                updateUserProfile(mGoogleAccount!!, activity, doAfter, loadOwnKey)
                if (!loggedInMessageShown) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.text_logged_in_as) + mAuth!!.currentUser!!.displayName,
                        Toast.LENGTH_LONG
                    ).show()
                    loggedInMessageShown = true
                }
            }
        } else {
            // Logged only if analytics is enabled.
            if (useAnalytics) {
                firebaseAnalytics?.logEvent("showGDriveInfo", null)
            }

            // The dialog cannot be dismissed by back or by an outside touch, so the user must
            // choose OK, which starts sign-in with the Drive scope, or Cancel, which calls
            // onCancelled without any sign-in attempt.
            AlertDialog.Builder(activity)
                .setPositiveButton(R.string.word_ok) { _, _ ->

                    if (useAnalytics) {
                        firebaseAnalytics?.logEvent("GDriveInfoAccepted", null)
                    }
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .requestScopes(Scope("https://www.googleapis.com/auth/drive.appdata"))
                        .requestProfile()
                        .build()
                    val signInIntent = GoogleSignIn.getClient(activity, gso).signInIntent
                    // Stored before launch because the launcher callback reads them with !! when
                    // the result comes back.
                    onCanceledTemp = onCancelled
                    doAfterTemp = doAfter
                    loadOwnKeyTemp = loadOwnKey
                    signInLauncher.launch(signInIntent)
                }
                .setNegativeButton(R.string.word_cancel) { _, _ ->
                    if (useAnalytics) {
                        firebaseAnalytics?.logEvent("CancelLoginOnGDriveInfo", null)
                    }
                    onCancelled()
                }
                .setMessage(activity.getString(R.string.text_need_access_to_g_drive))
                .setTitle(activity.getString(R.string.text_drive_for_data_security))
                .setCancelable(false)
                .show().setCanceledOnTouchOutside(false)
        }


    } else {
        // Without Drive, an existing Google account with a Firebase session is reused with no
        // sign-in screen. setUserValue is false, so currentUser is left as it was.
        if (mGoogleAccount != null && mAuth?.currentUser != null) {
            updateUserProfile(mGoogleAccount!!, activity, doAfter, loadOwnKey, false)
            if (!loggedInMessageShown) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.text_logged_in_as) + mAuth!!.currentUser!!.displayName,
                    Toast.LENGTH_LONG
                ).show()
                loggedInMessageShown = true
            }
        } else {
            // These options omit the Drive scope, but the result still goes through
            // firebaseAuthWithGoogle, which calls initGDriveAPI.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .build()
            val signInIntent = GoogleSignIn.getClient(activity, gso).signInIntent


            onCanceledTemp = onCancelled
            doAfterTemp = doAfter
            loadOwnKeyTemp = loadOwnKey

            signInLauncher.launch(signInIntent)
        }
    }
}

/**
 * Exchanges the Google ID token for a Firebase credential. Because the listener is bound to the
 * activity, it is dropped if the activity stops before the task completes.
 */
private fun firebaseAuthWithGoogle(
    acct: GoogleSignInAccount,
    activity: AppCompatActivity,
    onCanceled: () -> Unit,
    doAfter: () -> Unit,
    loadOwnKey: Boolean = false,
) {
    val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
    mAuth!!.signInWithCredential(credential)
        .addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                // Firestore work waits until Drive is initialised, and the success toast appears
                // only after updateUserProfile has been started.
                initGDriveAPI(activity, acct) {
                    updateUserProfile(acct, activity, doAfter, loadOwnKey)
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.text_successfully_registered_with_firebase),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } else {
                Toast.makeText(
                    activity,
                    "Failed to login to firebase",
                    Toast.LENGTH_LONG
                ).show()

                // A failed task may carry no exception, so only a non-null one is recorded before
                // the cancel callback runs.
                if (task.exception != null) {
                    recordException(task.exception!!)
                }
                onCanceled()

            }
        }
}

/**
 * Reads Users/{email} and chooses a path. A complete, matching record means the user needs nothing
 * written. Anything else updates the Firebase profile and rewrites the document, creating an RSA
 * key pair for a new user. With setUserValue false, currentUser keeps its old value. doAfter runs
 * on the UI thread on every path that succeeds.
 */
private fun updateUserProfile(
    acct: GoogleSignInAccount,
    activity: AppCompatActivity,
    doAfter: () -> Unit,
    loadOwnKey: Boolean,
    setUserValue: Boolean = true,
) {
    val db = FirebaseFirestore.getInstance()
    var ps: Long
    val collection = db.collection("Users")
    collection.document(mAuth!!.currentUser!!.email!!).get()
        .addOnSuccessListener { userDoc ->

            val firebaseUser = FirebaseAuth.getInstance().currentUser

            if (setUserValue) {
                currentUser = firebaseUser
            }


            // The fast path needs the stored name to equal the Google display name. For example, a
            // user with ps = 2 gets "" written as name below, so the comparison fails and the full
            // path runs at every login.
            if (userDoc.exists() && acct.displayName!! == userDoc.get("name") as String
                && userDoc.contains("ps") && userDoc.contains("publicRSAKey")
            ) {

                //important <- currentUser is the one that is ready to use. currently logged in user
                if (loadOwnKey) {
                    // Starts loading the own key and shows a dialog. A background coroutine waits
                    // for the cipher, then copies "key" and "ps" into ownPublicKey and ownPs
                    // before switching back to the UI thread.
                    val loadingDialog =
                        showLoadingDialog(activity, "Is downloading encryption Key")
                    loadOwnKey(activity)
                    GlobalScope.launch {
                        while (cipherD_own_RSA == null) {
                            // wait until the cipher has been loaded in loadOwnKey(activity)
                        }
                        ownPublicKey = userDoc.get("key") as String
                        ownPs = userDoc.get("ps") as Long
                        activity.runOnUiThread {
                            loadingDialog.dismiss()
                            doAfter()
                        }
                    }
                } else {
                    // Without loadOwnKey, doAfter runs at once and ownPublicKey and ownPs keep
                    // their current values.
                    doAfter()
                }
                return@addOnSuccessListener
            }



            // The document is written only inside this update's success branch, so a failed
            // profile update leaves Firestore unchanged.
            val profileUpdates = UserProfileChangeRequest.Builder()
                .setDisplayName(acct.displayName)
                .setPhotoUri(acct.photoUrl).build()

            firebaseUser!!.updateProfile(profileUpdates)
                .addOnCompleteListener { updateTask ->
                    if (updateTask.isSuccessful) {

                        // A document without "ps" counts as 0, which later decides whether the
                        // display name is stored.
                        ps = if (userDoc.exists() && userDoc.contains("ps")) {
                            userDoc.get("ps") as Long
                        } else {
                            0
                        }

                        // A missing field and a null field both become "". The later snapshot
                        // listener treats "" as no key yet.
                        val key: String =
                            if (userDoc.exists() && userDoc.contains("key")) {
                                (userDoc.get("key") as String?) ?: ""
                            } else {
                                ""
                            }

                        var publicRSAKey =
                            if (userDoc.exists() && userDoc.contains("publicRSAKey")) {
                                userDoc.get("publicRSAKey") as String
                            } else {
                                null
                            }

                        // A stored public key means the user is returning, so their key is fetched
                        // and the loading dialog is shown. New users get no dialog.
                        val loadingDialog: LoadingDialogInterface? =
                            if (publicRSAKey != null) { // only exists if the user has previously registered
                                loadOwnKey(activity)
                                showLoadingDialog(
                                    activity,
                                    "Is downloading encryption Key"
                                )
                            } else {
                                null
                            }

                        if (publicRSAKey == null) {
                            // Only a user with no stored public key reaches this. The new public
                            // key goes into the document, and isFirstSessionWithRSAKey stays true
                            // until signOut.
                            val rsa = generateRSAKey(activity)
                            isFirstSessionWithRSAKey = true
                            publicRSAKey = rsa.publicKey
                        }


                        // set() below replaces the whole document with these five fields. The name
                        // is the display name only when ps is 0; for example, ps = 0 stores the
                        // name and ps = 1 stores "".
                        val userFields = hashMapOf(
                            "publicRSAKey" to publicRSAKey,
                            "ps" to ps,
                            "key" to key,
                            "name" to if (ps == 0L) {
                                acct.displayName!!
                            } else {
                                ""
                            },
                            "uid" to mAuth!!.uid!!
                        )
                        // Set right away from the document values, so ownPublicKey may be "" until
                        // a Keys/ match or the snapshot listener supplies a key.
                        ownPs = ps
                        ownPublicKey = key

                        val database =
                            FirebaseDatabase.getInstance()

                        //Check if fetchKeyFromDatabaseAndUpload settings is set to true
                        if (finalRemoteSettingsMap["fetchKeyFromDatabaseAndUpload"] as Boolean) {
                            // Finds the child of Keys/ whose value equals the user's email. That
                            // child's key becomes ownPublicKey and is copied into the user's "key"
                            // field. The listener of an earlier login is removed first.
                            keysListener?.let { database.getReference("Keys/").removeEventListener(it) }
                            keysListener = database
                                .getReference("Keys/")
                                .orderByValue()
                                .equalTo(
                                    mAuth!!.currentUser!!.email!!
                                )
                                .limitToFirst(1)
                                .addValueEventListener(
                                    object : ValueEventListener {

                                        override fun onCancelled(error: DatabaseError) {
                                            recordException(error.toException())
                                            Toast.makeText(
                                                activity,
                                                "Error: " + error.message,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }


                                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                                            // The query is limited to one child, so the loop takes
                                            // that child's key. The listener is then removed, so
                                            // it fires at most once after a match. With no match,
                                            // it stays attached and fires when a matching entry
                                            // appears.
                                            if (dataSnapshot.exists()) {
                                                if (dataSnapshot.value != null) {
                                                    var key = ""
                                                    dataSnapshot.children.forEach {
                                                        key = it.key!!
                                                    }

                                                    database.getReference("Keys/").removeEventListener(keysListener!!)
                                                    ownPublicKey = key
                                                    // A failed write is recorded but does not change
                                                    // ownPublicKey, which already holds the found key.
                                                    db.collection("Users").document(mAuth!!.currentUser!!.email!!).update("key", ownPublicKey)
                                                        .addOnFailureListener {
                                                            recordException(it)
                                                        }
                                                }
                                            }
                                        }
                                    })
                        }



                        // Runs alongside the Keys/ lookup. Because this set may complete after the
                        // update above, the two writes to "key" can land in either order.
                        db.collection("Users")
                            .document(mAuth!!.currentUser!!.email!!)
                            // Add a new document with public rsa key.
                            // The old key will be overwritten
                            .set(userFields)
                            .addOnSuccessListener {
                                // This listener is attached only if the document had no key before
                                // the set above. The first snapshot carries the "" just written
                                // and is ignored; the listener removes itself when a non-empty key
                                // arrives, for example from the Keys/ update.
                                if (!userDoc.exists() || !userDoc.contains("key")) {
                                    // Listen for realtime changes in the users -> email document
                                    var listener: ListenerRegistration? = null
                                    // listener is declared before it is assigned so that the
                                    // callback can remove its own registration.
                                    listener = db.collection("Users")
                                        .document(mAuth!!.currentUser!!.email!!)
                                        .addSnapshotListener { snapshot, e ->
                                            if (e == null) {
                                                if (snapshot != null && snapshot.exists()) {
                                                    if (snapshot.get("key") != "") {
                                                        listener?.remove()
                                                        ownPublicKey =
                                                            snapshot.get("key") as String
                                                    }
                                                }
                                            }
                                        }
                                }
                            }
                            .addOnFailureListener { e ->
                                Toast.makeText(
                                    activity,
                                    "Error: " + e.message,
                                    Toast.LENGTH_SHORT
                                ).show()
                                recordException(e)
                            }

                        // Reloads the Firebase user so the display name and photo written above
                        // can be read from it. The result is not awaited.
                        mAuth!!.currentUser?.reload()


                        // On both the returning and the new-user path, doAfter runs only once
                        // cipherD_own_RSA is non-null. loadingDialog is null for new users.
                        GlobalScope.launch {
                            while (cipherD_own_RSA == null) {
                                // wait until the cipher has been loaded in loadOwnKey(activity)
                            }
                            activity.runOnUiThread {
                                loadingDialog?.dismiss()
                                doAfter()
                            }

                        }

                    } else {
                        // A failed profile update shows the message and records it. Neither
                        // doAfter nor a cancel callback runs on this path.
                        Toast.makeText(
                            activity,
                            updateTask.exception?.message,
                            Toast.LENGTH_LONG
                        ).show()

                        if (updateTask.exception != null) {
                            recordException(updateTask.exception!!)
                        }
                    }
                }
        }.addOnFailureListener { e ->
            Toast.makeText(
                activity,
                "Error: " + e.message,
                Toast.LENGTH_SHORT
            ).show()
            // A failed read of the user document also ends without calling doAfter.
            recordException(e)
        }
}

const val keyWordSlash = "<<\\slash\\>>"
const val keyWordPoint = "<<\\point\\>>"

const val startedByLinkKey = "startedByLink-hsdgczshg"
/**
 * Set only when updateUserProfile generates a new key pair, and reset by signOut.
 */
var isFirstSessionWithRSAKey = false
