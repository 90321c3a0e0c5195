package com.fenletec.toschit.mindmappingtool

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.acceptFirstStart
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.start
import com.fenletec.toschit.mindmappingtool.AppTestSupport.waitFor
import com.google.firebase.BackendFolder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class LoginHandlerTest {
    @Before
    fun setUp() {
        AppTestSupport.setUpHost()
    }

    /** The menu, after Cleo signed in (with Drive) from the explorer, which holds the sign-in's result launcher. */
    private fun signedIn(): MenuActivity {
        val activity = start().get()
        acceptFirstStart()
        activity.binding.mapLocationView.selectedItemId = R.id.onlineMapExplorerFragment
        idle()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        AppTestSupport.signIn(activity, "cleo@example.org", "Cleo")
        // A click listener on the search button is the signal that the explorer finished its
        // sign-in.
        waitFor { activity.findViewById<View>(R.id.SearchButton)?.hasOnClickListeners() == true }
        return activity
    }

    @Test
    fun withDriveTheOwnKeyMadeAtTheFirstSignInComesBackAtTheNext() {
        val activity = signedIn()
        // The public key stored in the user's Firestore document at the first sign-in is kept to
        // test the key loaded later.
        val publicKey = FirebaseFirestore.getInstance().document("Users/cleo@example.org").get().result["publicRSAKey"] as String

        signOut(activity)
        // Signing out must drop the private key held in memory.
        assertNull(cipherD_own_RSA)
        var done = false
        // The second callback flips done; loadOwnKey asks for the private key to be fetched again.
        signInWithGoogle(activity, {}, { done = true }, loadOwnKey = true)
        idle()
        // The Drive explanation dialog comes before the account picker.
        assertTrue(AppTestSupport.texts(dialog().window!!.decorView).contains(activity.getString(R.string.text_drive_for_data_security)))
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        AppTestSupport.signIn(activity, "cleo@example.org", "Cleo")
        waitFor { done }
        // Encrypting with the first sign-in's public key and decrypting with the reloaded private
        // key proves both belong to one pair.
        assertEquals("a secret", decryptOwnRSA(encryptRSA(publicKey, "a secret")))
    }

    @Test
    fun theFirstKeyPairReplacesTheFilesLeftInDrive() {
        // Seeds Drive with one file, id "old", in the account's app data before any sign-in.
        BackendFolder.file("drive.json").writeText("""{"cleo@example.org": {"old": {"name": "key iv"}}}""")
        signedIn()
        // Exactly one file with a different id means the old file is gone and a new one was
        // written.
        waitFor { driveService!!.files().list().setSpaces("appDataFolder").execute().files.let { it.size == 1 && it[0].id != "old" } }
    }

    @Test
    fun withoutDriveTheKeptAccountSignsInWithoutThePicker() {
        val activity = signedIn()
        var done = false
        signInWithGoogle(activity, {}, { done = true }, requestGDrive = false)
        waitFor { done }
        // No activity started for a result means the account picker was never launched.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        assertEquals("cleo@example.org", mAuth!!.currentUser!!.email)
    }

    @Test
    fun aKeptGoogleAccountWithoutAFirebaseSessionSignsInToFirebaseAgain() {
        val activity = signedIn()
        FirebaseAuth.getInstance().signOut() // as when the Firebase sign-in failed
        var done = false
        signInWithGoogle(activity, {}, { done = true })
        idle()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        AppTestSupport.signIn(activity, "cleo@example.org", "Cleo")
        waitFor { done }
        assertEquals("cleo@example.org", mAuth!!.currentUser!!.email)
    }

    @Test
    fun aFailedFetchOrSaveOfAKeyIsRecordedWithoutACrash() {
        val activity = signedIn()
        val crashes = mutableListOf<Throwable>()
        // Uncaught exceptions from any thread are collected instead of ending the run. recorded()
        // returns on such a crash or once a log entry carries a throwable of the given type.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        fun recorded(type: Class<*>) = waitFor { crashes.isNotEmpty() || ShadowLog.getLogs().any { type.isInstance(it.throwable) } }

        // the own key's file is gone from Drive
        activity.getSharedPreferences(mAuth!!.uid!!, Context.MODE_PRIVATE).edit().clear().commit()
        // With this uid's preferences cleared, the own key's Database entry is pointed at a file
        // id that Drive does not hold.
        FirebaseDatabase.getInstance().getReference("Users/${mAuth!!.uid}/encryptionKeyIds/own").setValue("gone")
        loadOwnKey(activity)
        recorded(FileNotFoundException::class.java)

        // the Database cannot store the id of a new key's file
        BackendFolder.file("database.json.tmp").mkdirs()
        // The Database write of the new key's file id is expected to fail while its temp path is
        // blocked by a directory.
        saveKeyInGDrive("AB12C@cleo", "key", "iv", activity)
        recorded(DatabaseException::class.java)
        // recorded() also returns on a crash, so this checks that the waits ended through log
        // entries.
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
