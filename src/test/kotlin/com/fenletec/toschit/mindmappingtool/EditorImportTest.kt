/*
 * A Robolectric test of importing a field with its sub-items from another saved map. setUp saves
 * Trip and Ideas after the first start and opens Trip. Trip's fields are 0, 1 and Travel 2. Ideas
 * has Plan 2, Step 3 under Plan, Detail 4 under Step, and Goal 5 under Plan, all on the left. The
 * test picks a map in the import dialog, checks the fields and count it offers, confirms, and
 * reads Trip back from storage.
 */
package com.fenletec.toschit.mindmappingtool

import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.views
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorImportTest {
    private lateinit var editor: MainActivity

    /** Trip (Travel on the right) is opened from the menu; Ideas has Plan (Step (Detail), Goal) on the left. */
    @Before
    fun setUp() {
        AppTestSupport.setUpHost()
        editor = AppTestSupport.editorOf(AppTestSupport.mapWith("Trip", Triple(0, "Travel", false)),
            AppTestSupport.mapWith("Ideas", Triple(1, "Plan", true), Triple(2, "Step", true), Triple(3, "Detail", true), Triple(2, "Goal", true)))
    }

    @Test
    fun importsAFieldWithItsSubItemsFromAnotherMap() {
        editor.onNavigationItemSelected(editor.binding.navView.menu.findItem(R.id.importField))
        idle()
        val dialog = dialog()
        // The dialog has two spinners: the first picks the map, the second the field.
        val (mapSpinner, fieldSpinner) = views(dialog.window!!.decorView).filterIsInstance<Spinner>()
        // Picking Ideas fills the field spinner with that map's fields.
        mapSpinner.setSelection((0 until mapSpinner.count).first { mapSpinner.getItemAtPosition(it) == "Ideas" })
        idle()
        assertEquals(listOf("Plan", "Step", "Detail", "Goal"), (0 until fieldSpinner.count).map { fieldSpinner.getItemAtPosition(it) })
        // Plan, the first field, is preselected. Its sub-items are Step, Detail and Goal, so the
        // count shows 3.
        assertEquals(editor.getString(R.string.text_sub_items_count) + 3, views(dialog.window!!.decorView).filterIsInstance<TextView>().first { it.text.startsWith(editor.getString(R.string.text_sub_items_count)) }.text.toString())
        click(dialog, AlertDialog.BUTTON_POSITIVE)

        // under the base of the left side, with new ids that keep the tree
        val saved = loadMap("trip", editor).map
        val plan = saved.single { it.title == "Plan" }
        val step = saved.single { it.title == "Step" }
        // Plan gets Trip's next free id, 3, and goes under field 1, the base of the left side.
        assertEquals(listOf(3), saved[1].leftChildIds)
        assertEquals(listOf(plan.id, step.id, 1), listOf(step.idOfParent, saved.single { it.title == "Detail" }.idOfParent, plan.idOfParent))
        assertEquals(listOf(step.id, saved.single { it.title == "Goal" }.id), plan.leftChildIds)
        // The generations are rebuilt below field 1: Plan 1, Step 2, Detail 3.
        assertEquals(3, saved.single { it.title == "Detail" }.generation)
        assertEquals("Plan", editor.findViewById<android.widget.Button>(plan.id)!!.text.toString())
    }
}
