/*
 * Tests the offline maps list of MenuActivity: listing order, file names and hidden team maps,
 * creating, opening, copying, deleting, importing, and broken or external files. Maps are written
 * with the app's own saveMap or as Java-serialized MindMap bytes. reopen then recreates the
 * activity so the list is read again. items binds the list's rows as MapItemBinding, and
 * startedEditor takes the next started intent and requires it to open MainActivity. The tests then
 * check currentMap, the files in the app's folder and the rows shown.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.acceptFirstStart
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.prefs
import com.fenletec.toschit.mindmappingtool.AppTestSupport.start
import com.fenletec.toschit.mindmappingtool.AppTestSupport.views
import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class OfflineMapsMenuTest {
    /**
     * Set by open. Every other helper reads the activity through it, so open must run first in
     * each test.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MenuActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() = AppTestSupport.setUpHost()

    private fun open(intent: Intent? = null) {
        controller = start(intent)
        acceptFirstStart()
        idle()
    }

    private fun items(): List<MapItemBinding> {
        val list = activity.findViewById<LinearLayout>(R.id.mapsListLL)!!
        // Binds every child of the list but the last one as a map row.
        return (0 until list.childCount - 1).map { MapItemBinding.bind(list.getChildAt(it)) }
    }

    private fun names() = items().map { it.mapNameText.text.toString() }

    private fun map(name: String, fileName: String, mapType: Int = 0) =
        MindMap(name, createNewEmptyMap(name), fileName, mapType = mapType)

    /** Saves the maps as the app does, each changed a minute after the one before. */
    private fun store(vararg maps: MindMap) {
        for ((i, map) in maps.withIndex()) {
            saveMap(map, activity, true, true, saveOnline = true)
            // Pushes each file's change time into the future, a minute per position. With Older
            // then Newer, Older gets now plus 60 s and Newer now plus 120 s, so Newer is listed
            // first.
            activity.getFileStreamPath("${map.fileName}.enmap").setLastModified(System.currentTimeMillis() + (i + 1) * 60_000L)
        }
    }

    private fun reopen() {
        // recreate builds the activity again so the list is read from the files once more, and
        // idle lets that finish.
        controller.recreate()
        idle()
    }

    private fun startedEditor(): Intent {
        // Takes the intent off Robolectric's queue, so a second call sees the next one or null.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        return started
    }

    @Test
    fun listsTheTutorialThenTheSavedMapsByLastChange() {
        open()
        assertEquals(listOf(activity.getString(R.string.text_tutorial_title)), names())
        store(map("Older", "older"), map("Newer", "newer").apply { additional[MAIndex.PreviewImage.index] = previewPng() })
        reopen()
        assertEquals(listOf("Newer", "Older", activity.getString(R.string.text_tutorial_title)), names())
        // The preview bytes set on Newer show as its row's image. The file name stays hidden until
        // the menu asks for it.
        assertNotNull(items()[0].mapPreviewImg.drawable)
        assertEquals(android.view.View.GONE, items()[0].fileNameText.visibility)
    }

    @Test
    fun showsFileNamesAndHidesTeamMapsByTheMenu() {
        open()
        // Stored with mapType 11. The test expects the hideTeamMaps item to drop it from the list.
        store(map("Team", "team", mapType = 11))
        reopen()
        shadowOf(activity).clickMenuItem(R.id.showFileNameInList)
        idle()
        // Once shown, a file name appears with its .enmap ending.
        assertTrue(items().any { it.fileNameText.text == "team.enmap" })
        shadowOf(activity).clickMenuItem(R.id.hideTeamMaps)
        idle()
        assertFalse(names().contains("Team"))
        assertFalse(prefs().getBoolean("showTeamMaps", true))
    }

    @Test
    fun createsAMapAndOpensIt() {
        open()
        activity.findViewById<android.view.View>(R.id.createNewFab)!!.performClick()
        idle()
        val nameDialog = dialog()
        views(nameDialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Plans")
        click(nameDialog, AlertDialog.BUTTON_POSITIVE)
        startedEditor()
        assertEquals("Plans", currentMap.name)
        assertEquals("Plans", currentMap.fileName)
        // Creating a map also writes backup_map_ followed by its file name into the app's files.
        assertTrue(activity.getFileStreamPath("backup_map_Plans").exists())
    }

    @Test
    fun opensAMapByATap() {
        open()
        // Before any map is stored the tutorial is the only row, so single() picks it.
        items().single().root.performClick()
        idle()
        startedEditor()
        assertEquals("Mind-Mapping-Tool-Tutorial", currentMap.fileName)
        assertEquals(6, currentMap.map.size)
    }

    @Test
    fun duplicatesAndDeletesMapsInEditMode() {
        open()
        shadowOf(activity).clickMenuItem(R.id.editMaps)
        idle()
        // Edit mode gives each row its copy and delete buttons.
        items().single().copyBut.performClick()
        idle()
        val copyDialog = dialog()
        views(copyDialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Copy")
        click(copyDialog, AlertDialog.BUTTON_POSITIVE)
        startedEditor()
        // loadMap finds the copy by the name typed in the dialog, with all six fields of the
        // tutorial.
        assertEquals("Copy", loadMap("Copy", activity).name)
        assertEquals(6, loadMap("Copy", activity).map.size)

        reopen()
        shadowOf(activity).clickMenuItem(R.id.editMaps)
        idle()
        items().first { it.mapNameText.text == "Copy" }.deleteBut.performClick()
        idle()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertFalse(activity.getFileStreamPath("Copy.enmap").exists())
        assertFalse(names().contains("Copy"))
    }

    @Test
    fun importsAMapFileGivenAsIntentData() {
        // The map is serialized with ObjectOutputStream under the file name x. The test expects
        // the import to take its file name from the URI instead, so Shared.enmap gives Shared.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(map("Shared", "x")) } }.toByteArray()
        val uri = Uri.parse("content://downloads/Shared.enmap")
        // Registered before start, since the activity reads the intent's URI while starting.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        open(Intent(Intent.ACTION_VIEW, uri))
        startedEditor()
        assertEquals("Shared", currentMap.fileName)
        assertEquals("Shared", loadMap("Shared", activity).name)
    }

    @Test
    fun offersToDeleteAMapThatCannotBeRead() {
        open()
        // Three bytes are not a serialized map, so reading this file fails on the next listing.
        activity.openFileOutput("broken.enmap", 0).use { it.write(byteArrayOf(1, 2, 3)) }
        reopen()
        val question = dialog()
        assertTrue(AppTestSupport.texts(question.window!!.decorView).contains(activity.getString(R.string.text_error_while_reading)))
        click(question, AlertDialog.BUTTON_POSITIVE)
        assertFalse(activity.getFileStreamPath("broken.enmap").exists())
    }

    @Test
    fun aMapOnTheExternalVolumeIsDeletedOnceAndAVolumeThatCannotBeListedIsSkipped() {
        // The external volume must be mounted for its folder to be read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        open()
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(map("Trip", "trip")) } }.toByteArray()
        val volume = activity.getExternalFilesDirs(null)[0]
        File(volume, "trip.enmap").writeBytes(bytes)
        // The same map also lies in the shared folder named after the app's short name. single()
        // below proves both files appear as one row.
        File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_short_name) + "/Mind maps/trip.enmap").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        reopen()
        shadowOf(activity).clickMenuItem(R.id.editMaps)
        idle()
        // asked twice: the second answer finds the file gone
        val trip = items().single { it.mapNameText.text == "Trip" }
        repeat(2) { trip.deleteBut.performClick(); idle() }
        repeat(2) { click(dialog(), AlertDialog.BUTTON_POSITIVE) }
        assertFalse(File(volume, "trip.enmap").exists())
        assertFalse(names().contains("Trip"))

        // The volume folder becomes an empty ordinary file, which cannot be listed as a folder.
        // Reopening must skip it and still show only the tutorial.
        volume.deleteRecursively()
        volume.writeText("")
        reopen()
        assertEquals(listOf(activity.getString(R.string.text_tutorial_title)), names())
    }

    private fun previewPng(): ByteArray {
        val bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
