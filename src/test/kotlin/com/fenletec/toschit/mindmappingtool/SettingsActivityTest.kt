/*
 * Robolectric tests of the settings screen. Each test opens the screen from the menu's options, or
 * directly with a map loaded, changes one control and checks the SharedPreferences value it
 * writes. It then resets the matching global and starts the menu again to prove the value is read
 * back at start. Every controller built is kept in started so tearDown can destroy it and reset
 * the process-wide night mode, keeping one test's theme out of the next. The last test drives the
 * translation model dialog against ML Kit's RemoteModelManager.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.fenletec.toschit.mindmappingtool.AppTestSupport.acceptFirstStart
import com.fenletec.toschit.mindmappingtool.AppTestSupport.click
import com.fenletec.toschit.mindmappingtool.AppTestSupport.dialog
import com.fenletec.toschit.mindmappingtool.AppTestSupport.idle
import com.fenletec.toschit.mindmappingtool.AppTestSupport.prefs
import com.fenletec.toschit.mindmappingtool.AppTestSupport.start
import com.fenletec.toschit.mindmappingtool.AppTestSupport.views
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Collects every controller built by startMenu and startSettings, in start order, for
     * tearDown.
     */
    private val started = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() = AppTestSupport.setUpHost()

    /** Activities left alive stay with AppCompat and would be recreated by a later test's theme. */
    @After
    fun tearDown() {
        // runCatching lets one failing destroy pass without skipping the other controllers or the
        // night-mode reset below.
        started.forEach { runCatching { it.destroy() } }
        // The default night mode is static and outlives a test, so the dark theme one test sets is
        // put back here.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    private fun startMenu() = start().also { started.add(it) }.get()

    private fun startSettings(intent: Intent? = null) =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().also { started.add(it) }.get()

    /** Settings from the menu's options, as the user opens it. */
    private fun openSettings(menu: MenuActivity): SettingsActivity {
        shadowOf(menu).clickMenuItem(R.id.openGlobalSettings)
        // The click only records the intent. Settings is then built from that recorded intent, so
        // it sees exactly what the menu sent.
        val settings = startSettings(shadowOf(menu).nextStartedActivity)
        idle()
        return settings
    }

    /**
     * The first-start dialog is accepted and the looper idled before the options item is clicked.
     */
    private fun openFromMenu() = openSettings(startMenu().also { acceptFirstStart(); idle() })

    /**
     * The !! makes a missing id fail at the lookup instead of at a later use.
     */
    private fun <T : View> SettingsActivity.view(id: Int): T = findViewById<T>(id)!!

    @Test
    fun longClickActionIsStoredAndReadAtTheNextStart() {
        val settings = openFromMenu()
        // Positions come from FieldAction.ordinal, so this needs the spinner's entries in the
        // enum's order. The choice is stored by name, here "Delete".
        settings.view<Spinner>(R.id.longClickActionSpinner).setSelection(FieldAction.Delete.ordinal)
        idle()
        assertEquals("Delete", prefs().getString("onLongClick", ""))
        // Setting a different value first means the assertion after startMenu can only pass if the
        // start read the stored value.
        onLongClickAction = FieldAction.Move
        startMenu()
        assertEquals(FieldAction.Delete, onLongClickAction)
    }

    @Test
    fun darkThemeIsStoredAndSetAgainAtTheNextStart() {
        val settings = openFromMenu()
        val spinner = settings.view<Spinner>(R.id.themeSpinner)
        // The dark option is found by its label, not by a fixed position. It is stored as theme 2
        // and applied at once as MODE_NIGHT_YES.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == settings.getString(R.string.option_dark) })
        idle()
        assertEquals(2, prefs().getInt("currentTheme", 0))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Reset so the next start has to set dark mode again from the preference.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        startMenu()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun analyticsSwitchAndInfoDialogStoreTheChoice() {
        val settings = openFromMenu()
        val disable = settings.view<CompoundButton>(R.id.disableAnalytic)
        assertTrue(disable.isChecked) // off after the first start
        // The switch is inverted: unchecking 'disable' stores useAnalytics as true.
        disable.performClick()
        assertTrue(prefs().getBoolean("useAnalytics", false))
        settings.view<View>(R.id.analyticsInfo_But).performClick()
        // Declining in the info dialog turns analytics off and re-checks the switch. Accepting in
        // the second dialog unchecks it again.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE)
        assertFalse(prefs().getBoolean("useAnalytics", true))
        assertTrue(disable.isChecked)
        settings.view<View>(R.id.analyticsInfo_But).performClick()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertFalse(disable.isChecked)
        useAnalytics = false
        startMenu()
        assertTrue(useAnalytics)
    }

    @Test
    fun keepExpansionStateSwitchShowsTheStoredChoice() {
        // One click turns the default-off switch on. The check on a fresh settings screen shows
        // the stored value is also read back into the UI.
        openFromMenu().view<CompoundButton>(R.id.saveExpansionStateSwitch).performClick()
        assertTrue(prefs().getBoolean("KeepExpansionState", false))
        keepExpansionState = false
        val menu = startMenu()
        assertTrue(keepExpansionState)
        assertTrue(openSettings(menu).view<CompoundButton>(R.id.saveExpansionStateSwitch).isChecked)
    }

    @Test
    fun previewsOverCellularSwitchIsStoredAndReadAtTheNextStart() {
        openFromMenu().view<CompoundButton>(R.id.downloadViaCellular).performClick()
        assertTrue(prefs().getBoolean("downloadViaCellular", false))
        // Cleared so startMenu can only make it true by reading the stored preference.
        updatePreviewImagesOverCellular = false
        startMenu()
        assertTrue(updatePreviewImagesOverCellular)
    }

    @Test
    fun fromTheMenuTheMapNameIsHidden() {
        val settings = openFromMenu()
        // Opened from the menu there is no map to rename, so the name field is gone while the
        // models button shows.
        assertEquals(View.GONE, settings.view<View>(R.id.mapNameInput).visibility)
        assertEquals(View.VISIBLE, settings.view<View>(R.id.translationModels_but).visibility)
    }

    @Test
    fun renamingTheOpenMapToAnEmptyNameSavesItWithoutName() {
        val context = startMenu().also { acceptFirstStart() }
        // With currentMap loaded, settings started without an intent shows the name field for that
        // map.
        currentMap = loadMap("Mind-Mapping-Tool-Tutorial", context)
        val settings = startSettings()
        val name = settings.view<EditText>(R.id.mapNameInput)
        assertEquals(View.VISIBLE, name.visibility)
        name.setText("")
        settings.view<View>(R.id.ok_but).performClick()
        assertTrue(settings.isFinishing)
        // Reloading from storage proves the empty name was written, not just set in memory.
        assertEquals("", loadMap("Mind-Mapping-Tool-Tutorial", context).name)
    }

    @Test
    fun modelManagerDeletesTheCheckedModels() {
        // A German model is downloaded first so the dialog lists it beside the base English model.
        RemoteModelManager.getInstance().download(TranslateRemoteModel.Builder("de").build(), DownloadConditions.Builder().build())
        val settings = openFromMenu()
        settings.view<View>(R.id.translationModels_but).performClick()
        idle()
        val models = dialog()
        val boxes = views(models.window!!.decorView).filterIsInstance<CheckBox>().associateBy { it.text.toString() }
        assertEquals(setOf("en(base)", "de"), boxes.keys)
        // English is the base model and cannot be unchecked, and the delete button stays off until
        // some box is checked.
        assertFalse(boxes.getValue("en(base)").isEnabled)
        assertFalse(models.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        boxes.getValue("de").isChecked = true
        click(models, AlertDialog.BUTTON_POSITIVE)
        var left: Set<String>? = null
        // The listener fills left only once the looper runs. If it never runs, left stays null and
        // the assertion fails.
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java).addOnSuccessListener { left = it.map { m -> m.language }.toSet() }
        idle()
        assertEquals(setOf("en"), left)
    }
}
