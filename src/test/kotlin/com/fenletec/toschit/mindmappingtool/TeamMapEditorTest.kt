/*
 * Robolectric tests of the team map editor, run against Firebase Auth, Firestore and the Realtime
 * Database. setUp builds one room per test the way the online menu does: Ben's account is created
 * on the back end with an RSA public key in Users, Ada signs in through the menu, and
 * loadAESKeyAndInit with an UploadTeamMapCallback starts the editor. The intent from that start is
 * used to build the MainActivity under test. Each test drives the editor's views and dialogs, then
 * checks what reached Firestore (the room document and its Changes collection) or the Realtime
 * Database. The tests also read globals the editor shares, such as currentMap, mAuth and
 * currentTeamMapAccessLevel.
 */
package com.fenletec.toschit.mindmappingtool

import android.graphics.Color
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.onlineMenu
import com.fenletec.toschit.mindmappingtool.AppTestSupport.acceptFirstStart
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.start
import com.fenletec.toschit.mindmappingtool.AppTestSupport.texts
import com.fenletec.toschit.mindmappingtool.AppTestSupport.views
import com.fenletec.toschit.mindmappingtool.AppTestSupport.waitFor
import com.fenletec.toschit.mindmappingtool.menu.OnlineMenuFragment
import com.fenletec.toschit.mindmappingtool.menu.UploadTeamMapCallback
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.security.KeyPairGenerator

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TeamMapEditorTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The MainActivity built in setUp from the intent the menu started, so it gets the same extras
     * the menu put into that intent.
     */
    private lateinit var editor: MainActivity
    /**
     * Room id of the form "<code>@<Ada's uid>"; every Firestore and Database path a test checks is
     * built from it.
     */
    private lateinit var accessId: String
    /**
     * Ben's uid as the back end gave it, used for his TmAl entry, his Users list and his member
     * document.
     */
    private lateinit var ben: String

    /**
     * Changes the current FirebaseAuth user as a side effect and returns that user's uid; tests
     * call it to switch accounts behind the open editor's back.
     */
    private fun signInBackEnd(email: String, name: String): String =
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(AppTestSupport.idToken(email, name), null)).result.user.uid

    /**
     * Ada starts a team room with Trip (Travel on the right), Ben as editor (who has signed in
     * before: his public key is in Users), as the online menu does; the room opens in her editor.
     */
    @Before
    fun setUp() {
        AppTestSupport.setUpOnlineHost()
        // This counter is static and outlives a test, so it is zeroed here to make each test's
        // count of online updates start at nothing; the every-tenth check in the first test counts
        // from this point.
        MainActivity.currentOnlineUpdates = 0
        ben = signInBackEnd("ben@example.org", "Ben")
        // Ben exists only on the back end; signing out leaves no user for the menu, so Ada can
        // sign in through its UI.
        FirebaseAuth.getInstance().signOut()
        // Only the public half of a fresh 2048-bit pair is kept, Base64 on one line (NO_WRAP); the
        // private key is dropped, so nothing encrypted for Ben can be read back in these tests.
        val benKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public.encoded, Base64.NO_WRAP)
        FirebaseFirestore.getInstance().document("Users/ben@example.org").set(mapOf("uid" to ben, "publicRSAKey" to benKey, "name" to "Ben", "ps" to 0L))

        val activity = start().get()
        acceptFirstStart()
        // Switching the bottom navigation to the online tab opens a dialog, which the next click
        // confirms.
        activity.binding.mapLocationView.selectedItemId = R.id.onlineMenuFragment
        idle()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        AppTestSupport.signIn(activity, "ada@example.org", "Ada")
        val menu = onlineMenu(activity)
        // The upload option gets its click listener only once the menu is ready, so this wait
        // marks the point where the room can be created.
        waitFor { menu.binding.uploadPrivatesMapsOption.hasOnClickListeners() }
        val ada = mAuth!!.uid!!
        accessId = "AB12C@$ada"
        // Ada goes in with an empty key and level 0L; Ben with his key and 1L, the level the info
        // screen later shows as editor.
        val members = mutableListOf(
            OnlineMenuFragment.UserAddingData(ada, "Ada", "ada@example.org", 0L, ""),
            OnlineMenuFragment.UserAddingData(ben, "Ben", "ben@example.org", 1L, benKey)
        )
        // Map type 11 is also passed to the callback; the map has the central field "Trip" and one
        // child, "Travel".
        loadAESKeyAndInit(activity, accessId, 11, UploadTeamMapCallback(AppTestSupport.mapWith("Trip", Triple(0, "Travel", false)), 11, menu, accessId, members))
        // The callback starts the editor asynchronously, so the test waits until an activity start
        // has been recorded.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        editor = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        idle()
    }

    /**
     * Fields are drawn as Buttons in the map layout, so their texts are the titles on screen.
     */
    private fun fieldTitles() = views(editor.binding.mainAppBar.mainContent.mapLayout).filterIsInstance<Button>().map { it.text.toString() }

    /** The value at [path] of the Database, null when there is none. */
    private fun read(path: String): Any? {
        // The "unread" start value tells a listener that never fired apart from a path with no
        // value, which gives null.
        var value: Any? = "unread"
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            // A cancelled read leaves the value at "unread".
            override fun onCancelled(error: DatabaseError) {}
        })
        // Running the looper delivers the single-value event before the value is returned.
        idle()
        return value
    }

    /**
     * Takes the task result directly, so the list is what Firestore holds once the preceding
     * idle() has run.
     */
    private fun changes() = FirebaseFirestore.getInstance().collection("TeamMaps/$accessId/Changes").get().result.documents

    /** Adds a sub-item to the central field through its actions. */
    private fun addSubItem(title: String) {
        // Fields use their ids as view ids; id 0 is the central field.
        editor.findViewById<Button>(0)!!.performClick()
        idle()
        val list = dialog().listView
        list.performItemClick(null, 0, 0L) // AddSubItem
        idle()
        // The add dialog has exactly one EditText; single() fails the test if that changes.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(title)
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun changesAreWrittenEncryptedAndEveryTenthReplacesTheStartMap() {
        addSubItem("Rome")
        // One added sub-item must produce exactly one change document.
        val written = changes().single()
        // The change's document id ends with "@" and the writer's uid.
        assertTrue(written.id.endsWith("@${mAuth!!.uid}"))
        assertEquals("AddField", written["type"])
        @Suppress("UNCHECKED_CAST")
        val field = written["field"] as HashMap<String, Any>
        // The stored title is not the plain text; decoding it with the map's current cipher must
        // give it back.
        assertNotEquals("Rome", field["title"])
        assertEquals("Rome", loadFieldDataFromHashMap(field, getCurrentCipherD(app, currentMap)).title)

        // With "Rome", these nine make ten changes in all since the counter was zeroed in setUp.
        for (i in 2..10) addSubItem("City $i")
        val startMap = FirebaseFirestore.getInstance().document("TeamMaps/$accessId").get().result
        @Suppress("UNCHECKED_CAST")
        val titles = (startMap["startMap"] as List<HashMap<String, Any>>).map { loadFieldDataFromHashMap(it, getCurrentCipherD(app, currentMap)).title }
        assertTrue(titles.containsAll(listOf("Travel", "Rome", "City 10")))
    }

    @Test
    fun aChangeWrittenByTheOtherAccountAppearsOnTheOpenMap() {
        // Ben's editor writes while he is signed in
        signInBackEnd("ben@example.org", "Ben")
        editor.writeTeamUpdate(ChangesTypes.AddField, FieldData(3, 0, 1, "Paris", false))
        // Ada is signed in again before idle() runs, so the change is delivered to her open editor
        // as one from another account.
        signInBackEnd("ada@example.org", "Ada")
        idle()
        assertTrue(fieldTitles().contains("Paris"))
        // The central field's right children now hold 3 after the existing 2.
        assertEquals(listOf(2, 3), currentMap.map[0].rightChildIds)

        // her own writes are not applied twice
        addSubItem("Rome")
        // Her own change also arrives through the Changes listener; one "Rome" on screen shows it
        // is not added a second time.
        assertEquals(1, fieldTitles().count { it == "Rome" })
    }

    @Test
    fun thePinnedViewAndTheMapsBackgroundAndScalingGoToTheTeam() {
        // The scale is set before the FAB is pressed, so the pinned view written with it carries
        // 1.5.
        currentMap.mapScale = 1.5f
        editor.binding.mainAppBar.fab.performClick()
        idle()
        // The changes are sorted by their Time values below; two milliseconds apart keeps those
        // values distinct and in order.
        Thread.sleep(2) // one change a millisecond
        editor.onNavigationItemSelected(editor.binding.navView.menu.findItem(R.id.mapBackground))
        idle()
        // The first button of the background dialog picks the colour that is checked as Color.RED
        // below.
        views(dialog().window!!.decorView).filterIsInstance<Button>().first().performClick()
        idle()
        Thread.sleep(2)
        editor.onNavigationItemSelected(editor.binding.navView.menu.findItem(R.id.generationScaling))
        idle()
        val written = changes().sortedBy { it["Time"] as Long }
        assertEquals(listOf("UpdateFabPosition", "UpdateMapBackground", "ChangeAdvancedOption"), written.map { it["type"] })
        // Firestore hands numbers back as Double or Long, so the Float 1.5 is compared as 1.5 and
        // the Int colour as a Long.
        assertEquals(listOf(1.5, Color.RED.toLong(), true), listOf(written[0]["mapScale"], written[1]["color"], written[2]["DGS"]))

        // opened again from the cloud (no view of its own, the start map's pinned view), it opens where it was pinned
        currentMap = currentMap.copy(mapScale = 0f, fabPosition = FabPosition())
        // Built without an intent, this activity opens currentMap as it now stands.
        val reopened = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(1.5f, reopened.binding.mainAppBar.mainContent.mapLayout.scaleX)
    }

    @Test
    fun leavingTheMapClearsTheOnlineStatus() {
        val uid = mAuth!!.uid!!
        // While the editor is open, the user's status entry holds the room id.
        assertEquals(accessId, read("UsersStatus/$uid"))
        editor.onBackPressed()
        waitFor { editor.isFinishing }
        // After leaving, the entry is the empty string rather than gone.
        assertEquals("", read("UsersStatus/$uid"))
    }

    @Test
    fun aSpectatorCanNoLongerEdit() {
        // Level 3 on the user's own TmAl entry is the level shown as spectator.
        FirebaseDatabase.getInstance().getReference("TmAl/$accessId/${mAuth!!.uid}").setValue(3L)
        idle()
        assertEquals(app.getString(R.string.value_new_access_level, app.getString(R.string.access_level_spectator)), ShadowToast.getTextOfLatestToast())
        // Field 2's button loses its click listener, so the spectator can no longer open its
        // actions.
        assertFalse(editor.findViewById<Button>(2)!!.hasOnClickListeners())
        // taken off the map: the entry is gone, and the editor stays as it is
        FirebaseDatabase.getInstance().getReference("TmAl/$accessId/${mAuth!!.uid}").removeValue()
        idle()
        // Removing the entry leaves the level at the last value received, 3.
        assertEquals(3L, currentTeamMapAccessLevel)
    }

    @Test
    fun theInfoScreenRenamesSharesAndManagesMembers() {
        // Returns every TextView of the info dialog, including its EditText and Buttons, which are
        // TextViews too.
        fun openInfo(): List<TextView> {
            editor.onNavigationItemSelected(editor.binding.navView.menu.findItem(R.id.teamMapInfo))
            idle()
            return views(dialog().window!!.decorView).filterIsInstance<TextView>()
        }
        var shown = openInfo()
        shown.filterIsInstance<EditText>().single().setText("Journey")
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals("Journey", currentMap.name)
        // Renaming writes exactly one change, of type MapRename.
        assertEquals("MapRename", changes().single()["type"])
        // Ben's list gets the name encrypted with his key
        assertTrue(read("Users/$ben/LinkedTeamMaps/$accessId/map").let { it is String && it != "Journey" })

        // an access link for editors
        shown = openInfo()
        // Taps the "create access link" entry, then confirms the dialog that follows.
        shown.first { it.text == app.getString(R.string.text_create_access_link) }.performClick()
        idle()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor { (currentMap.additional[MAIndex.PublicLink.index] as String).startsWith("1https://") }
        // shown was taken before the link existed, so this checks that the open info dialog
        // updated its own views.
        assertTrue(shown.any { it.text.startsWith("${app.getString(R.string.access_level_editor)}: https://") })
        assertEquals("linkChange", changes().last()["type"])
        // Closing the info dialog makes dialog() return the next one that opens.
        dialog().dismiss()

        // Ben becomes a spectator, then is removed
        openInfo().first { it.text == "Ben ben@example.org: ${app.getString(R.string.access_level_editor)}" }.performClick()
        idle()
        // Row 3 of the level spinner is written to TmAl as 3L, the level shown as spectator.
        views(dialog().window!!.decorView).filterIsInstance<Spinner>().single().setSelection(3, false)
        idle()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(3L, read("TmAl/$accessId/$ben"))

        openInfo().first { it.text == "Ben ben@example.org: ${app.getString(R.string.access_level_spectator)}" }.performClick()
        idle()
        // The neutral button takes Ben off the map: his TmAl entry and his member document are
        // both deleted.
        click(dialog(), AlertDialog.BUTTON_NEUTRAL)
        assertNull(read("TmAl/$accessId/$ben"))
        assertFalse(FirebaseFirestore.getInstance().document("TeamMaps/$accessId/Users/$ben").get().result.exists())
    }
}
