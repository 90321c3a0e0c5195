/*
 * Helpers for the Robolectric tests of the app. They prepare a process the way a device start
 * does, run the main looper, answer dialogs and the Google sign-in screen, and build, save and
 * open maps. Nearly every helper ends with idle(), so work posted to the main thread has run
 * before the test reads any state. setUpHost runs first in each test: it sets the back-end folder,
 * starts Firebase through its init provider and signs everyone out. A typical test then calls
 * start, acceptFirstStart, saves maps and opens one from the menu's list.
 */
package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.fenletec.toschit.mindmappingtool.menu.OnlineMenuFragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.firebase.BackendFolder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Files
import java.security.Permission
import java.util.UUID

/** Test helpers: a fresh back-end folder, the main looper, dialogs and the start-up answers. */
object AppTestSupport {
    /**
     * Thrown by the security manager that catchingExit installs, and carries the status passed to
     * System.exit. Being a SecurityException, it stops the exit and unwinds to catchingExit
     * instead.
     */
    class Exit(val status: Int) : SecurityException("exit $status")

    /**
     * What Android does before the app runs: the runtime's crash handler is in place and the
     * manifest's providers start. And a fresh back end, with no account signed in.
     */
    fun setUpHost() {
        /**
         * Every uncaught exception on every thread is dropped without being printed.
         */
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        /**
         * Each call creates a new temporary directory, so no back-end data carries over from an
         * earlier test. The property is set before the provider below starts.
         */
        System.setProperty(BackendFolder.PROPERTY, Files.createTempDirectory("backend").toString())
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.fenletec.toschit.mindmappingtool.firebaseinitprovider")
        noAccountSignedIn()
    }

