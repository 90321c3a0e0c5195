package com.fenletec.toschit.mindmappingtool

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.BackendFolder
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Files
import java.security.Permission

/** Test helpers: a fresh back-end folder, the main looper, dialogs and the start-up answers. */
object AppTestSupport {
    class Exit(val status: Int) : SecurityException("exit $status")

    /**
     * What Android does before the app runs: the runtime's crash handler is in place and the
     * manifest's providers start. And a fresh back end.
     */
    fun setUpHost() {
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        System.setProperty(BackendFolder.PROPERTY, Files.createTempDirectory("backend").toString())
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.fenletec.toschit.mindmappingtool.firebaseinitprovider")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("Application settings", Context.MODE_PRIVATE)

    fun dialog(): AlertDialog = ShadowDialog.getShownDialogs().last { it.isShowing } as AlertDialog

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    fun start(intent: Intent? = null): ActivityController<MenuActivity> {
        val controller = Robolectric.buildActivity(MenuActivity::class.java, intent).setup()
        idle()
        return controller
    }

    /** The answers of a first start: terms of use, a birth date, the privacy policy. */
    fun acceptFirstStart() {
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        dialog().dismiss() // the hint on the age, shown over the date picker
        val birth = dialog()
        val picker = views(birth.window!!.decorView).filterIsInstance<DatePicker>().single()
        picker.updateDate(2000, 0, 15)
        click(birth, AlertDialog.BUTTON_POSITIVE)
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
    }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Runs [block], turning System.exit into [Exit]. */
    @Suppress("DEPRECATION")
    fun <T> catchingExit(block: () -> T): Exit? {
        val before = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw Exit(status)
        })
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
