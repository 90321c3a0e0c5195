/*
 * Robolectric tests of independent connections between two fields, and of how Canvass draws a
 * connection's line text. setUp opens Trip from the menu. By mapWith's numbering its fields are 0
 * and 1 from the empty map, then Travel 2, Car 3 and Budget 4. Each test reads the map back from
 * storage with loadMap, so the assertions check what the editor actually wrote, not only what it
 * shows.
 */
package com.fenletec.toschit.mindmappingtool

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.views
import com.fenletec.toschit.mindmappingtool.databinding.IcItemBinding
import com.fenletec.toschit.mindmappingtool.databinding.IndependentConnectionSingleBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorConnectionTest {
    private lateinit var editor: MainActivity

    /** Opens Trip from the menu: Travel (Car) on the right, Budget on the left. */
    @Before
    fun setUp() {
        AppTestSupport.setUpHost()
        editor = AppTestSupport.editorOf(AppTestSupport.mapWith("Trip", Triple(0, "Travel", false), Triple(2, "Car", false), Triple(1, "Budget", true)))
    }

    /**
     * The independent connections are kept in the map's additional data at the
     * IndependentConnections slot, as an AllIC.
     */
    private fun saved() = (loadMap("trip", editor).additional[MAIndex.IndependentConnections.index] as AllIC).iCList

    /** Taps Car and picks the connection dialog from its actions. */
    private fun openConnections() {
        // Button ids are field ids, so 3 is Car.
        editor.findViewById<Button>(3)!!.performClick()
        idle()
        val list = dialog().listView
        // Matches list entries by the FieldAction's enum name, which is the text the action list
        // shows.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == FieldAction.ShowIndependentConnectionDialog.name }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    /**
     * The single-connection dialog, bound from the layout that has the id iCSMainLayout.
     */
    private fun single() = IndependentConnectionSingleBinding.bind(views(dialog().window!!.decorView).first { it.id == R.id.iCSMainLayout })

    /**
     * One binding per row in the list of connections, found through each row's delete button.
     */
    private fun items() = views(dialog().window!!.decorView).filter { it.id == R.id.delete_but }.map { IcItemBinding.bind(it.parent as View) }

    @Test
    fun addsEditsAndDeletesAConnectionBetweenTwoFields() {
        openConnections()
        single().secondFieldView.performClick()
        idle()
        val fields = dialog().listView
        val budget = (0 until fields.adapter.count).first { fields.adapter.getItem(it).toString() == "Budget" }
        fields.performItemClick(fields.adapter.getView(budget, null, fields), budget, budget.toLong())
        idle()
        single().connectionText.setText("pays")
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        // The connection runs from Car (3) to Budget (4), in the order the fields were picked.
        assertEquals(listOf(3, 4), saved().single().connectedFields)
        assertEquals("pays", saved().single().text)
        val mapLayout = editor.findViewById<View>(R.id.mapLayout)!!
        // The test takes a Canvass in the map layout that has no id to be the drawn connection, so
        // one must be there now and gone after the delete below.
        assertTrue(views(mapLayout).any { it is Canvass && it.id == View.NO_ID })

        openConnections()
        // Tapping the row opens the same single-connection dialog for that connection, with its
        // text ready to change.
        items().single().root.performClick()
        idle()
        single().connectionText.setText("pays for")
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("pays for"), saved().map { it.text })

        openConnections()
        items().single().deleteBut.performClick()
        idle()
        assertEquals(0, saved().size)
        assertTrue(views(mapLayout).none { it is Canvass && it.id == View.NO_ID })
    }

    @Test
    fun theContentOfAStraightAndACurvedConnectionFollowsTheLeftOffset() {
        // The two options differ in their start and end x and in their seventh argument. Both draw
        // "Hi" in blue over a red background, and the Canvass gets 200f as its left offset.
        val options = listOf(
            CanvasOption(100f, 0f, 100f, 50f, 6f, Color.GRAY, 0, textColor = Color.BLUE, backgroundColorInt = Color.RED, textWidth = 60, isContent = true, contentText = "Hi", textSize = 30f, lineTextSize = 10f),
            CanvasOption(260f, 0f, 300f, 50f, 6f, Color.GRAY, 1, textColor = Color.BLUE, backgroundColorInt = Color.RED, textWidth = 60, isContent = true, contentText = "Hi", textSize = 30f, lineTextSize = 10f))
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        // The view is laid out at 400 by 400 and drawn straight into a bitmap, so pixels can be
        // read without a window.
        Canvass(editor, options, 200f).apply { layout(0, 0, 400, 400) }.draw(Canvas(bitmap))
        for (y in listOf(100, 300)) {
            // the bar runs right from the shifted end (250), the label stands on it
            assertEquals(Color.RED, bitmap.getPixel(280, y))
            // Looks for any blue label pixel between x 250 and 311, in the rows from 60 to 9 above
            // the checked row.
            assertTrue((250..311).any { x -> (y - 60 until y - 8).any { bitmap.getPixel(x, it) == Color.BLUE } })
        }
    }
}
