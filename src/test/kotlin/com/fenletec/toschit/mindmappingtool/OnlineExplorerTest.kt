/*
 * Tests the online map explorer in MenuActivity against the back end the tests set up. It covers
 * signing in with Google, searching public maps by name and keyword, and opening a found or linked
 * map in the editor. It also covers the cases that keep a map or the whole explorer closed. setUp
 * publishes two maps through PublishMaps and keeps the access id of the first. startExplorer
 * reaches the explorer tab, signedInExplorer also confirms the first dialog and signs in, and
 * search fills the form and waits for the results.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.destination
import com.fenletec.toschit.mindmappingtool.AppTestSupport.acceptFirstStart
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.start
import com.fenletec.toschit.mindmappingtool.AppTestSupport.texts
import com.fenletec.toschit.mindmappingtool.AppTestSupport.waitFor
import com.fenletec.toschit.mindmappingtool.menu.OnlineMapExplorerFragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.BackendFolder
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class OnlineExplorerTest {
    /**
     * The access id returned by publish. Its part after the last '@' and the part before it build
     * the storage path and links below.
     */
    private lateinit var solarSystem: String

    @Before
    fun setUp() {
        AppTestSupport.setUpHost()
        solarSystem = PublishMaps.publish("Solar System", listOf("Sun", "Planets", "Moons"), listOf("space", "astronomy"), "ada@example.org", "Ada")
        PublishMaps.publish("Bread Baking", listOf("Flour", "Water", "Salt", "Yeast"), listOf("cooking", "bread"), "ada@example.org", "Ada")
        // Lets the publishing writes finish before any test starts the activity.
        idle()
    }

    private fun startExplorer(intent: Intent? = null): MenuActivity {
        val activity = start(intent).get()
        acceptFirstStart()
        // When an intent is given the tab is left alone, and those tests rely on the link to lead
        // to the explorer.
        if (intent == null) activity.binding.mapLocationView.selectedItemId = R.id.onlineMapExplorerFragment
        idle()
        return activity
    }

    /** The explorer, signed in as Ben, who lets the app keep its keys in his Drive. */
    private fun signedInExplorer(intent: Intent? = null): MenuActivity {
        val activity = startExplorer(intent)
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        AppTestSupport.signIn(activity, "ben@example.org", "Ben")
        // The search button gets its click listener once signing in is done, which marks a ready
        // explorer.
        waitFor { activity.findViewById<View>(R.id.SearchButton)?.hasOnClickListeners() == true }
        return activity
    }

    private fun search(activity: MenuActivity, name: String = "", keyword: String = ""): List<View> {
        // startNewSearchButton is visible only after a search. Tapping it then readies a new
        // search, and before the first search it is skipped.
        activity.findViewById<View>(R.id.startNewSearchButton)!!.takeIf { it.visibility == View.VISIBLE }?.performClick()
        activity.findViewById<EditText>(R.id.textInputField)!!.setText(name)
        activity.findViewById<EditText>(R.id.KeywordFilterInputText)!!.setText(keyword)
        activity.findViewById<View>(R.id.SearchButton)!!.performClick()
        // The same button turning visible marks the end of the search, so the results are read
        // only after it.
        waitFor { activity.findViewById<View>(R.id.startNewSearchButton)!!.visibility == View.VISIBLE }
        val results = activity.findViewById<LinearLayout>(R.id.ResultLinearLayout)!!
        return (0 until results.childCount).map { results.getChildAt(it) }
    }

    /** The editor, if the explorer started it (the device's sign-in screen was started before). */
    private fun startedEditor(activity: MenuActivity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == MainActivity::class.java.name }

    @Test
    fun theExplorerSignsInWithGoogleAndRegistersTheUser() {
        val activity = signedInExplorer()
        assertEquals("ben@example.org", mAuth!!.currentUser!!.email)
        // The user document is keyed by the account's email. It must hold the name and a non-empty
        // public key.
        val user = FirebaseFirestore.getInstance().document("Users/ben@example.org").get().result
        assertEquals("Ben", user["name"])
        assertTrue((user["publicRSAKey"] as String).isNotEmpty())
        assertEquals(R.id.onlineMapExplorerFragment, destination(activity))
    }

    @Test
    fun searchFindsPublicMapsByNameAndByKeyword() {
        val activity = signedInExplorer()
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        val byName = search(activity, name = "Solar System")
        assertEquals(1, byName.size)
        val shown = texts(byName[0])
        // Each keyword is shown padded by two spaces on both sides. So space and astronomy give
        // the exact text compared here.
        assertTrue(shown.containsAll(listOf("Solar System", activity.getString(R.string.value_created_by, "Ada"),
            activity.getString(R.string.value_items_count, "2"), "  space    astronomy  ")))
        assertNotNull(byName[0].findViewById<ImageView>(R.id.map_preview_img)!!.drawable)
        // The keyword filter matches "Bread" to the keyword "bread", and a name with no match
        // gives an empty list.
        assertEquals(listOf("Bread Baking"), search(activity, keyword = "Bread").map { texts(it)[0] })
        assertTrue(search(activity, name = "Moon Landing").isEmpty())
    }

    @Test
    fun withoutAFilterAllMapsAreListedWhenTheRemoteSettingAllows() {
        // The remote flag is written before start, so the explorer sees it when the empty search
        // runs.
        BackendFolder.file("remoteconfig.json").writeText("""{"can_show_all_maps_at_once": true}""")
        val activity = signedInExplorer()
        assertEquals(setOf("Solar System", "Bread Baking"), search(activity).map { texts(it)[0] }.toSet())
    }

    @Test
    fun aFoundMapOpensReadOnlyInTheEditor() {
        val activity = signedInExplorer()
        // The name is typed in lower case and still finds Solar System.
        search(activity, name = "solar system")[0].performClick()
        // Loading is asynchronous, so the test waits until currentMap holds mapType 100 before
        // looking for the editor.
        waitFor { currentMap.mapType == 100 }
        assertNotNull(startedEditor(activity))
        assertEquals(100, currentMap.mapType)
        assertEquals("Solar System", currentMap.name)
        assertEquals(solarSystem, currentMap.accessId)
        assertEquals("Ada", currentMap.publicName)
        assertTrue((currentMap.additional[MAIndex.PublicLink.index] as String).startsWith("https://links.example/"))
    }

    @Test
    fun aMapDisabledByAnAdminIsNotOpened() {
        // Published with disabledByAdmin set, so tapping it must start no editor and leave
        // currentMap.mapType at -1.
        PublishMaps.publish("Flat Earth", listOf("Edge"), listOf("earth"), "eve@example.org", "Eve", disabledByAdmin = true)
        val activity = signedInExplorer()
        search(activity, name = "flat earth")[0].performClick()
        idle()
        assertNull(startedEditor(activity))
        assertEquals(-1, currentMap.mapType)
    }

    @Test
    fun aPublicMapWhoseFileIsNoMapIsNotOpened() {
        // Overwrites the stored public map with plain text; an id such as abc@u1 maps to
        // storage/Users/u1/public/abc. Opening it must start no editor and show no dialog.
        BackendFolder.file("storage/Users/${solarSystem.substringAfterLast('@')}/public/${solarSystem.substringBeforeLast('@')}").writeText("no map")
        val activity = signedInExplorer()
        search(activity, name = "solar system")[0].performClick()
        idle()
        assertNull(startedEditor(activity))
        assertTrue(AppTestSupport.dialogs().isEmpty())
    }

    @Test
    fun aLinkToAMapNoLongerPublicLeavesOnlyTheNotice() {
        // deepLinkUsed lives on the fragment class and outlives a test, so it is reset before each
        // test that opens a link.
        OnlineMapExplorerFragment.deepLinkUsed = 0L
        // A link to an id whose part before '@' was never published.
        val activity = signedInExplorer(Intent(Intent.ACTION_VIEW, Uri.parse("https://maplinks.example/map=Gone@${solarSystem.substringAfterLast('@')}")))
        val notice = activity.getString(R.string.text_public_map_not_available_anymore, "Gone")
        waitFor { AppTestSupport.dialogs().any { texts(it.window!!.decorView).contains(notice) } }
        // Apart from blanks and the OK button, the notice must be the only text in any dialog.
        assertEquals(listOf(notice), AppTestSupport.dialogs().flatMap { texts(it.window!!.decorView) }.filter { it.isNotBlank() && it != "OK" })
    }

    @Test
    fun aMapLinkOpensThePublicMapDirectly() {
        OnlineMapExplorerFragment.deepLinkUsed = 0L
        // The public link is written to the document after publishing, so the test waits for it
        // before reading it.
        waitFor { FirebaseFirestore.getInstance().document("publicMaps/$solarSystem").get().result.contains("publicLink") }
        val link = FirebaseFirestore.getInstance().document("publicMaps/$solarSystem").get().result["publicLink"] as String
        val activity = signedInExplorer(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        waitFor { currentMap.mapType == 100 }
        assertNotNull(startedEditor(activity))
        assertEquals(solarSystem, currentMap.accessId)
        assertEquals(100, currentMap.mapType)
    }

    @Test
    fun aServerStatusNamingPublicMapsKeepsTheExplorerClosed() {
        // A ServerStatus whose Where is PUBLIC closes the explorer with the given reason. The app
        // then returns to the offline list and starts nothing for a result.
        FirebaseDatabase.getInstance().getReference("ServerStatus").setValue(mapOf("Where" to "PUBLIC", "Reason" to "Maintenance until noon"))
        val activity = startExplorer()
        assertTrue(texts(dialog().window!!.decorView).contains("Maintenance until noon"))
        assertEquals(R.id.offlineMapsMenu, destination(activity))
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun anOlderAppVersionIsAskedToUpdateBeforeGoingOnline() {
        // The required version is written to the remote config before start. The app is expected
        // to fall short of it, ask for an update with the reason, and stay offline.
        BackendFolder.file("remoteconfig.json").writeText("""{"neededVersionForOnline": "1.8", "versionReason": "Maps now open faster."}""")
        val activity = startExplorer()
        val shown = texts(dialog().window!!.decorView)
        assertTrue(shown.containsAll(listOf(activity.getString(R.string.text_please_update), "Maps now open faster.")))
        assertEquals(R.id.offlineMapsMenu, destination(activity))
    }

    @Test
    fun logOutSignsOutOfFirebaseAndGoogle() {
        val activity = signedInExplorer()
        shadowOf(activity).clickMenuItem(R.id.OnlineLogoutOption)
        idle()
        assertNull(mAuth!!.currentUser)
        // Logging out clears both the Firebase user and the last Google account, then shows the
        // offline list.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity))
        assertEquals(R.id.offlineMapsMenu, destination(activity))
    }
}
