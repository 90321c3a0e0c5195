/*
 * Robolectric tests of the map editor and how it works with the menu: layout of fields, lines and
 * legend, touch dragging and pinching, saving on leave, previews, undo and redo, read-only public
 * maps, the pinned view and the settings drawer. Most tests save a five-branch map, recreate the
 * menu so its list shows the map, tap it and build the editor from the intent the menu started.
 * That intent is kept so a result can be sent back to the menu. Tests share state through
 * currentMap and the saved map files, which they read back with loadMap.
 */
package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.fenletec.toschit.mindmappingtool.AppTestSupport.acceptFirstStart
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.start
import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * The controller is kept so tests can recreate the menu and deliver activity results to it.
     */
    private lateinit var menu: ActivityController<MenuActivity>
    private lateinit var editorIntent: Intent
    private lateinit var editor: MainActivity

    @Before
    fun setUp() {
        AppTestSupport.setUpHost()
        menu = start()
        acceptFirstStart()
        idle()
    }

    /** A map of three levels on the right and two on the left, with a legend of two items. */
    private fun ownMap(): MindMap {
        val fields = createNewEmptyMap("Trip")
        // Each new field takes its parent's side and the next generation, and its id is its list
        // position. With the two base fields first, this gives Travel 2, Train 3, Tickets 4, Car
        // 5, Stay 6, and on the left Budget 7 and Food 8.
        fun add(parent: Int, title: String): Int {
            val parentField = fields.first { it.id == parent }
            val left = parentField.posLeft
            val field = FieldData(fields.size, parent, parentField.generation + 1, title, left)
            if (left) parentField.leftChildIds.add(field.id) else parentField.rightChildIds.add(field.id)
            fields.add(field)
            return field.id
        }
        val travel = add(0, "Travel")
        add(add(travel, "Train"), "Tickets")
        add(travel, "Car")
        add(0, "Stay")
        add(add(1, "Budget"), "Food")
        // The scale of 0.4 is checked against the layout's scaleX below.
        return MindMap("Trip", fields, "trip", mapScale = 0.4f).apply {
            additional[MAIndex.Legend.index] = "<${Color.YELLOW},${Color.RED},${Color.BLACK}>to book</${Color.YELLOW},${Color.RED},${Color.BLACK}>" +
                "<${Color.WHITE},${Color.BLUE},${Color.BLACK}>done</${Color.WHITE},${Color.BLUE},${Color.BLACK}>"
        }
    }

    private fun items(): List<MapItemBinding> {
        val list = menu.get().findViewById<LinearLayout>(R.id.mapsListLL)!!
        // Every child except the last one is bound as a map item.
        return (0 until list.childCount - 1).map { MapItemBinding.bind(list.getChildAt(it)) }
    }

    /** Taps the map in the menu's list and starts the editor it asks for. */
    private fun openFromMenu(name: String) {
        items().first { it.mapNameText.text == name }.root.performClick()
        idle()
        // The tap only asks for the editor; the test takes the started intent and builds the
        // editor itself, keeping the intent for returning a result later.
        editorIntent = shadowOf(menu.get()).nextStartedActivity
        editor = Robolectric.buildActivity(MainActivity::class.java, editorIntent).setup().get()
        idle()
    }

    private fun openOwnMap() {
        saveMap(ownMap(), menu.get())
        // Recreating the menu makes its list show the map that was just saved.
        menu.recreate()
        idle()
        openFromMenu("Trip")
    }

    private fun button(id: Int) = editor.findViewById<Button>(id)!!

    private fun mapLayout() = editor.binding.mainAppBar.mainContent.mapLayout

    private fun touch(action: Int, vararg points: Pair<Float, Float>) {
        // Pointer ids run 0 to n-1 in the order the points are given, all as fingers.
        val properties = points.indices.map { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = points.map { MotionEvent.PointerCoords().apply { x = it.first; y = it.second; pressure = 1f; size = 1f } }
        // Down time 0 and the current time, with zero meta state, buttons, device, edge flags,
        // source and flags, and precision 1 on both axes.
        val event = MotionEvent.obtain(0L, SystemClock.uptimeMillis(), action, points.size, properties.toTypedArray(), coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0)
        mapLayout().dispatchTouchEvent(event)
    }

    @Test
    fun showsEachFieldAtItsPlaceWithLinesAndTheLegend() {
        openOwnMap()
        val map = currentMap
        // The two base fields are skipped; field 0's button is checked against the map name next.
        for (field in map.map.drop(2)) assertEquals(field.title, button(field.id).text.toString())
        assertEquals("Trip", button(0).text.toString())
        fun left(id: Int) = button(id).x
        // right side to the right of its parent, left side to the left, siblings one below the other
        assertTrue(left(2) > left(0) && left(3) > left(2) && left(4) > left(3))
        assertTrue(left(7) < left(0) && left(8) < left(7))
        // Train (3) and Car (5) are siblings, so Train must sit above.
        assertTrue(button(3).y < button(5).y)
        // one connection canvas per parent with sub-items, the left base's too
        for (parent in listOf(0, 1, 2, 3, 7)) assertNotNull(editor.findViewById<View>(canvasIdKey + parent))
        assertNull(editor.findViewById<View>(canvasIdKey + 4))
        assertEquals(listOf("to book", "done"), legendList.map { it.text })
        // The second legend item's view id is legendIdKey + 1.
        assertTrue(editor.findViewById<TextView>(legendIdKey + 1)!!.text.toString().endsWith("done"))
        assertEquals(0.4f, mapLayout().scaleX)
        assertEquals("Trip", editor.supportActionBar!!.title)
    }

    @Test
    fun aDragMovesAndAPinchScalesTheMap() {
        openFromMenu(menu.get().getString(R.string.text_tutorial_title))
        touch(MotionEvent.ACTION_DOWN, 300f to 300f)
        // Four moves take the finger 120 px to the left.
        for (x in listOf(270f, 240f, 210f, 180f)) touch(MotionEvent.ACTION_MOVE, x to 300f)
        touch(MotionEvent.ACTION_UP, 180f to 300f)
        assertTrue(currentMap.moveX > 0f)
        // The layout shift is the negative move times the scale.
        assertEquals(-currentMap.moveX * currentMap.mapScale, mapLayout().translationX, 0.01f)

        touch(MotionEvent.ACTION_DOWN, 300f to 300f)
        // The second finger goes down at pointer index 1, shifted into the action.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f to 300f, 500f to 300f)
        // The finger spread grows from 200 px to 800 px, so the scale has to rise above 0.5.
        for (spread in listOf(100f, 200f, 300f)) touch(MotionEvent.ACTION_MOVE, 300f - spread to 300f, 500f + spread to 300f)
        assertTrue(currentMap.mapScale > 0.5f)
        assertEquals(currentMap.mapScale, mapLayout().scaleX)
    }

    @Test
    fun leavingSavesThePositionAndTheMenuShowsTheNewPreview() {
        openFromMenu(menu.get().getString(R.string.text_tutorial_title))
        // Setting moveX directly checks that leaving writes the current position to the file.
        currentMap.moveX = 120f
        editor.onBackPressed()
        idle()
        assertTrue(editor.isFinishing)
        assertEquals(-1, currentMap.mapType)
        val saved = loadMap("Mind-Mapping-Tool-Tutorial", menu.get())
        assertEquals(120f, saved.moveX)
        assertTrue((saved.additional[MAIndex.PreviewImage.index] as ByteArray).isNotEmpty())
        // Even a canceled result makes the menu load the saved map's new preview.
        shadowOf(menu.get()).receiveResult(editorIntent, Activity.RESULT_CANCELED, null)
        idle()
        assertNotNull(items().single().mapPreviewImg.drawable)
    }

    @Test
    fun leavingAMapThatDidNotChangeKeepsItsPreview() {
        // Arbitrary bytes are used, so any re-rendered preview would not compare equal.
        val preview = byteArrayOf(1, 2, 3)
        saveMap(ownMap().apply { additional[MAIndex.PreviewImage.index] = preview }, menu.get())
        menu.recreate()
        idle()
        openFromMenu("Trip")
        editor.onBackPressed()
        idle()
        assertTrue((loadMap("trip", menu.get()).additional[MAIndex.PreviewImage.index] as ByteArray).contentEquals(preview))
    }

    @Test
    fun undoAndRedoStepBackAndForth() {
        openOwnMap()
        // A title change is saved and redrawn, then undo must restore both the button and the
        // file, and redo must bring the change back.
        editor.reloadHistory()
        currentMap.map[2].title = "Journey"
        editor.triggerSave(currentMap, editor)
        editor.createMap(currentMap)
        editor.onOptionsItemSelected(RoboMenuItem(R.id.undo))
        assertEquals("Travel", button(2).text.toString())
        assertEquals("Travel", loadMap("trip", editor).map[2].title)
        editor.onOptionsItemSelected(RoboMenuItem(R.id.redo))
        assertEquals("Journey", button(2).text.toString())
        assertEquals("Journey", loadMap("trip", editor).map[2].title)
    }

    @Test
    fun aPublicMapShowsButDoesNotChange() {
        currentMap = ownMap().apply { mapType = 100; fileName = "public" }
        // No intent is used; the public map reaches the editor only through currentMap and
        // fixCurrentMap.
        MainActivity.fixCurrentMap(menu.get())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        editor = controller.get()
        assertEquals("Travel", button(2).text.toString())
        assertEquals(View.GONE, editor.binding.mainAppBar.fab.visibility)
        assertFalse(shadowOf(editor).optionsMenu.findItem(R.id.undo).isVisible)
        editor.onBackPressed()
        idle()
        assertTrue(editor.isFinishing)
        // Leaving must not write the public map's file.
        assertFalse(editor.getFileStreamPath("public.enmap").exists())
    }

    @Test
    fun theRoundButtonPinsTheViewWhereTheMapOpensFromTheCloud() {
        openOwnMap()
        currentMap.mapScale = 1.5f
        currentMap.moveX = 40f
        editor.binding.mainAppBar.fab.performClick()
        // The round button stores the current scale and move as the map's pinned view.
        assertEquals(FabPosition(1.5f, 40f, 0f), loadMap("trip", editor).fabPosition)

        // a team map as the cloud gives it: no view of its own
        currentMap = loadMap("trip", editor).apply { mapScale = 0f; moveX = 0f }
        editor = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf(1.5f, -60f), listOf(mapLayout().scaleX, mapLayout().translationX))
    }

    @Test
    fun theDrawerOpensTheSettingsWithOptionsIntent() {
        openOwnMap()
        editor.onNavigationItemSelected(editor.binding.navView.menu.findItem(R.id.openMapSettings))
        // The settings screen is started for a result with OPTIONS_INTENT as its request code.
        val started = shadowOf(editor).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component?.className)
        assertEquals(OPTIONS_INTENT, started.requestCode)
        currentMap.name = "Holiday"
        // Even a canceled result makes the editor read the title from currentMap again.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Holiday", editor.supportActionBar!!.title)
    }
}
