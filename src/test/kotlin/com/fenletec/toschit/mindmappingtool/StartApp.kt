/*
 * Drives the real app under Robolectric the way a user on a device would. The menu activity is
 * built from an intent shaped by system properties, then each step of -Dsteps runs, the looper
 * settles and the visible texts are printed. screen, below and field hold the shared state: settle
 * pushes each started activity onto below and pops back when the shown one finishes. pass advances
 * both looper time and real time and draws every window, so timed and drawn work moves on. At the
 * end save lays out the activity and any dialog or popup on a 480x800 canvas and writes it as a
 * PNG.
 */
package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AbsSpinner
import android.widget.AdapterView
import android.widget.Button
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileInputStream
import java.time.Duration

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
    /** The shown activity's controller: an activity that is recreated (a new theme) shows as its new instance. */
    private var screen: ActivityController<out Activity>? = null
    /**
     * Read through screen on every use, so a change of screen in settle at once changes what every
     * step acts on.
     */
    private val activity: Activity? get() = screen?.get()
    /** The activities below the shown one, each with the intent it started the next one with. */
    private val below = mutableListOf<Pair<ActivityController<out Activity>, Intent>>()
    /** The text field last clicked: "type" writes there while it is shown, else into the last one shown. */
    private var field: EditText? = null

    /**
     * The whole session is one test, so any exception in a step ends the run before the PNG is
     * saved.
     */
    @Test
    fun start() {
        // Content providers are set up before the activity is built, as Android creates providers
        // first, so the app's start finds Firebase ready.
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
        // Checked after data, so when both properties are set the link replaces the file as the
        // intent's data.
        System.getProperty("link")?.takeIf { it.isNotEmpty() }?.let { link ->
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(link)
        }
        // The component is set explicitly, so the intent reaches MenuActivity whatever its action
        // and data.
        intent.setClass(RuntimeEnvironment.getApplication(), MenuActivity::class.java)
        screen = Robolectric.buildActivity(MenuActivity::class.java, intent).setup()
        settle()
        show("start")
        // Steps are split on ';', trimmed and empty ones dropped, so "click:OK;;back" runs two
        // steps and no step text can hold a ';'.
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            // Only the first colon splits: "type:a:b" writes "a:b", and a step without a colon
            // such as "back" gets an empty argument. An unknown kind does nothing but still
            // settles and prints.
            val arg = step.substringAfter(":", "")
            when (step.substringBefore(":")) {
                "click" -> find(arg)?.let { row ->
                    // an item of a list (a spinner's list too); a tap on a spinner opens its list
                    val list = (row.parent as? AdapterView<*>)?.takeIf { it !is AbsSpinner }
                    when {
                        // For a list item the list's enabled state counts; otherwise that of the
                        // view the tap reaches.
                        !(list ?: tapped(row)).isEnabled -> println("! \"$arg\" is disabled")
                        // The click goes through the list with the row's position and id, as a
                        // real tap on a row does.
                        list != null -> list.getPositionForView(row).let { list.performItemClick(row, it, list.getItemIdAtPosition(it)) }
                        else -> tapped(row).let { if (it is EditText) { field = it; it.requestFocus() } else it.performClick() }
                    }
                } ?: println("! nothing shows \"$arg\"")
                "longclick" -> find(arg)?.let { if (it.isEnabled) it.performLongClick() else println("! \"$arg\" is disabled") } ?: println("! nothing shows \"$arg\"")
                "type" -> (field?.takeIf { it.isShown } ?: roots().flatMap { views(it) }.lastOrNull { it is EditText && it.isShown } as EditText?)?.setText(arg)
                "signin" -> AppTestSupport.signIn(activity!!, arg)
                "date" -> roots().flatMap { views(it) }.filterIsInstance<DatePicker>().lastOrNull()?.let {
                    // "2000-01-15" gives 2000, 1 and 15; a date without three numeric parts
                    // throws.
                    val (y, m, d) = arg.split("-").map { s -> s.toInt() }
                    // DatePicker months count from 0, so January is passed as 0.
                    it.updateDate(y, m - 1, d)
                }
                "menu" -> {
                    // Titles must match exactly here, unlike find, which ignores case.
                    val menu = shadowOf(activity).optionsMenu
                    (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title.toString() == arg }
                        ?.let { activity!!.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it) } ?: println("! no menu item \"$arg\"")
                }
                "back" -> dialog()?.onBackPressed() ?: activity!!.onBackPressed()
                "wait" -> {
                    // Seconds may be fractional: "wait:0.5" runs 500 ms as passes of 10 ms each.
                    val end = System.currentTimeMillis() + (arg.toDouble() * 1000).toLong()
                    while (System.currentTimeMillis() < end) pass(10)
                }
                "drag" -> {
                    // "-80,0" moves one finger 80 px left with no vertical motion.
                    val (dx, dy) = arg.split(",").map { it.trim().toFloat() }
                    // The offset grows linearly: with dx -80, step 5 is at -40 and step 10 at -80.
                    gesture { i -> listOf(dx * i / 10 to dy * i / 10) }
                }
                "pinch" -> {
                    val factor = arg.toFloat()
                    // Two fingers start 50 px either side of the centre. With factor 2 they are at
                    // ±75 by step 5 and ±100 by step 10, while 0.5 ends at ±25.
                    gesture { i -> (50f * (1 + (factor - 1) * i / 10)).let { listOf(-it to 0f, it to 0f) } }
                }
            }
            // Every step, even one that printed an error, is followed by settling and a print of
            // the screen.
            settle()
            show(step)
        }
        // Without -Dpng the picture goes to target/screen.png.
        save(System.getProperty("png", "target/screen.png"))
    }

    /**
     * Lets the main looper run, and follows an activity that was started, as Android would; when
     * the shown one finishes, the one below shows again and gets its result.
     */
    private fun settle() {
        // All 20 rounds always run, each a 50 ms pass, and each round follows at most one start or
        // finish.
        repeat(20) {
            pass(50)
            val shown = activity!!
            // A finishing activity with nothing below stays shown and is printed as "(finishing)".
            if (shown.isFinishing && below.isNotEmpty()) {
                // The last pushed controller comes back first, so nested starts unwind in reverse
                // order.
                val (previous, intent) = below.removeAt(below.size - 1)
                // only an activity started for a result gets one
                runCatching { shadowOf(previous.get()).receiveResult(intent, shadowOf(shown).resultCode, shadowOf(shown).resultIntent) }
                screen = previous
                return@repeat
            }
            // The next started intent is taken off the queue, so each start is followed only once.
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            if (next.component?.className == SignInHubActivity::class.java.name) return@repeat // see "signin"
            // An intent without a component, such as one opening a link elsewhere, is dropped and
            // the current screen stays.
            val cls = next.component?.className?.let { Class.forName(it) } ?: return@repeat
            // The intent stored beside the shown controller is the one handed back with the result
            // when the new activity finishes.
            below.add(screen!! to next)
            @Suppress("UNCHECKED_CAST")
            screen = Robolectric.buildActivity(cls as Class<Activity>, next).setup()
        }
        // A last idle runs whatever is due now without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * [ms] pass, as on a device: the main looper's clock moves on with them (delayed work,
     * animations), background work of the app posts to the main looper meanwhile, and the screen
     * draws a frame (what moves as it is drawn, such as a drawer that opens, moves on).
     */
    private fun pass(ms: Long) {
        // The looper's clock moves on, so work posted with a delay of up to ms runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Real time passes too, so background threads get time to post their results.
        Thread.sleep(ms)
        // Zero-sized windows are skipped, since a bitmap cannot have a width or height of 0.
        for (root in roots().filter { it.width > 0 && it.height > 0 })
            root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    /**
     * Only the most recent dialog that still shows counts; dismissed ones stay in the shadow's
     * list.
     */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** The windows shown: the activity, the dialog over it, and popup windows (a spinner's list) over both. */
    private fun roots(): List<View> = listOfNotNull(activity?.window?.decorView, dialog()?.window?.decorView) +
        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown && (it.layoutParams as? WindowManager.LayoutParams)?.type in WindowManager.LayoutParams.FIRST_SUB_WINDOW..WindowManager.LayoutParams.LAST_SUB_WINDOW }

    /**
     * Depth-first with each parent before its children, so after roots() is reversed find meets
     * the topmost window's views first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Fingers put down on the screen (left of the middle, low) and moved in 10 steps: [at] gives
     * their offsets at step 0..10.
     */
    private fun gesture(at: (Int) -> List<Pair<Float, Float>>) {
        val root = activity!!.window.decorView
        // On a 480x800 screen the fingers start at (120, 600).
        val x = root.width / 4f
        val y = root.height * 3 / 4f
        // All events share one down time, and step n is stamped n*10 ms later.
        val time = SystemClock.uptimeMillis()
        // fingers lets the first and last events carry only the first pointer while the moves
        // carry all of them.
        fun touch(action: Int, step: Int, fingers: Int = at(step).size) {
            val points = at(step).take(fingers)
            val properties = points.indices.map { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = points.map { MotionEvent.PointerCoords().apply { this.x = x + it.first; this.y = y + it.second; pressure = 1f; size = 1f } }
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10L, action, points.size, properties.toTypedArray(), coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        touch(MotionEvent.ACTION_DOWN, 0, 1)
        // A second finger goes down as pointer index 1 only for a pinch; a drag stays
        // single-touch.
        if (at(0).size > 1) touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0)
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, step)
        // The second finger lifts before the final ACTION_UP, which must carry one pointer.
        if (at(0).size > 1) touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10)
        touch(MotionEvent.ACTION_UP, 10, 1)
    }

    /** What a tap on [view] reaches: the view, or the first of its parents that takes clicks. */
    private fun tapped(view: View): View =
        generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view

    /** What shows [text]: as its text, a field's hint, an icon's description, or a colour button's colour (#RRGGBB). */
    private fun find(text: String): View? = roots().reversed().flatMap { views(it) }
        .firstOrNull { it.isShown && listOf((it as? TextView)?.text, (it as? EditText)?.hint, it.contentDescription,
            ((it as? Button)?.background as? ColorDrawable)?.let { c -> "#%06X".format(c.color and 0xFFFFFF) }).any { shown -> shown?.toString().equals(text, ignoreCase = true) } }

    private fun show(step: String) {
        // A missing activity prints "null" as the class name.
        println("== after $step: ${activity?.javaClass?.simpleName}${if (activity?.isFinishing == true) " (finishing)" else ""}")
        // Buttons and text fields are TextViews too, so their texts are printed with the labels.
        for (root in roots()) views(root).filterIsInstance<TextView>()
            .filter { it.isShown && it.text.isNotBlank() }.forEach { println("   ${it.text}") }
    }

    private fun save(path: String) {
        // A fixed canvas size, independent of the sizes the windows had while running.
        val w = 480
        val h = 800
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in roots()) {
            val isScreen = root === activity?.window?.decorView
            // The activity fills the canvas exactly, while dialogs and popups get 40 px less width
            // and at most the full height.
            root.measure(View.MeasureSpec.makeMeasureSpec(if (isScreen) w else w - 40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, if (isScreen) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            canvas.save()
            // Centred vertically with a 20 px left margin: a 300 px high dialog is drawn from y
            // 250.
            if (!isScreen) canvas.translate(20f, ((h - root.measuredHeight) / 2).toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        // Missing parent folders of the path are created first.
        File(path).also { it.absoluteFile.parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: ${File(path).absolutePath}")
    }
}
