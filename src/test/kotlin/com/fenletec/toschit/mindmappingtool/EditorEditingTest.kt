/*
 * Robolectric tests of field edits in the editor: adding, renaming, deleting with undo, moving by
 * a long tap, copying a public map, colours and the legend. setUp saves Trip after the first start
 * and opens it from the menu. Its field ids are 0 and 1 from the empty map, then Travel 2, Train
 * 3, Tickets 4, Car 5 and Budget 6. choose taps a field and picks an action from its list, and
 * confirmTitle fills in the dialog that opens. Assertions read the saved map back with loadMap.
 */
package com.fenletec.toschit.mindmappingtool

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.acceptFirstStart
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.start
import com.fenletec.toschit.mindmappingtool.AppTestSupport.views
import org.junit.Assert.assertEquals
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
class EditorEditingTest {
    private lateinit var menu: ActivityController<MenuActivity>
    private lateinit var editor: MainActivity

    /** Opens Trip from the menu: Travel (Train (Tickets), Car) on the right, Budget on the left. */
    @Before
    fun setUp() {
        AppTestSupport.setUpHost()
        menu = start()
        acceptFirstStart()
        idle()
        saveMap(AppTestSupport.mapWith("Trip", Triple(0, "Travel", false), Triple(2, "Train", false), Triple(3, "Tickets", false),
            Triple(2, "Car", false), Triple(1, "Budget", true)), menu.get())
        editor = AppTestSupport.openFromMenu(menu, "Trip")
    }

    private fun button(id: Int) = editor.findViewById<Button>(id)

    /**
     * The saved fields, indexed by id, since ids run without gaps from 0.
     */
    private fun saved() = loadMap("trip", editor).map

    /** Taps the field and picks the action from its list. */
    private fun choose(id: Int, action: FieldAction) {
        // Button ids are field ids.
        button(id)!!.performClick()
        idle()
        val list = dialog().listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == action.name }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    private fun confirmTitle(title: String, leftSide: Boolean = false) {
        // The dialog must hold exactly one EditText, and exactly one CheckBox when leftSide is
        // set; single() throws otherwise.
        val shown = views(dialog().window!!.decorView)
        shown.filterIsInstance<EditText>().single().setText(title)
        if (leftSide) shown.filterIsInstance<CheckBox>().single().isChecked = true
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun addsSubItemsOnBothSidesOfTheCentreAndUnderAField() {
        // Fuel is added under Car (5). It gets the next free id, 7, and generation 3, one below
        // Car's 2.
        choose(5, FieldAction.AddSubItem)
        confirmTitle("Fuel")
        // A sub-item of the centre (0) marked for the left side ends up under field 1, after
        // Budget (6) in its left child list.
        choose(0, FieldAction.AddSubItem)
        confirmTitle("Weather", leftSide = true)
        val fuel = saved().single { it.title == "Fuel" }
        assertEquals(listOf(5, 3, false), listOf(fuel.idOfParent, fuel.generation, fuel.posLeft))
        val weather = saved().single { it.title == "Weather" }
        assertEquals(listOf(1, true), listOf(weather.idOfParent, weather.posLeft))
        assertEquals(listOf(6, weather.id), saved()[1].leftChildIds)
        // Left-side fields are placed to the left of the centre, and a sub-item on the right is
        // placed to the right of its parent.
        assertTrue(button(weather.id)!!.x < button(0)!!.x && button(fuel.id)!!.x > button(5)!!.x)
    }

    @Test
    fun changeContentRenamesAndAnEmptyTitleChangesNothing() {
        choose(3, FieldAction.ChangeContent)
        confirmTitle("Rail")
        assertEquals("Rail", button(3)!!.text.toString())
        choose(3, FieldAction.ChangeContent)
        // A title of only a space leaves the saved title unchanged.
        confirmTitle(" ")
        assertEquals("Rail", saved()[3].title)
    }

    @Test
    fun deleteTakesTheSubItemsAlongAndUndoBringsThemBack() {
        // Deleting Travel (2) also removes Train, Tickets and Car, which leaves fields 0, 1 and 6
        // and an empty right child list on the centre.
        choose(2, FieldAction.Delete)
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(0, 1, 6), saved().map { it.id })
        assertEquals(emptyList<Int>(), saved()[0].rightChildIds)
        assertNull(button(4))
        // Undo restores all seven fields, and Tickets gets its button back.
        editor.onOptionsItemSelected(RoboMenuItem(R.id.undo))
        assertEquals("Tickets", button(4)!!.text.toString())
        assertEquals(7, saved().size)
    }

