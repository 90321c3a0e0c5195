package com.fenletec.toschit.mindmappingtool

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

    private fun saved() = (loadMap("trip", editor).additional[MAIndex.IndependentConnections.index] as AllIC).iCList

    /** Taps Car and picks the connection dialog from its actions. */
    private fun openConnections() {
        editor.findViewById<Button>(3)!!.performClick()
        idle()
        val list = dialog().listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == FieldAction.ShowIndependentConnectionDialog.name }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    private fun single() = IndependentConnectionSingleBinding.bind(views(dialog().window!!.decorView).first { it.id == R.id.iCSMainLayout })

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
        assertEquals(listOf(3, 4), saved().single().connectedFields)
        assertEquals("pays", saved().single().text)
        val mapLayout = editor.findViewById<View>(R.id.mapLayout)!!
        assertTrue(views(mapLayout).any { it is Canvass && it.id == View.NO_ID })

        openConnections()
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
}
