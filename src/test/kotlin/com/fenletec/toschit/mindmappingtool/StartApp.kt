package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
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
 * (-Dsteps="click:Accept;date:2000-01-15;click:OK;menu:Licenses;type:My map;drag:-80,0;pinch:2;wait:5;back"). After each
 * step the texts the screen shows are printed, and the last screen is saved as a PNG
 * (-Dpng=target/screen.png). -Ddata=<file> hands a map file to the launcher as intent data,
 * -Dlink=<url> a link. A Google sign-in screen the app opens is the device's: it stays open until a
 * step "signin:<e-mail>" picks that account.
 * No app logic, no assertions. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private var activity: Activity? = null
    /** The activities below the shown one, each with the intent it started the next one with. */
    private val below = mutableListOf<Pair<Activity, Intent>>()
    /** The text field last clicked: "type" writes there while it is shown, else into the last one shown. */
    private var field: EditText? = null

    @Test
    fun start() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.fenletec.toschit.mindmappingtool.firebaseinitprovider")
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        // a device has an id of its own
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6a7b8")
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("data")?.takeIf { it.isNotEmpty() }?.let { path ->
            val uri = Uri.parse("content://files" + File(path).absolutePath)
            shadowOf(RuntimeEnvironment.getApplication().contentResolver)
                .registerInputStream(uri, FileInputStream(path))
            intent.action = Intent.ACTION_VIEW
            intent.data = uri
        }
        System.getProperty("link")?.takeIf { it.isNotEmpty() }?.let { link ->
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(link)
        }
        intent.setClass(RuntimeEnvironment.getApplication(), MenuActivity::class.java)
        activity = Robolectric.buildActivity(MenuActivity::class.java, intent).setup().get()
        settle()
        show("start")
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val arg = step.substringAfter(":", "")
            when (step.substringBefore(":")) {
                "click" -> find(arg)?.let { row -> (row.parent as? android.widget.AdapterView<*>)?.let { list -> list.getPositionForView(row).let { list.performItemClick(row, it, list.getItemIdAtPosition(it)) } } ?: tapped(row).let { if (it is EditText) { field = it; it.requestFocus() } else it.performClick() } } ?: println("! nothing shows \"$arg\"")
                "longclick" -> find(arg)?.performLongClick() ?: println("! nothing shows \"$arg\"")
                "type" -> (field?.takeIf { it.isShown } ?: roots().flatMap { views(it) }.lastOrNull { it is EditText && it.isShown } as EditText?)?.setText(arg)
                "signin" -> AppTestSupport.signIn(activity!!, arg)
                "date" -> roots().flatMap { views(it) }.filterIsInstance<DatePicker>().lastOrNull()?.let {
                    val (y, m, d) = arg.split("-").map { s -> s.toInt() }
                    it.updateDate(y, m - 1, d)
                }
                "menu" -> {
                    val menu = shadowOf(activity).optionsMenu
                    (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title.toString() == arg }
                        ?.let { activity!!.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it) } ?: println("! no menu item \"$arg\"")
                }
                "back" -> dialog()?.onBackPressed() ?: activity!!.onBackPressed()
                "wait" -> {
                    val end = System.currentTimeMillis() + (arg.toDouble() * 1000).toLong()
                    while (System.currentTimeMillis() < end) {
                        shadowOf(Looper.getMainLooper()).idle()
                        Thread.sleep(10)
                    }
                }
                "drag" -> {
                    val (dx, dy) = arg.split(",").map { it.trim().toFloat() }
                    gesture { i -> listOf(dx * i / 10 to dy * i / 10) }
                }
                "pinch" -> {
                    val factor = arg.toFloat()
                    gesture { i -> (50f * (1 + (factor - 1) * i / 10)).let { listOf(-it to 0f, it to 0f) } }
                }
            }
            settle()
            show(step)
        }
        save(System.getProperty("png", "target/screen.png"))
    }

    /**
     * Lets the main looper run, and follows an activity that was started, as Android would; when
     * the shown one finishes, the one below shows again and gets its result.
     */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50) // background work of the app posts to the main looper meanwhile
            val shown = activity!!
            if (shown.isFinishing && below.isNotEmpty()) {
                val (previous, intent) = below.removeAt(below.size - 1)
                // only an activity started for a result gets one
                runCatching { shadowOf(previous).receiveResult(intent, shadowOf(shown).resultCode, shadowOf(shown).resultIntent) }
                activity = previous
                return@repeat
            }
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            if (next.component?.className == SignInHubActivity::class.java.name) return@repeat // see "signin"
            val cls = next.component?.className?.let { Class.forName(it) } ?: return@repeat
            below.add(shown to next)
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(cls as Class<Activity>, next).setup().get()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun roots(): List<View> = listOfNotNull(activity?.window?.decorView, dialog()?.window?.decorView)

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Fingers put down on the screen (left of the middle, low) and moved in 10 steps: [at] gives
     * their offsets at step 0..10.
     */
    private fun gesture(at: (Int) -> List<Pair<Float, Float>>) {
        val root = activity!!.window.decorView
        val x = root.width / 4f
        val y = root.height * 3 / 4f
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, step: Int, fingers: Int = at(step).size) {
            val points = at(step).take(fingers)
            val properties = points.indices.map { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = points.map { MotionEvent.PointerCoords().apply { this.x = x + it.first; this.y = y + it.second; pressure = 1f; size = 1f } }
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10L, action, points.size, properties.toTypedArray(), coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        touch(MotionEvent.ACTION_DOWN, 0, 1)
        if (at(0).size > 1) touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0)
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, step)
        if (at(0).size > 1) touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10)
        touch(MotionEvent.ACTION_UP, 10, 1)
    }

    /** What a tap on [view] reaches: the view, or the first of its parents that takes clicks. */
    private fun tapped(view: View): View =
        generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view

    /** What shows [text]: as its text, a field's hint, or an icon's description. */
    private fun find(text: String): View? = roots().reversed().flatMap { views(it) }
        .firstOrNull { it.isShown && listOf((it as? TextView)?.text, (it as? EditText)?.hint, it.contentDescription).any { shown -> shown?.toString().equals(text, ignoreCase = true) } }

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
