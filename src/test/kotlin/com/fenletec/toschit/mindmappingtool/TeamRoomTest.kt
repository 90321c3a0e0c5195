/*
 * Robolectric tests of team rooms as the menu handles them: starting one, adding members, joining
 * through an access link, opening team maps from the list and leaving one. The helpers build on
 * each other: signedIn opens the online tab and signs in, startDialogWith fills the room's start
 * dialog, adasRoomAndLink starts Ada's room and makes its editor link, and bobOpensAdasLink opens
 * that link as Bob in a new menu. Tests read the Realtime Database through value() and Firestore
 * directly. They also read the global currentMap, which the menu and editor fill.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.onlineMenu
import com.fenletec.toschit.mindmappingtool.AppTestSupport.acceptFirstStart
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.texts
import com.fenletec.toschit.mindmappingtool.AppTestSupport.views
import com.fenletec.toschit.mindmappingtool.AppTestSupport.waitFor
import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding
import com.fenletec.toschit.mindmappingtool.menu.OnlineMenuFragment
import com.google.firebase.BackendFolder
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TeamRoomTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val database get() = FirebaseDatabase.getInstance()

    @Before
    fun setUp() {
        AppTestSupport.setUpOnlineHost()
        // The offline map "Trip" with Rome and Paris is what the start dialog's spinner later
        // picks by name.
        saveMap(AppTestSupport.mapWith("Trip", Triple(0, "Rome", false), Triple(1, "Paris", true)), app)
    }

    /** The online menu signed in as [email]; [activity] is the menu after a first start, else a new one. */
    private fun signedIn(email: String, activity: MenuActivity? = null, link: String? = null): MenuActivity {
        // An activity that is passed in is reused; with a link, a new menu is started by an
        // ACTION_VIEW intent; otherwise a new menu is started and its first-start dialog accepted.
        val menu = activity ?: link?.let { AppTestSupport.start(Intent(Intent.ACTION_VIEW, Uri.parse(it))).get() }
            ?: AppTestSupport.start().get().also { acceptFirstStart() }
        // With a link, the tab is left as the started menu sets it.
        if (link == null) menu.binding.mapLocationView.selectedItemId = R.id.onlineMenuFragment
        idle()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        // The shown name comes from the part before "@" with its first letter raised, so "bob"
        // becomes "Bob".
        AppTestSupport.signIn(menu, email, email.substringBefore('@').replaceFirstChar { it.uppercase() })
        // mapItems counts the spacer below the list too, so this waits for the list to be built,
        // not for a map to be in it.
        waitFor { onlineMenu(menu).binding.StartAPrivateTeamRoomOption.hasOnClickListeners() && mapItems(menu).isNotEmpty() }
        return menu
    }

    private fun logOut(activity: MenuActivity) {
        // Logs out through the options menu, then leaves the online tab, so the next signedIn's
        // selection of it is a change of tab.
        shadowOf(activity).clickMenuItem(R.id.OnlineLogoutOption)
        idle()
        activity.binding.mapLocationView.selectedItemId = R.id.offlineMapsMenu
        idle()
    }

    /** The entries of the list of own online maps (the last child is the space below them). */
    private fun mapItems(activity: MenuActivity): List<View> {
        // Before the online list exists, there are no entries.
        val list = activity.findViewById<LinearLayout>(R.id.mapsListLL) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Fails unless the account has signed in at least once, since its uid is read from its Users
     * document.
     */
    private fun uid(email: String) = FirebaseFirestore.getInstance().document("Users/$email").get().result["uid"] as String

    /** The value at [path] in the Realtime Database. */
    private fun value(path: String): Any? {
        // Unlike the editor test's read, a missing value and a listener that never fired both give
        // null here.
        var value: Any? = null
        database.getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /** Opens the start dialog of a team room and adds [member] by e-mail or key. */
    private fun startDialogWith(activity: MenuActivity, vararg members: String): AlertDialog {
        // The upload FAB opens the options, the start option opens the start dialog.
        activity.findViewById<View>(R.id.uploadActionFab)!!.performClick()
        activity.findViewById<View>(R.id.StartAPrivateTeamRoomOption)!!.performClick()
        idle()
        val start = dialog()
        for (member in members) {
            views(start.window!!.decorView).filterIsInstance<Button>().single { it.text == activity.getString(R.string.text_add_member) }.performClick()
            idle()
            // When adding is refused before an add dialog opens, the start dialog is still on top
            // and the member is skipped.
            if (dialog() === start) continue
            val add = dialog()
            views(add.window!!.decorView).filterIsInstance<EditText>().single().setText(member)
            click(add, AlertDialog.BUTTON_POSITIVE)
        }
        val maps = views(start.window!!.decorView).filterIsInstance<Spinner>().single()
        // Picks "Trip" by its name, not its position; without such an entry, first() throws.
        maps.setSelection((0 until maps.count).first { maps.getItemAtPosition(it) == "Trip" }, false)
        idle()
        return start
    }

    /** The team map "Trip" Ada starts alone, opened in her editor; its access link for editors. */
    private fun adasRoomAndLink(): Pair<MenuActivity, String> {
        val menu = signedIn("ada@example.org")
        // Confirms the start dialog with Ada as the only member.
        click(startDialogWith(menu), AlertDialog.BUTTON_POSITIVE)
        waitFor { shadowOf(menu).peekNextStartedActivityForResult() != null }
        val editor = Robolectric.buildActivity(MainActivity::class.java, shadowOf(menu).nextStartedActivityForResult.intent).setup().get()
        idle()
        shareMapByLink(editor, currentMap.accessId!!, null, "Ada")
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor { (currentMap.additional[MAIndex.PublicLink.index] as String).startsWith("1https://") }
        return Pair(menu, (currentMap.additional[MAIndex.PublicLink.index] as String).substring(1))
    }

    /** Ada's room and link as adasRoomAndLink makes them; after [beforeBob] (given the map's id), Bob opens the link in a new menu. */
    private fun bobOpensAdasLink(beforeBob: (String) -> Unit = {}): Pair<MenuActivity, String> {
        val (adasMenu, link) = adasRoomAndLink()
        val id = currentMap.accessId!!
        // Ada logs out before beforeBob runs, so any change it makes happens with nobody signed
        // in.
        logOut(adasMenu)
        beforeBob(id)
        // Zeroed before the link is opened, so a value left in this static state cannot carry
        // over.
        OnlineMenuFragment.setDeepLinkUsed(0L)
        return Pair(signedIn("bob@example.org", link = link), id)
    }

    /** Whether [activity] started the editor (other activities it started are passed over). */
    private fun editorStarted(activity: MenuActivity) = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .any { it.intent.component?.className == MainActivity::class.java.name }

    /** The maps in the list, by their names. */
    private fun listed(activity: MenuActivity) = mapItems(activity).filter { it.findViewById<View>(R.id.map_name_text) != null }
        .map { MapItemBinding.bind(it) }.associateBy { it.mapNameText.text.toString() }

    @Test
    fun bobJoinsByTheLinkAndOpensAdasMap() {
        val (menu, id) = bobOpensAdasLink()
        // A joined map is marked as a linked team map and lists Ada under its file name.
        waitFor { listed(menu)["Trip"]?.lastChangeText?.text == menu.getString(R.string.text_linked_team_map) }
        assertEquals("Ada", listed(menu).getValue("Trip").fileNameText.text)
        // Bob joins with level 1, and the room then counts two members.
        assertEquals(1L, value("TmAl/$id/${uid("bob@example.org")}"))
        assertEquals(2L, value("MembersInTeamMap/$id"))

        listed(menu).getValue("Trip").root.performClick()
        var intent: Intent? = null
        // Passes over other started activities until the editor's intent comes.
        waitFor { intent = shadowOf(menu).nextStartedActivityForResult?.intent; intent?.component?.className == MainActivity::class.java.name }
        // A joined team map has type 10, a room the user started has 11.
        assertEquals(10, currentMap.mapType)
        val editor = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        val shown = views(editor.binding.mainAppBar.mainContent.mapLayout).filterIsInstance<Button>().map { it.text.toString() }
        assertTrue(shown.containsAll(listOf("Trip", "Rome", "Paris")))
    }

    @Test
    fun aWrongSecurityKeyIsDenied() {
        // The link's key is overwritten before Bob opens it, so the check against it fails.
        val (menu, id) = bobOpensAdasLink { database.getReference("AccessLinks/IdToLink/$it/key").setValue("00000000") }
        waitFor { ShadowToast.showedToast(menu.getString(R.string.text_request_now_denied_permission)) }
        // A denied request leaves no TmAl entry and no list entry.
        assertEquals(null, value("TmAl/$id/${uid("bob@example.org")}"))
        assertEquals(null, listed(menu)["Trip"])
    }

    @Test
    fun aTeamRoomIsStartedWithAMemberAndOpensInTheEditor() {
        // Bob signs in once so his Users document exists before Ada adds him, then logs out.
        val menu = signedIn("bob@example.org")
        logOut(menu)
        signedIn("ada@example.org", menu)
        val start = startDialogWith(menu, "bob@example.org")
        // The member row shows name, address and [E] for an editor.
        assertTrue(texts(start.window!!.decorView).contains("Bob (bob@example.org) [E]"))
        click(start, AlertDialog.BUTTON_POSITIVE)
        waitFor { shadowOf(menu).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(menu).nextStartedActivityForResult.intent
        assertEquals(MainActivity::class.java.name, intent.component?.className)

        val id = currentMap.accessId!!
        assertEquals(11, currentMap.mapType)
        assertTrue(FirebaseFirestore.getInstance().document("TeamMaps/$id").get().result.exists())
        // Ada holds level 0 and Bob 1 in TmAl.
        assertEquals(0L, value("TmAl/$id/${uid("ada@example.org")}"))
        assertEquals(1L, value("TmAl/$id/${uid("bob@example.org")}"))
        // An encrypted key for the room is left under Bob's newEncryptionKeys.
        assertTrue(value("Users/${uid("bob@example.org")}/newEncryptionKeys/$id") is String)

        logOut(menu)
        signedIn("bob@example.org", menu)
        // Signed in again, Bob sees Ada's room in his list under her name.
        waitFor { listed(menu)["Trip"]?.fileNameText?.text == "Ada" }
    }

    @Test
    fun theMemberLimitAndAnUnknownMemberAreRefused() {
        // The limit is written to the remote config file before a menu starts; Ada counts as one
        // of the two.
        BackendFolder.file("remoteconfig.json").writeText("""{"max_team_map_user": 2}""")
        val menu = signedIn("bob@example.org")
        logOut(menu)
        signedIn("ada@example.org", menu)
        // An address with no Users document is refused with a toast, and the start dialog stays
        // open.
        val start = startDialogWith(menu, "nobody@example.org")
        assertTrue(ShadowToast.showedToast(menu.getString(R.string.text_user_does_not_exist)))
        // A second start dialog: Bob fits, and adding the third member is refused at the limit.
        startDialogWith(menu, "bob@example.org", "cy@example.org")
        assertTrue(ShadowToast.showedToast(menu.getString(R.string.value_max_team_map_member, "2")))
        assertEquals(listOf("Ada(ada@example.org) [A]", "Bob (bob@example.org) [E]"),
            texts(dialog().window!!.decorView).filter { it.endsWith("]") })
        // The first start dialog is still open underneath and is closed here.
        start.dismiss()
    }

    @Test
    fun anOwnTeamMapOpensFromTheList() {
        val menu = signedIn("ada@example.org")
        click(startDialogWith(menu), AlertDialog.BUTTON_POSITIVE)
        // This call also consumes the first editor start, so the later check sees only the start
        // that the tap causes.
        waitFor { editorStarted(menu) }
        waitFor { listed(menu)["Trip"]?.lastChangeText?.text == menu.getString(R.string.text_own_team_map) }
        // Map values are cleared, so the type 11 waited for below comes from opening the map from
        // the list.
        MainActivity.resetMapValues()

        listed(menu).getValue("Trip").root.performClick()
        waitFor { currentMap.mapType == 11 }
        assertTrue(editorStarted(menu))
        // Keeps the central field (id 0) and the fields of later generations, in map order.
        assertEquals(listOf("Trip", "Rome", "Paris"), currentMap.map.filter { it.id == 0 || it.generation > 0 }.map { it.title })
    }

    @Test
    fun bobLeavesAJoinedTeamMap() {
        val (menu, id) = bobOpensAdasLink()
        waitFor { listed(menu)["Trip"] != null }
        // A member document is written for Bob so that its removal can be checked.
        FirebaseFirestore.getInstance().document("TeamMaps/$id/Users/${uid("bob@example.org")}").set(mapOf("name" to "Bob"))
        Thread.sleep(800) // taps closer together count as one
        idle()
        // Taps the list entry's delete button, then confirms.
        listed(menu).getValue("Trip").deleteBut.performClick()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor { listed(menu)["Trip"] == null }
        assertTrue(!FirebaseFirestore.getInstance().document("TeamMaps/$id/Users/${uid("bob@example.org")}").get().result.exists())
        // Leaving removes the map from Bob's linked maps as well as deleting his member document.
        assertEquals(null, value("Users/${uid("bob@example.org")}/LinkedTeamMaps/$id"))
    }
}