    @Test
    fun aLongTapMovesAFieldWithItsSubItemsUnderAnotherParent() {
        // The long tap does whatever this top-level setting names, so it is set to Move first.
        onLongClickAction = FieldAction.Move
        button(3)!!.performLongClick()
        // The cancel button stays visible while a move is waiting for its target, and is hidden
        // again once the target is tapped.
        assertEquals(View.VISIBLE, editor.binding.mainAppBar.cancelFab.visibility)
        button(6)!!.performClick()
        idle()
        assertEquals(View.GONE, editor.binding.mainAppBar.cancelFab.visibility)
        val train = saved()[3]
        val tickets = saved()[4]
        // Train now sits under Budget (6). Its generation becomes Budget's 1 plus 1, and it takes
        // Budget's left side. Tickets follows with generation 3 on the left.
        assertEquals(listOf(6, 2, true), listOf(train.idOfParent, train.generation, train.posLeft))
        assertEquals(listOf(3, true), listOf(tickets.generation, tickets.posLeft))
        // Travel keeps only Car (5) on its right.
        assertEquals(listOf(5), saved()[2].rightChildIds)
        assertEquals(listOf(3), saved()[6].leftChildIds)
        assertTrue(button(4)!!.x < button(3)!!.x && button(3)!!.x < button(6)!!.x)
    }

    @Test
    fun aPublicMapIsCopiedIntoTheOwnMapsAndOpened() {
        // Turns the current map into another person's public one: map type 100, an owner id and a
        // publicName.
        currentMap = copyMindMap(currentMap).apply { mapType = 100; fileName = "public"; publicName = "Ann"; ownerId = "owner" }
        val public = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        public.onOptionsItemSelected(RoboMenuItem(R.id.copyMap))
        // waitFor keeps idling until the copy has finished and the public editor has closed.
        AppTestSupport.waitFor { public.isFinishing }
        val copy = loadMap("Trip by Ann", editor)
        // The copy is an own map (type 0) with no owner, keeps the fields, and is saved under the
        // map name joined with " by " and the publicName.
        assertEquals(listOf(0, "", "Travel"), listOf(copy.mapType, copy.ownerId, copy.map[2].title))
        // The closing editor starts a new editor for the copy.
        assertEquals(MainActivity::class.java.name, shadowOf(public).nextStartedActivity.component?.className)
        assertEquals("Trip by Ann", currentMap.fileName)
    }

    @Test
    fun aColourOfThePaletteColoursThePartChosen() {
        choose(2, FieldAction.ColorDesign)
        val shown = views(dialog().window!!.decorView)
        // The radio button chooses which part the palette colours, here the background.
        shown.filterIsInstance<RadioButton>().first { it.text == ColorPickerType.Background.name }.performClick()
        // The palette button whose background is red.
        shown.filterIsInstance<Button>().first { (it.background as? ColorDrawable)?.color == Color.RED }.performClick()
        idle()
        assertEquals(Color.RED, saved()[2].backgroundColorInt)
        // The text colour stays unset.
        assertEquals(null, saved()[2].textColorInt)
        // The button's drawable shows the new colour at once.
        assertEquals(Color.RED, (button(2)!!.background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun theLegendEditorAddsEditsAndDeletesItems() {
        editor.onNavigationItemSelected(editor.binding.navView.menu.findItem(R.id.editLegend))
        idle()
        fun shown() = views(dialog().window!!.decorView)
        // Each tap of the add button adds one empty legend item.
        fun add() = shown().filterIsInstance<Button>().first { it.text == editor.getString(R.string.word_add) }.performClick()
        add()
        add()
        shown().filterIsInstance<EditText>()[0].setText("to book")
        // The second item's delete button removes the item that was left empty.
        shown().filter { it.id == R.id.deleteLegendItemBut }[1].performClick()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("to book"), legendList.map { it.text })
        val white = Color.WHITE
        val black = Color.BLACK
        // Each legend item is saved as its text wrapped in an opening and a closing tag. Both tags
        // hold three colour ints, here white, black and black.
        assertEquals("<$white,$black,$black>to book</$white,$black,$black>", loadMap("trip", editor).additional[MAIndex.Legend.index])
    }
}
