/*
 * Robolectric tests of the editor's design options. These cover the shape panel of a field, the
 * map-wide design, the drawer's background and generation scaling, notes and hyperlinks,
 * connection defaults, saved panel expansion and legend colours. setUp opens Trip from the menu,
 * with fields 0 and 1, Travel 2, Car 3 and Budget 4. The panel is an ExpandableListView in the
 * dialog. Each group's controls are the views of its first child, which group() collects. Each
 * setting is checked in the file loadMap reads back, and often on the field's button too.
 */
package com.fenletec.toschit.mindmappingtool

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.views
import com.fenletec.toschit.mindmappingtool.databinding.IndependentConnectionSingleBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorOptionsTest {
    private lateinit var editor: MainActivity

    /** Opens Trip from the menu: Travel (Car) on the right, Budget on the left. */
    @Before
    fun setUp() {
        AppTestSupport.setUpHost()
        editor = AppTestSupport.editorOf(AppTestSupport.mapWith("Trip", Triple(0, "Travel", false), Triple(2, "Car", false), Triple(1, "Budget", true)))
    }

    @After
    fun tearDown() {
        // The expansion setting is global, so it is switched off again and the next test starts
        // with closed groups.
        keepExpansionState = false
    }

    private fun saved() = loadMap("trip", editor)

    private fun shown() = views(dialog().window!!.decorView)

    private fun choose(id: Int, action: FieldAction) {
        editor.findViewById<Button>(id)!!.performClick()
        idle()
        val list = dialog().listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == action.name }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    private fun panel() = shown().filterIsInstance<ExpandableListView>().first()

    private fun groupIndex(list: ExpandableListView, title: Int) =
        (0 until list.expandableListAdapter.groupCount).first { list.expandableListAdapter.getGroup(it) == editor.getString(title) }

    /** The views of the group of [list] with that title. */
    private fun group(list: ExpandableListView, title: Int) = views(list.expandableListAdapter.getChild(groupIndex(list, title), 0) as View)

    private fun tap(shown: List<View>, text: String) {
        shown.filterIsInstance<Button>().first { it.text == text }.performClick()
        idle()
    }

    /** Drags the slider of [shown] to [progress], as a finger does. */
    private fun slide(shown: List<View>, progress: Int) {
        // The listener is taken from the shadow, so the start and stop callbacks fire around the
        // change in progress, not only the progress change.
        val bar = shown.filterIsInstance<SeekBar>().single()
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = progress
        listener.onStopTrackingTouch(bar)
        idle()
    }

    /** Taps the first colour of the palette that follows the label [type] in the colour group. */
    private fun pickRed(colors: List<View>, type: ColorPickerType) {
        val label = colors.filterIsInstance<TextView>().first { it.text == type.name }
        // The palette is taken to be the view right after the label in the same column. The tests
        // expect its first swatch to be red.
        val column = label.parent as ViewGroup
        (column.getChildAt(column.indexOfChild(label) + 1) as ViewGroup).getChildAt(0).performClick()
        idle()
    }

    @Test
    fun thePanelSetsShapeTextSizeAndThicknessAndItsDefaultButtonsResetThem() {
        choose(3, FieldAction.ShapeDesign)
        val list = panel()
        // One tap of ">" moves Car to shape 6, which the button then draws as an oval.
        tap(group(list, R.string.label_shape), ">")
        assertEquals(6, saved().map[3].fieldShape)
        assertEquals(GradientDrawable.OVAL, (editor.findViewById<Button>(3)!!.background as GradientDrawable).shape)

        val size = group(list, R.string.label_text_size)
        // A progress of 15 is saved as a text size factor of 2.0. The default button saves -1 and
        // moves the slider back to 5.
        slide(size, 15)
        assertEquals(2.0f, saved().map[3].additional[FDAIndex.TextSizeFactor.index])
        tap(size, editor.getString(R.string.word_default))
        assertEquals(-1f, saved().map[3].additional[FDAIndex.TextSizeFactor.index])
        assertEquals(5, size.filterIsInstance<SeekBar>().single().progress)

        val thickness = group(list, R.string.label_connection_thickness)
        // A progress of 25 is saved as a thickness of 2.5. The default button clears it to null
        // and hides itself.
        slide(thickness, 25)
        assertEquals(2.5f, saved().map[3].connectionThickness)
        tap(thickness, editor.getString(R.string.word_default))
        assertNull(saved().map[3].connectionThickness)
        assertFalse(thickness.filterIsInstance<Button>().single().isShown)
        // Undo brings back the thickness of 2.5 that the default button had cleared.
        editor.onOptionsItemSelected(RoboMenuItem(R.id.undo))
        assertEquals(2.5f, saved().map[3].connectionThickness)
    }

    @Test
    fun thePanelColoursTheFieldAndSetsItsConnectionTypeArrowheadsAndLineText() {
        choose(3, FieldAction.ShapeDesign)
        val list = panel()
        pickRed(group(list, R.string.label_colors), ColorPickerType.Background)
        tap(group(list, R.string.label_connection_type), "Straight")
        tap(group(list, R.string.label_arrowheads), "Both")
        // The line text button opens its own dialog with a single EditText.
        tap(group(list, R.string.label_line_text), editor.getString(R.string.label_line_text))
        shown().filterIsInstance<EditText>().single().setText("by road")
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        val car = saved().map[3]
        // "Straight" is saved as connection type 0, and "Both" as 15L in the arrowhead slot.
        assertEquals(listOf(Color.RED, 0, 15L, "by road"), listOf(car.backgroundColorInt, car.connectionType, car.additional[FDAIndex.ConnectionArrowhead.index], car.additional[FDAIndex.LineText.index]))
        assertEquals(Color.RED, (editor.findViewById<Button>(3)!!.background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun aFieldsDesignBecomesTheMapsWhichTheOtherFieldsTake() {
        choose(3, FieldAction.ShapeDesign)
        tap(group(panel(), R.string.label_shape), ">")
        pickRed(group(panel(), R.string.label_colors), ColorPickerType.Background)
        // The neutral button makes Car's design the map's field design, which other fields such as
        // Budget (4) then take.
        click(dialog(), AlertDialog.BUTTON_NEUTRAL)
        assertEquals(listOf(6, Color.RED), saved().mapFieldDesign.let { listOf(it.fieldShape, it.backgroundColorInt) })
        assertEquals(Color.RED, (editor.findViewById<Button>(4)!!.background as GradientDrawable).color!!.defaultColor)
        editor.onOptionsItemSelected(RoboMenuItem(R.id.undo))
        // Undo gives the map design back its white background.
        assertEquals(Color.WHITE, saved().mapFieldDesign.backgroundColorInt)
    }

    @Test
    fun theDrawerColoursTheBackgroundAndScalesTheGenerations() {
        fun drawer(id: Int) {
            editor.onNavigationItemSelected(editor.binding.navView.menu.findItem(id))
            idle()
        }
        drawer(R.id.mapBackground)
        // The first button in the background dialog is the one the test expects to give red.
        shown().filterIsInstance<Button>().first().performClick()
        assertEquals(Color.RED, saved().backgroundColorInt)
        assertEquals(Color.RED, (editor.binding.mainAppBar.mainContent.mapBackgroundCL.background as ColorDrawable).color)

        val width = editor.findViewById<Button>(3)!!.layoutParams.width
        drawer(R.id.generationScaling)
        assertEquals(true, saved().additional[MAIndex.GenerationScaling.index])
        // With generation scaling on, Car, two generations below the centre, gets a narrower
        // button.
        assertTrue(editor.findViewById<Button>(3)!!.layoutParams.width < width)
        // The drawer item's action view holds the switch. Undo must turn it off again, not only
        // the saved value.
        val switch = views(editor.binding.navView.menu.findItem(R.id.generationScaling).actionView!!).filterIsInstance<CompoundButton>().single()
        assertTrue(switch.isChecked)
        editor.onOptionsItemSelected(RoboMenuItem(R.id.undo))
        assertFalse(switch.isChecked)
    }

    @Test
    fun changeContentGivesTheFieldANoteAndAHyperlink() {
        choose(3, FieldAction.ChangeContent)
        // Each button opens its own dialog with a single EditText. After confirming, the
        // change-content dialog is showing again.
        tap(shown(), editor.getString(R.string.label_note))
        shown().filterIsInstance<EditText>().single().setText("rented")
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        tap(shown(), editor.getString(R.string.label_hyperlink))
        shown().filterIsInstance<EditText>().single().setText("https://example.org/car")
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("rented", "https://example.org/car"), listOf(saved().map[3].note, saved().map[3].hyperlink))
    }

    @Test
    fun aConnectionGetsItsOptionsAndGivesTheCheckedOnesToAllConnections() {
        choose(3, FieldAction.ShowIndependentConnectionDialog)
        fun single() = IndependentConnectionSingleBinding.bind(shown().first { it.id == R.id.iCSMainLayout })
        // A connection from Car to Budget is set up first, since the options group belongs to a
        // single connection.
        single().secondFieldView.performClick()
        idle()
        val fields = dialog().listView
        val budget = (0 until fields.adapter.count).first { fields.adapter.getItem(it).toString() == "Budget" }
        fields.performItemClick(fields.adapter.getView(budget, null, fields), budget, budget.toLong())
        idle()
        val options = single().optionsLayout
        slide(group(options, R.string.label_connection_thickness), 25)
        pickRed(group(options, R.string.label_colors), ColorPickerType.Connection)
        // This opens a dialog of checkboxes that choose which of the connection's options become
        // the default for all connections.
        tap(shown(), editor.getString(R.string.text_set_as_default_for_all_connections))
        shown().filterIsInstance<CheckBox>().first { it.text == "Line colour" }.isChecked = true
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        // The first click confirms the checkbox dialog, the second the connection dialog.
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        val allIC = saved().additional[MAIndex.IndependentConnections.index] as AllIC
        assertEquals(Color.RED, allIC.lineColor)
        val connection = allIC.iCList.single()
        // Only the checked line colour moves to AllIC; the connection's own colour is then null.
        // The unchecked thickness of 2.5 stays on the connection.
        assertEquals(listOf(listOf(3, 4), null, 2.5f), listOf(connection.connectedFields, connection.lineColor, connection.lineThickness))
    }

    @Test
    fun theOpenGroupsStayOpenAndAreKept() {
        switchKeepExpansionState(editor, true)
        choose(3, FieldAction.ShapeDesign)
        val list = panel()
        val thickness = groupIndex(list, R.string.label_connection_thickness)
        assertFalse(list.isGroupExpanded(thickness))
        list.expandableListAdapter.getGroupView(thickness, false, null, list).performClick()
        // The preference is a bit mask with one bit per open group index. For example, group 3
        // alone gives 8.
        assertEquals(1 shl thickness, AppTestSupport.prefs().getInt(expansionStateKey, 0))
        dialog().dismiss()
        idle()
        choose(3, FieldAction.ShapeDesign)
        // Reopening the panel restores the group that was open from the saved mask.
        assertTrue(panel().isGroupExpanded(thickness))
    }

    @Test
    fun thePanelIsAsHighAsItsRowsWhenOneTakesSeveralLines() {
        choose(3, FieldAction.ShapeDesign)
        val lineText = groupIndex(panel(), R.string.label_line_text)
        panel().expandableListAdapter.getGroupView(lineText, false, null, panel()).performClick()
        tap(group(panel(), R.string.label_line_text), editor.getString(R.string.label_line_text))
        // A text long enough to wrap over several lines.
        shown().filterIsInstance<EditText>().single().setText("by road, with two stops on the way and a night in a small town by the sea")
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        dialog().dismiss()
        idle()
        // opens with the line text's group open, its button now in several lines
        choose(3, FieldAction.ShapeDesign)
        // Advancing the clock by a second lets delayed layout passes run before the panel is
        // measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val list = panel()
        assertTrue(list.isGroupExpanded(lineText))
        // Every row fits: the last row is visible and its bottom meets the list's bottom.
        assertEquals(list.count - 1, list.lastVisiblePosition)
        assertEquals(list.height, list.getChildAt(list.childCount - 1).bottom)
    }

    @Test
    fun legendItemsKeepTheEditsOfEarlierAndLaterItemsAndTakeColours() {
        editor.onNavigationItemSelected(editor.binding.navView.menu.findItem(R.id.editLegend))
        idle()
        repeat(2) { tap(shown(), editor.getString(R.string.word_add)) }
        shown().filterIsInstance<EditText>()[0].setText("to book")
        shown().filterIsInstance<EditText>()[1].setText("booked")
        // The second item's connectionBut opens a palette, and its red swatch is picked.
        shown().filter { it.id == R.id.connectionBut }[1].performClick()
        idle()
        shown().filterIsInstance<Button>().first { (it.background as? ColorDrawable)?.color == Color.RED }.performClick()
        idle()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        val (white, black, red) = listOf(Color.WHITE, Color.BLACK, Color.RED)
        // Only the second item's middle colour changes to red. The first item keeps its edited
        // text and its colours.
        assertEquals("<$white,$black,$black>to book</$white,$black,$black><$white,$red,$black>booked</$white,$red,$black>",
            saved().additional[MAIndex.Legend.index])
    }
}
