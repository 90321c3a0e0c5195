package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileInputStream

/**
 * The host's part of starting the app, as Android does it: the launcher activity of the manifest is
 * created and resumed, the main looper runs, and what a user does is given as steps
 * (-Dsteps="click:Accept;date:2000-01-15;click:OK;menu:Licenses;type:My map;back"). After each
 * step the texts the screen shows are printed, and the last screen is saved as a PNG
 * (-Dpng=target/screen.png). -Ddata=<file> hands a map file to the launcher as intent data.
 * No app logic, no assertions. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private var activity: Activity? = null

    @Test
    fun start() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.fenletec.toschit.mindmappingtool.firebaseinitprovider")
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("data")?.takeIf { it.isNotEmpty() }?.let { path ->
            val uri = Uri.parse("content://files" + File(path).absolutePath)
            shadowOf(RuntimeEnvironment.getApplication().contentResolver)
                .registerInputStream(uri, FileInputStream(path))
            intent.action = Intent.ACTION_VIEW
            intent.data = uri
        }
        intent.setClass(RuntimeEnvironment.getApplication(), MenuActivity::class.java)
        activity = Robolectric.buildActivity(MenuActivity::class.java, intent).setup().get()
        settle()
        show("start")
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val arg = step.substringAfter(":", "")
            when (step.substringBefore(":")) {
                "click" -> find(arg)?.performClick() ?: println("! nothing shows \"$arg\"")
                "longclick" -> find(arg)?.performLongClick() ?: println("! nothing shows \"$arg\"")
                "type" -> (roots().flatMap { views(it) }.lastOrNull { it is EditText && it.isShown } as EditText?)?.setText(arg)
                "date" -> roots().flatMap { views(it) }.filterIsInstance<DatePicker>().lastOrNull()?.let {
                    val (y, m, d) = arg.split("-").map { s -> s.toInt() }
                    it.updateDate(y, m - 1, d)
                }
                "menu" -> {
                    val menu = shadowOf(activity).optionsMenu
                    (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title.toString() == arg }
                        ?.let { activity!!.onOptionsItemSelected(it) } ?: println("! no menu item \"$arg\"")
                }
                "back" -> dialog()?.onBackPressed() ?: activity!!.onBackPressed()
            }
            settle()
            show(step)
        }
        save(System.getProperty("png", "target/screen.png"))
    }

    /** Lets the main looper run, and follows an activity that was started, as Android would. */
    private fun settle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            val cls = next.component?.className?.let { Class.forName(it) } ?: return@repeat
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(cls as Class<Activity>, next).setup().get()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun roots(): List<View> = listOfNotNull(activity?.window?.decorView, dialog()?.window?.decorView)

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun find(text: String): View? = roots().reversed().flatMap { views(it) }
        .firstOrNull { it.isShown && it is TextView && it.text.toString().equals(text, ignoreCase = true) }

    private fun show(step: String) {
        println("== after $step: ${activity?.javaClass?.simpleName}${if (activity?.isFinishing == true) " (finishing)" else ""}")
        for (root in roots()) views(root).filterIsInstance<TextView>()
            .filter { it.isShown && it.text.isNotBlank() }.forEach { println("   ${it.text}") }
    }

    private fun save(path: String) {
        val w = 480
        val h = 800
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in roots()) {
            val isScreen = root === activity?.window?.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(if (isScreen) w else w - 40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, if (isScreen) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            canvas.save()
            if (!isScreen) canvas.translate(20f, ((h - root.measuredHeight) / 2).toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        File(path).also { it.absoluteFile.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: ${File(path).absolutePath}")
    }
}
