/*
 * Tests the online menu of MenuActivity against the back end the tests set up. It covers listing
 * the user's own online maps and uploading, opening, downloading and deleting private backups. It
 * also covers publishing, team map keys, server status, update prompts, visibility and logging
 * out. uid() signs in and straight out again to get the uid, and a test writes back-end data under
 * it before signedInMenu opens the menu and signs in. Maps are saved on the device with
 * saveLocalMap, uploaded through tapOption and tick, and found in the list by publicMaps and
 * backups. Back-end calls finish asynchronously, so the tests rely on waitFor.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.onlineMenu
import com.fenletec.toschit.mindmappingtool.AppTestSupport.destination
import com.fenletec.toschit.mindmappingtool.AppTestSupport.acceptFirstStart
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.start
import com.fenletec.toschit.mindmappingtool.AppTestSupport.texts
import com.fenletec.toschit.mindmappingtool.AppTestSupport.views
import com.fenletec.toschit.mindmappingtool.AppTestSupport.waitFor
import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding
import com.fenletec.toschit.mindmappingtool.menu.OnlineMenuFragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.BackendFolder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class OnlineMenuFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppTestSupport.setUpOnlineHost()
    }

    /** The uid the back end gives the Google account [email]. */
    private fun uid(email: String, name: String): String {
        val auth = FirebaseAuth.getInstance()
        // The tests rely on the back end giving the same uid when signedInMenu later signs in with
        // this account. That way, data written under it here is found by the menu.
        val uid = auth.signInWithCredential(GoogleAuthProvider.getCredential(AppTestSupport.idToken(email, name), null)).result.user.uid
        // Signing out again leaves the menu to start signed out.
        auth.signOut()
        return uid
    }

    /** The online menu chosen in the bottom navigation after a first start. */
    private fun openMenu(): MenuActivity {
        val activity = start().get()
        acceptFirstStart()
        activity.binding.mapLocationView.selectedItemId = R.id.onlineMenuFragment
        // idle lets the menu's start-up checks run. They may show a dialog or switch back to the
        // offline list.
        idle()
        return activity
    }

    /** The online menu, signed in as Ada, who lets the app keep its keys in her Drive. */
    private fun signedInMenu(): MenuActivity {
        val activity = openMenu()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        AppTestSupport.signIn(activity, "ada@example.org", "Ada")
        // The upload option gets its listener only after sign-in completes, and the list gains
        // children once it is drawn. Both are waited for because the calls are asynchronous.
        waitFor { onlineMenu(activity).binding.uploadPrivatesMapsOption.hasOnClickListeners() }
        waitFor { activity.findViewById<LinearLayout>(R.id.mapsListLL)!!.childCount > 0 }
        return activity
    }

    /** A map saved on the device with [items] as sub-items of its root, and a preview. */
    private fun saveLocalMap(name: String, fileName: String, items: List<String>) {
        val fields = createNewEmptyMap(name)
        for (item in items) {
            // Each new field takes the list's current size as its id and is hung under the root's
            // right children. For Rome and Paris, the root gains two children whose ids follow the
            // existing fields.
            fields.add(FieldData(fields.size, 0, 1, item, false))
            fields[0].rightChildIds.add(fields.last().id)
        }
        val preview = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The PNG preview is stored in the map's additional data so the rows can show it.
        saveMap(MindMap(name, fields, fileName).apply { additional[MAIndex.PreviewImage.index] = preview }, app)
    }

    /** Opens the upload button's options and taps [option]. */
    private fun tapOption(activity: MenuActivity, option: Int) {
        activity.findViewById<View>(R.id.uploadActionFab)!!.performClick()
        activity.findViewById<View>(option)!!.performClick()
        idle()
    }

    /** Ticks the entries of the shown multiple-choice dialog that start with [names], and confirms. */
    private fun tick(vararg names: String) {
        val list = dialog().listView
        for (i in 0 until list.adapter.count) {
            // Entries read "<name> (…", so matching on the name plus " (" keeps Trip from ticking
            // an entry named Trip2.
            if (names.any { (list.adapter.getItem(i) as CharSequence).startsWith("$it (") }) list.performItemClick(null, i, i.toLong())
        }
        // dialog() is read again after the ticks, and its positive button confirms the choice.
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
    }

    /** Trip and Garden, saved on the device and uploaded as private backups; the signed-in menu. */
    private fun uploadedBackups(): MenuActivity {
        saveLocalMap("Trip", "trip", listOf("Rome", "Paris"))
        saveLocalMap("Garden", "garden", listOf("Roses"))
        val activity = signedInMenu()
        tapOption(activity, R.id.uploadPrivatesMapsOption)
        tick("Trip", "Garden")
        // The upload is asynchronous and is done when both names show as backups.
        waitFor { backups(activity).keys == setOf("Trip", "Garden") }
        return activity
    }

    /** The public maps in the list, by their names. */
    private fun publicMaps(activity: MenuActivity): Map<String, MapItemBinding> =
        listed(activity).map { MapItemBinding.bind(it) }
            .filter { it.lastChangeText.text.startsWith(activity.getString(R.string.value_public_map_from, "")) }
            .associateBy { it.mapNameText.text.toString() }

    /** The private backups in the list, by their names. */
    private fun backups(activity: MenuActivity): Map<String, MapItemBinding> =
        listed(activity).map { MapItemBinding.bind(it) }
            .filter { it.lastChangeText.text.startsWith(activity.getString(R.string.value_private_map_from, "")) }
            .associateBy { it.mapNameText.text.toString() }

    /** The entries of the list of own online maps (the last child is the space below them). */
    private fun listed(activity: MenuActivity): List<View> {
        val list = activity.findViewById<LinearLayout>(R.id.mapsListLL)!!
        return (0 until list.childCount - 1).map { list.getChildAt(it) }
    }

    /** Adds [keywords] in the publish dialog, whose Publish is enabled only by the second, and publishes. */
    private fun addKeywordsAndPublish(activity: MenuActivity, publish: AlertDialog, vararg keywords: String) {
        for (keyword in keywords) {
            // Checked before each addition, so Publish must stay disabled until the last keyword
            // is in.
            assertFalse(publish.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
            views(publish.window!!.decorView).filterIsInstance<Button>().single { it.text == activity.getString(R.string.text_add_keyword) }.performClick()
            idle()
            val add = dialog()
            views(add.window!!.decorView).filterIsInstance<EditText>().single().setText(keyword)
            click(add, AlertDialog.BUTTON_POSITIVE)
        }
        click(publish, AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun signingInListsTheOwnOnlineMapsWithTheAdminMessage() {
        BackendFolder.file("remoteconfig.json").writeText("""{"team_map_is_beta": true}""")
        // A public map, an admin message and a linked team map are all stored under the user's uid
        // before the sign-in.
        val solarSystem = PublishMaps.publish("Solar System", listOf("Sun", "Planets", "Moons"), listOf("space", "astronomy"), "ada@example.org", "Ada")
        val uid = uid("ada@example.org", "Ada")
        FirebaseDatabase.getInstance().getReference("Users/$uid/messageFromAdmin/m1").setValue(mapOf("title" to "Hello", "message" to "Welcome back"))
        FirebaseDatabase.getInstance().getReference("Users/$uid/LinkedTeamMaps/AB12C@bob").setValue("trip")
        val activity = signedInMenu()
        val shown = listed(activity).map { texts(it) }
        // publicMaps and backups pick rows whose lastChangeText starts with the public or private
        // resource formatted with an empty argument. associateBy keeps the last row for a repeated
        // name.
        assertTrue(publicMaps(activity).containsKey("Solar System"))
        // The linked team map's row shows the key's part before '@', the stored file name and the
        // team map label.
        assertTrue(shown.any { it.containsAll(listOf("AB12C", "trip", activity.getString(R.string.text_linked_team_map))) })
        assertTrue(texts(dialog().window!!.decorView).containsAll(listOf("Hello", "Welcome back")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.teamMapIsBetaText)!!.visibility)
        assertEquals(R.id.onlineMenuFragment, destination(activity))

        // unsharing takes the public map off the list
        dialog().dismiss()
        // With the admin message dismissed, the dialog() after this tap is the delete question.
        publicMaps(activity).getValue("Solar System").deleteBut.performClick()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor { publicMaps(activity).isEmpty() }
        // and it is public no more: no document for the explorer, no map file
        assertFalse(FirebaseFirestore.getInstance().document("publicMaps/$solarSystem").get().result.exists())
        // A metadata lookup that does not succeed shows the file under the user's public folder is
        // gone.
        assertFalse(FirebaseStorage.getInstance().getReference("Users/$uid/public/Solar System").metadata.isSuccessful)
    }

    @Test
    fun privateBackupsAreUploadedOpenedAndDeleted() {
        val activity = uploadedBackups()
        assertNotNull(backups(activity).getValue("Trip").mapPreviewImg.drawable)

        // the map deleted on the device comes back from its backup, and opens in the editor
        app.deleteFile("trip.enmap")
        // Both the name and the file name leave allMaps, so the menu no longer counts the map as
        // on the device.
        activity.allMaps.removeAll(listOf("Trip", "trip"))
        backups(activity).getValue("Trip").root.performClick()
        // The editor is started for a result once the download is done.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val editor = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MainActivity::class.java.name, editor.component?.className)
        // Keeping the root and the fields with generation above zero gives the titles saved before
        // upload.
        assertEquals(listOf("Trip", "Rome", "Paris"), loadMap("trip", app).map.filter { it.id == 0 || it.generation > 0 }.map { it.title })
        // the editor opens it (and is closed, as a later change of the theme would recreate it)
        Robolectric.buildActivity(MainActivity::class.java, editor).setup().destroy()
        idle()

        Thread.sleep(800) // taps closer together count as one
        backups(activity).getValue("Garden").deleteBut.performClick()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor { backups(activity).keys == setOf("Trip") }
    }

    @Test
    fun aTeamMapKeyDriveCannotGiveHoldsUpNoBackupUpload() {
        saveLocalMap("Trip", "trip", listOf("Rome"))
        val activity = signedInMenu()
        // Stores a key id for a team map whose key the app cannot get, and loads it with an
        // ignored callback. The backup upload afterwards must still finish.
        FirebaseDatabase.getInstance().getReference("Users/${mAuth!!.uid}/encryptionKeyIds/AB12C@bob").setValue("gone")
        loadAESKeyAndInit(activity, "AB12C@bob", 10) { _, _ -> }
        idle()
        tapOption(activity, R.id.uploadPrivatesMapsOption)
        tick("Trip")
        waitFor { backups(activity).keys == setOf("Trip") }
    }

    @Test
    fun theKeysOfListedTeamMapsAreKeptOnTheDeviceAndThoseOfOthersDropped() {
        val uid = uid("ada@example.org", "Ada")
        FirebaseDatabase.getInstance().getReference("Users/$uid/LinkedTeamMaps/AB12C@bob").setValue("trip")
        val activity = signedInMenu()
        // Keys are kept in preferences named by the uid, as "<id>_iv" and "<id>_Key" pairs.
        val keys = activity.getSharedPreferences(uid, Context.MODE_PRIVATE)
        // commit writes at once, so the keys are there before the list is refreshed.
        keys.edit().putString("AB12C@bob_iv", "iv1").putString("AB12C@bob_Key", "key1")
            .putString("CD34E@bob_iv", "iv2").putString("CD34E@bob_Key", "key2").commit()
        // the list is shown again
        FirebaseDatabase.getInstance().getReference("Users/$uid/LinkedTeamMaps/AB12C@bob").setValue("journey")
        // Once the list refreshes, the key of the unlinked id is dropped while the linked id keeps
        // key1.
        waitFor { keys.getString("CD34E@bob_Key", null) == null }
        assertEquals("key1", keys.getString("AB12C@bob_Key", null))
    }

    @Test
    fun missingBackupsAreAllDownloaded() {
        val activity = uploadedBackups()
        // With both maps already on the device, downloading all only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.downloadAllPrivateMaps)
        idle()
        assertEquals(activity.getString(R.string.text_all_maps_on_device), ShadowToast.getTextOfLatestToast())

        for ((name, file) in listOf("Trip" to "trip", "Garden" to "garden")) {
            // Deleting the files and their allMaps entries makes both maps count as missing.
            app.deleteFile("$file.enmap")
            activity.allMaps.removeAll(listOf(name, file))
        }
        shadowOf(activity).clickMenuItem(R.id.downloadAllPrivateMaps)
        idle()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor { app.getFileStreamPath("trip.enmap").exists() && app.getFileStreamPath("garden.enmap").exists() }

        // a backup of a map that is on the device may be kept as a new map
        backups(activity).getValue("Trip").root.performClick()
        // The question appears asynchronously. The negative answer stores the backup as trip1, the
        // file name with 1 added, and leaves trip in place.
        waitFor { AppTestSupport.dialogs().isNotEmpty() && texts(dialog().window!!.decorView).contains(activity.getString(R.string.text_map_already_exist)) }
        click(dialog(), AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Trip", loadMap("trip1", app).name)
        assertTrue(app.getFileStreamPath("trip.enmap").exists())

        // a downloaded map opens in the editor from the list on the device
        activity.binding.mapLocationView.selectedItemId = R.id.offlineMapsMenu
        idle()
        val editor = AppTestSupport.openFromList(activity, "Garden")
        assertEquals(listOf("Garden", "Roses"), currentMap.map.filter { it.id == 0 || it.generation > 0 }.map { it.title })
        editor.destroy()
    }

    @Test
    fun aServerStatusOfAllKeepsTheOnlineMenuClosed() {
        // A ServerStatus with Where ALL closes the online menu with its reason. The app returns to
        // the offline list, and no activity is started for a result.
        FirebaseDatabase.getInstance().getReference("ServerStatus").setValue(mapOf("Where" to "ALL", "Reason" to "Maintenance until noon"))
        val activity = openMenu()
        assertTrue(texts(dialog().window!!.decorView).contains("Maintenance until noon"))
        assertEquals(R.id.offlineMapsMenu, destination(activity))
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun anOlderAppVersionIsAskedToUpdateBeforeGoingOnline() {
        // The required version comes from the remote config written before start. The menu shows
        // the update request and its reason, then goes back offline.
        BackendFolder.file("remoteconfig.json").writeText("""{"neededVersionForOnline": "1.8", "versionReason": "Maps now open faster."}""")
        val activity = openMenu()
        assertTrue(texts(dialog().window!!.decorView).containsAll(listOf(activity.getString(R.string.text_please_update), "Maps now open faster.")))
        assertEquals(R.id.offlineMapsMenu, destination(activity))
    }

    @Test
    fun theVisibilityStatusIsChangedAndTheUserLogsOut() {
        val activity = signedInMenu()
        shadowOf(activity).clickMenuItem(R.id.changeOnlineVisibilityStatus)
        idle()
        // Choosing position 3 without animation stores 3 as ps in the user document, read back as
        // a Long. The status line then shows the word_private text.
        views(dialog().window!!.decorView).filterIsInstance<Spinner>().single().setSelection(3, false)
        idle()
        waitFor { FirebaseFirestore.getInstance().document("Users/ada@example.org").get().result["ps"] == 3L }
        assertEquals("${activity.getString(R.string.word_visibility_status)} ${activity.getString(R.string.word_private)}",
            activity.findViewById<TextView>(R.id.VisibilitiyStatusOut)!!.text.toString())

        dialog().dismiss()
        shadowOf(activity).clickMenuItem(R.id.OnlineLogoutOption)
        idle()
        // Logout clears the Firebase user and the Google account and returns to the offline list.
        assertNull(mAuth!!.currentUser)
        assertNull(GoogleSignIn.getLastSignedInAccount(activity))
        assertEquals(R.id.offlineMapsMenu, destination(activity))
    }

    @Test
    fun theMapShownFirstIsPublished() {
        saveLocalMap("Solar", "solar", listOf("Sun", "Mercury", "Venus", "Earth", "Mars"))
        val activity = signedInMenu()
        tapOption(activity, R.id.uploadPublicMapOption)
        val publish = dialog()
        // The dialog's first shown entry reads "<name> (…", and its name part is what must appear
        // among the public maps.
        val shown = views(publish.window!!.decorView).filterIsInstance<Spinner>().single().selectedItem as String
        addKeywordsAndPublish(activity, publish, "Space", "Planets")
        waitFor { publicMaps(activity).containsKey(shown.substringBefore(" (")) }
    }

    @Test
    fun aPublishedMapIsFoundByTheExplorer() {
        saveLocalMap("Garden", "garden", listOf("Roses"))
        saveLocalMap("Solar", "solar", listOf("Sun", "Mercury", "Venus", "Earth", "Mars"))
        val activity = signedInMenu()
        tapOption(activity, R.id.uploadPublicMapOption)
        val publish = dialog()
        val shown = views(publish.window!!.decorView)
        val spinner = shown.filterIsInstance<Spinner>().single()
        fun choose(name: String) {
            // Picks the spinner entry whose text starts with the name and " (", without animation,
            // then lets the dialog react.
            spinner.setSelection((0 until spinner.count).first { (spinner.getItemAtPosition(it) as String).startsWith("$name (") }, false)
            idle()
        }
        // a map of fewer than five items can't be published
        choose("Garden")
        assertFalse(publish.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        // Garden has one item and Solar five, so Garden leaves Publish disabled and shows the
        // notice.
        assertEquals(View.VISIBLE, shown.filterIsInstance<TextView>().single { it.text == activity.getString(R.string.info_map_need_more_fields_to_share) }.visibility)

        choose("Solar")
        addKeywordsAndPublish(activity, publish, "Space", "Planets")
        waitFor { publicMaps(activity).containsKey("Solar") }
        // The toast confirms publishing after the row appears.
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.text_published) }

        activity.binding.mapLocationView.selectedItemId = R.id.onlineMapExplorerFragment
        idle()
        // Switching to the explorer keeps the signed-in session, and its search button is ready
        // once it has a listener.
        waitFor { activity.findViewById<View>(R.id.SearchButton)?.hasOnClickListeners() == true }
        activity.findViewById<EditText>(R.id.textInputField)!!.setText("solar")
        activity.findViewById<View>(R.id.SearchButton)!!.performClick()
        waitFor { activity.findViewById<View>(R.id.startNewSearchButton)!!.visibility == View.VISIBLE }
        val found = activity.findViewById<LinearLayout>(R.id.ResultLinearLayout)!!
        assertEquals(1, found.childCount)
        // The keywords typed as Space and Planets come back in lower case, each padded by two
        // spaces on both sides.
        assertTrue(texts(found.getChildAt(0)).containsAll(listOf("Solar", activity.getString(R.string.value_created_by, "Ada"), "  space    planets  ")))
    }
}