    /**
     * Runs every task on the main looper whose time has already come, without moving the looper's
     * clock forward.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper run, and background work post to it, until [done] (at most [seconds]). */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        // Multiplying by 1000L makes the deadline in milliseconds a Long, so a large seconds value
        // cannot overflow an Int.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // The deadline is only checked after done() has returned false, so a condition that is
            // already met never throws.
            if (System.currentTimeMillis() > end) throw AssertionError("still waiting after $seconds s")
            idle()
            // The short sleep gives background threads time to finish and post their results for
            // the next idle().
            Thread.sleep(10)
        }
    }

    /**
     * What a Google ID token carries (unsigned here): the account id, e-mail and name. The id is
     * made from the e-mail, so an account is the same in every run.
     */
    fun idToken(email: String, name: String): String {
        // Each part is JSON encoded as URL-safe Base64 with no padding and no line breaks, the way
        // JWT segments are encoded. The header's "alg" is "none", and the trailing dot leaves the
        // signature segment empty.
        fun part(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return part(JSONObject().put("alg", "none")) + "." + part(JSONObject().put("sub", accountId(email)).put("email", email).put("name", name)) + "."
    }

    /**
     * A name-based UUID of the e-mail: its upper 64 bits with the sign bit cleared. The decimal
     * string is therefore never negative, and the same e-mail always gives the same id.
     */
    private fun accountId(email: String) = (UUID.nameUUIDFromBytes(email.toByteArray()).mostSignificantBits and Long.MAX_VALUE).toString()

    /** No Google account and no Firebase user signed in, as on a fresh device (the sign-in libraries keep them per process). */
    fun noAccountSignedIn() {
        // Both sign-outs are started first, and idle() then lets their main-thread callbacks run.
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        FirebaseAuth.getInstance().signOut()
        idle()
    }

    /**
     * The device's Google account picker: answers the sign-in screen [activity] started, as the
     * user who picks [email] and grants what was asked. Like the library's sign-in screen, it keeps
     * the account as the last signed-in one and hands it back in the activity result.
     */
    fun signIn(activity: Activity, email: String, name: String = email.substringBefore('@')) {
        // Peeking leaves the request queued. The wait ends only once the activity has asked for
        // SignInHubActivity.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.component?.className == SignInHubActivity::class.java.name }
        // This call removes the request from the queue, so a later sign-in has to wait for a new
        // request.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The options come from the request's "config" bundle extra. The scopes granted below are
        // exactly the scopes requested there.
        val options = request.getBundleExtra("config")!!.getParcelable<SignInConfiguration>("config")!!.zba()
        // The account expires one hour from now, counted in epoch seconds and stored as a string.
        // The id and token both use the e-mail-based id, so they match each other.
        val account = GoogleSignInAccount.zab(JSONObject()
            .put("id", accountId(email))
            .put("tokenId", idToken(email, name)).put("email", email).put("displayName", name)
            .put("expirationTime", (System.currentTimeMillis() / 1000 + 3600).toString())
            .put("obfuscatedIdentifier", email).put("grantedScopes", JSONArray(options.scopes.map { it.scopeUri }))
            .toString())
        zbn.zbc(activity).zbe(options, account)
        // Delivers RESULT_OK for the request taken above, with the account in the
        // "googleSignInAccount" extra.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        idle()
    }

    /**
     * The same preferences file the app writes; the options test reads the expansion state from
     * it.
     */
    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("Application settings", Context.MODE_PRIVATE)

    /**
     * Returns the newest dialog that is still showing. It throws if no dialog is open or if that
     * dialog is not an AlertDialog.
     */
    fun dialog(): AlertDialog = ShadowDialog.getShownDialogs().last { it.isShowing } as AlertDialog

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * Depth first, in child order. Buttons and EditTexts are TextViews, so their texts are
     * included too.
     */
    fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * [which] is one of the AlertDialog.BUTTON_* constants. The idle() lets the dialog's handlers
     * and any dialog they open run before the caller looks again.
     */
    fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    fun start(intent: Intent? = null): ActivityController<MenuActivity> {
        // setup() takes the activity through create, start and resume and makes it visible. A null
        // intent gives the activity a default one.
        val controller = Robolectric.buildActivity(MenuActivity::class.java, intent).setup()
        idle()
        return controller
    }

    /** The answers of a first start: terms of use, a birth date, the privacy policy. */
    fun acceptFirstStart() {
        // Each step reads dialog() afresh, because each answer opens the next dialog: first the
        // terms, then the age hint, then the birth date, then the privacy policy.
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        dialog().dismiss() // the hint on the age, shown over the date picker
        val birth = dialog()
        val picker = views(birth.window!!.decorView).filterIsInstance<DatePicker>().single()
        // DatePicker months start at 0, so month 0 is January.
        picker.updateDate(2000, 0, 15)
        click(birth, AlertDialog.BUTTON_POSITIVE)
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
    }

    /** A map with the sub-items given as (parent id, title, on the left side), in the order of their ids. */
    fun mapWith(name: String, vararg fields: Triple<Int, String, Boolean>): MindMap {
        // In the tests the empty map holds fields 0 and 1, so the first triple gets id 2. Each
        // field's id is its index in the list. A parent must already be in the list, or first()
        // throws.
        val all = createNewEmptyMap(name)
        for ((parent, title, left) in fields) {
            val parentField = all.first { it.id == parent }
            // One generation below the parent. For example, a child of field 0 gets generation 1
            // and its own child gets 2.
            val field = FieldData(all.size, parent, parentField.generation + 1, title, left)
            if (left) parentField.leftChildIds.add(field.id) else parentField.rightChildIds.add(field.id)
            all.add(field)
        }
        // The file name is the name in lower case, so "Trip" is saved as "trip", the name the
        // tests later load.
        return MindMap(name, all, name.lowercase())
    }

    private fun navHost(activity: MenuActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView) as NavHostFragment

    /** The screen the menu's navigation shows. */
    fun destination(activity: MenuActivity) = navHost(activity).navController.currentDestination?.id

    /** The online menu the menu's navigation shows. */
    fun onlineMenu(activity: MenuActivity) = navHost(activity).childFragmentManager.fragments.first() as OnlineMenuFragment

    /** The menu after a first start with [maps] saved, and the editor of the first one opened from its list. */
    fun editorOf(vararg maps: MindMap): MainActivity {
        // Maps are saved only after the first start has been accepted. The menu is then recreated
        // so that its list shows them.
        val menu = start()
        acceptFirstStart()
        idle()
        maps.forEach { saveMap(it, menu.get()) }
        return openFromMenu(menu, maps[0].name)
    }

    /** The host of the online tests: no account signed in, the device's id set. */
    fun setUpOnlineHost() {
        // A fixed id, so every run sees the same device.
        setUpHost()
        // every device has one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6a7b8")
    }

    /** Taps the map named [name] in the menu's list and starts the editor it asks for. */
    fun openFromMenu(menu: ActivityController<MenuActivity>, name: String): MainActivity {
        // Recreating makes the menu rebuild its list, which now includes maps saved after it
        // started.
        menu.recreate()
        idle()
        return openFromList(menu.get(), name).get()
    }

    /** Taps the map named [name] in the list that [menu] shows and starts the editor it asks for. */
    fun openFromList(menu: MenuActivity, name: String): ActivityController<MainActivity> {
        // The last child of the list is left out. Only the other children are bound as map items
        // and matched by their shown name.
        val list = menu.findViewById<android.widget.LinearLayout>(R.id.mapsListLL)!!
        (0 until list.childCount - 1).map { com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding.bind(list.getChildAt(it)) }
            .first { it.mapNameText.text == name }.root.performClick()
        idle()
        // The editor is built from the intent the tap started, so it receives whatever that intent
        // carries.
        val editor = Robolectric.buildActivity(MainActivity::class.java, shadowOf(menu).nextStartedActivity).setup()
        idle()
        return editor
    }

    /**
     * The view comes first, then each child's subtree in order.
     */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Runs [block], turning System.exit into [Exit]. */
    @Suppress("DEPRECATION")
    fun <T> catchingExit(block: () -> T): Exit? {
        // The previous manager is restored in finally, even if the block throws something other
        // than Exit.
        val before = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check is allowed, so only System.exit is intercepted.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw Exit(status)
        })
        // Returns null when the block finishes without exiting, and the Exit when it called
        // System.exit.
        return try {
            block()
            null
        } catch (e: Exit) {
            e
        } finally {
            System.setSecurityManager(before)
        }
    }
}
