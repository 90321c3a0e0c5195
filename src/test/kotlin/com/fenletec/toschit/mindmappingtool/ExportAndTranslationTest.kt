package com.fenletec.toschit.mindmappingtool

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.acceptFirstStart
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.start
import com.fenletec.toschit.mindmappingtool.AppTestSupport.texts
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportAndTranslationTest {
    private lateinit var editor: MainActivity

    @Before
    fun setUp() {
        AppTestSupport.setUpHost()
        System.setProperty(MediaStoreStandIn.PROPERTY, Files.createTempDirectory("media").toString())
        start()
        acceptFirstStart()
        idle()
    }

    /** A German map with a legend of one item on a yellow background. */
    private fun holiday(mapType: Int = 0): MindMap {
        // Field ids are list positions, so fields.size is the next free id; after the two base
        // fields the three titles get ids 2, 3 and 4, which is why the translation test reads
        // button 2.
        val fields = createNewEmptyMap("Urlaub")
        for (title in listOf("Reise mit dem Zug", "Unterkunft und Essen", "Fahrkarten kaufen")) {
            // Parent 0, generation 1 and a false side flag put every title as a right-hand child
            // of the root.
            fields.add(FieldData(fields.size, 0, 1, title, false))
            fields[0].rightChildIds.add(fields.last().id)
        }
        return MindMap("Urlaub", fields, "urlaub", mapType = mapType).apply {
            // The legend item is wrapped in tags that carry three colour ints, the first of them
            // yellow; the export tests detect the legend by finding yellow pixels.
            additional[MAIndex.Legend.index] = "<${Color.YELLOW},${Color.RED},${Color.BLACK}>zu buchen</${Color.YELLOW},${Color.RED},${Color.BLACK}>"
        }
    }

    /** The editor showing [map], as the menu opens it. */
    private fun open(map: MindMap) {
        // The editor is built without an intent, so the map reaches it only through currentMap,
        // which must be set before the activity is created.
        currentMap = map
        editor = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun item(id: Int) = shadowOf(editor).optionsMenu.findItem(id)

    /**
     * The wait passes as soon as the latest toast matches any of the given string resources. Each
     * round idles the main looper and sleeps 1 ms to give other threads time, and the test fails
     * after 60 seconds.
     */
    private fun waitForToast(vararg messages: Int) {
        val texts = messages.map { editor.getString(it) }
        val end = System.currentTimeMillis() + 60_000
        while (ShadowToast.getTextOfLatestToast() !in texts) {
            assertTrue("no toast of ${texts.joinToString()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(1)
        }
    }

    /** Export with the dialog's defaults but [keepBackground] and [withLegend]. */
    private fun export(keepBackground: Boolean, withLegend: Boolean) {
        editor.onOptionsItemSelected(item(R.id.exportToImage))
        val dialog = dialog()
        dialog.findViewById<CheckBox>(R.id.exportKeepBackground)!!.isChecked = keepBackground
        dialog.findViewById<CheckBox>(R.id.exportAddLegend)!!.isChecked = withLegend
        click(dialog, AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Walks the folder recursively, so files in subfolders such as Pictures/Entendering are found
     * too.
     */
    private fun pngs() = MediaStoreStandIn.folder.walk().filter { it.isFile }.toList()

    private fun Bitmap.has(color: Int): Boolean {
        // A channel may differ by at most 11, e.g. 255 against 244 matches but 255 against 243
        // does not. Only fully opaque pixels count, and the scan stops at the first match.
        fun near(a: Int, b: Int) = abs(a - b) < 12
        for (x in 0 until width) for (y in 0 until height) {
            val p = getPixel(x, y)
            if (Color.alpha(p) == 255 && near(Color.red(p), Color.red(color)) && near(Color.green(p), Color.green(color)) && near(Color.blue(p), Color.blue(color))) return true
        }
        return false
    }

    @Test
    fun exportSavesThePicturesOfTheFieldsOnTheBackgroundWithTheLegend() {
        // A provider under the authority "media" is registered only in tests that expect a saved
        // file; the failure test leaves it out.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        open(holiday())
        // With mapType 0 the translate item stays hidden; the translation test shows it for
        // mapType 100.
        assertFalse(item(R.id.translateMap).isVisible)
        export(keepBackground = true, withLegend = true)
        waitForToast(R.string.text_saved_to_gallery)
        val file = pngs().single()
        assertEquals(File(MediaStoreStandIn.folder, "Pictures/Entendering"), file.parentFile)
        assertTrue(file.name.startsWith("Urlaub") && file.name.endsWith(".png"))
        val png = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // the map's grey around the white fields, and the legend's yellow below them
        assertTrue(png.has(currentMap.backgroundColorInt) && png.has(Color.WHITE) && png.has(Color.YELLOW))
    }

    @Test
    fun withoutBackgroundAndLegendTheFieldsStandOnTransparency() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        open(holiday())
        export(keepBackground = false, withLegend = false)
        waitForToast(R.string.text_saved_to_gallery)
        val png = pngs().single().readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // With the background dropped, the top-left corner must be fully transparent.
        assertEquals(0, Color.alpha(png.getPixel(0, 0)))
        assertTrue(png.has(Color.WHITE))
        assertFalse(png.has(Color.YELLOW))
    }

    @Test
    fun cancelStopsTheExport() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        open(holiday())
        export(keepBackground = false, withLegend = true)
        // The cancel button belongs to the dialog kept in currentOpenDialog, so the test waits
        // until that dialog exists.
        AppTestSupport.waitFor { MainActivity.currentOpenDialog != null }
        click(MainActivity.currentOpenDialog!!, AlertDialog.BUTTON_NEGATIVE)
        waitForToast(R.string.text_export_canceled)
        assertTrue(pngs().isEmpty())
    }

    @Test
    fun anImageThatCannotBeSavedIsReportedAndTheDialogShowsAgain() {
        // no media provider on this device
        open(holiday())
        export(keepBackground = true, withLegend = true)
        // Either toast ends the wait, and the next line then requires the error toast, so a wrong
        // outcome fails an assertion instead of timing out.
        waitForToast(R.string.text_saved_to_gallery, R.string.text_unknown_error)
        assertEquals(editor.getString(R.string.text_unknown_error), ShadowToast.getTextOfLatestToast())
        idle()
        // The export dialog is recognised by its resolution slider.
        assertNotNull(dialog().findViewById(R.id.exportResolutionSlider))
    }

    @Test
    fun aPublicMapIsTranslatedIntoTheDeviceLanguageAndBack() {
        open(holiday(mapType = 100))
        assertFalse(item(R.id.originalLanguage).isVisible)
        editor.onOptionsItemSelected(item(R.id.translateMap))
        idle()
        // the model of the map's language is asked for; the device's (English) is there
        val question = dialog()
        // The download question must name the map's language code "de".
        assertTrue(editor.getString(R.string.text_download_translation_model_question, "de") in texts(question.window!!.decorView))
        click(question, AlertDialog.BUTTON_POSITIVE)
        idle()
        assertTrue(RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java).result.any { it.language == "de" })
        fun field(id: Int) = editor.findViewById<Button>(id)!!.text.toString()
        // Translated texts carry the target language code in brackets in front, for fields and
        // legend alike.
        assertEquals("[en] Reise mit dem Zug", field(2))
        assertEquals(listOf("[en] zu buchen"), legendList.map { it.text })
        assertTrue(item(R.id.originalLanguage).isVisible)

        // Switching back needs no idle: texts and menu visibility are checked right after the
        // call.
        editor.onOptionsItemSelected(item(R.id.originalLanguage))
        assertEquals("Reise mit dem Zug", field(2))
        assertEquals(listOf("zu buchen"), legendList.map { it.text })
        assertFalse(item(R.id.originalLanguage).isVisible)
    }
}
