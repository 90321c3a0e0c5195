/*
 * Tests MenuActivity's start-up paths under Robolectric: the first-start questions, quitting at
 * the terms, the licences page without network, the crash report offered on the next start, and a
 * remote stop. Each test drives the activity through AppTestSupport's start, acceptFirstStart,
 * dialog, click and idle. It then checks the preferences, the started intents, the shown dialogs
 * or the data written to the database. An exit the app asks for is caught by catchingExit, so a
 * test can check its status instead of ending.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Intent
import android.net.ConnectivityManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.acceptFirstStart
import com.fenletec.toschit.mindmappingtool.AppTestSupport.catchingExit
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.prefs
import com.fenletec.toschit.mindmappingtool.AppTestSupport.start
import com.fenletec.toschit.mindmappingtool.AppTestSupport.views
import com.google.firebase.BackendFolder
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import android.net.NetworkInfo
import android.webkit.WebView

@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {
    @Before
    fun setUp() = AppTestSupport.setUpHost()

    @Test
    fun firstStartAsksTermsBirthAndPrivacyThenShowsMenu() {
        val activity = start().get()
        assertTrue(AppTestSupport.texts(dialog().window!!.decorView).contains(activity.getString(R.string.text_term_of_use)))
        acceptFirstStart()
        // idle runs the work that acceptFirstStart's answers posted, so the checks below see the
        // state after the menu has loaded.
        idle()
        assertTrue(activity.loaded)
        assertEquals(3, activity.binding.mapLocationView.menu.size())
        assertEquals("2000/01/15", prefs().getString("birth", ""))
        assertFalse(prefs().getBoolean("FirstStart", true))
    }

    @Test
    fun rejectingTheTermsEndsTheApp() {
        start()
        // catchingExit yields a nullable exit, so a tap that never exits fails the comparison with
        // 0.
        val exit = catchingExit { click(dialog(), AlertDialog.BUTTON_NEGATIVE) }
        assertEquals(0, exit?.status)
    }

    @Test
    fun licencesOpenOfflineWithoutNetwork() {
        val activity = start().get()
        acceptFirstStart()
        // The network is marked disconnected before the menu item is clicked, so the licences page
        // must come from content on the device.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
        )
        shadowOf(activity).clickMenuItem(R.id.show_licenses)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LicensesActivity::class.java.name, started.component?.className)
        assertEquals("license", started.getStringExtra("type"))
        // Robolectric only records the started intent, so the page is built from it here to read
        // its WebView content.
        val page = org.robolectric.Robolectric.buildActivity(LicensesActivity::class.java, started).setup().get()
        val data = shadowOf(page.findViewById<WebView>(R.id.licensesWebView)!!).lastLoadData.data
        // The WebView was given Base64 data without padding, so it is decoded before the text is
        // searched.
        assertTrue(String(android.util.Base64.decode(data, android.util.Base64.NO_PADDING)).contains("Apache License"))
    }

    @Test
    fun afterACrashTheNextStartOffersToSendAnOverview() {
        // A first run accepts the terms and ends, so the later starts skip the first-start
        // questions.
        start().also { acceptFirstStart() }.pause().stop().destroy()
        prefs().edit().putBoolean("useAnalytics", true).apply()
        val first = start()
        // These are written after start and before the crash, so the handler reads these values
        // when it runs.
        finalRemoteSettingsMap["restartInstantly"] = false
        finalRemoteSettingsMap["useATCOD"] = true
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        assertTrue(handler is AppExceptionHandler)
        // the licences open over the menu and close again before the crash
        first.pause()
        val licences = org.robolectric.Robolectric.buildActivity(LicensesActivity::class.java, Intent().putExtra("type", "license")).setup()
        first.stop()
        licences.pause()
        first.restart().resume()
        licences.stop().destroy()
        // The handler is called directly on the test thread. It records the crash in the
        // preferences as text ending in ";boom", the exception's message.
        catchingExit { handler.uncaughtException(Thread.currentThread(), RuntimeException("boom")) }
        assertTrue(prefs().getString("wasCrashedLast", "")!!.endsWith(";boom"))
        first.pause().stop().destroy()

        // A later start finds wasCrashedLast set, and the crash dialog is the one shown.
        start()
        val crashDialog = dialog()
        assertTrue(AppTestSupport.texts(crashDialog.window!!.decorView).contains(RuntimeEnvironment.getApplication().getString(R.string.text_crash_last_time)))
        views(crashDialog.window!!.decorView).filterIsInstance<EditText>().single().setText("opened a map")
        click(crashDialog, AlertDialog.BUTTON_POSITIVE)
        var reports: DataSnapshot? = null
        FirebaseDatabase.getInstance().getReference("crashReportOverviews").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { reports = snapshot }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        // single() fails unless the positive answer wrote exactly one report, holding the typed
        // overview and the exception message.
        val report = reports!!.children.single()
        assertEquals("opened a map", report.child("overview").value)
        assertEquals("boom", report.child("cause").value)
    }

    @Test
    fun aRemoteAbsoluteStopShowsItsMessageAndEndsTheApp() {
        BackendFolder.dir.mkdirs()
        // The remote settings are read from this file, so it is written before start.
        BackendFolder.file("remoteconfig.json").writeText("""{"AbsoluteStop": true, "fullStopMessage": "Stopped for repairs"}""")
        start()
        acceptFirstStart()
        val stop = dialog()
        assertTrue(AppTestSupport.texts(stop.window!!.decorView).contains("Stopped for repairs"))
        assertEquals(0, catchingExit { click(stop, AlertDialog.BUTTON_POSITIVE) }?.status)
    }
}
