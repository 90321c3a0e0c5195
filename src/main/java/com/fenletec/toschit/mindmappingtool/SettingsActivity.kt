/*
 * Shows the settings screen: it reads and writes app-wide preferences and edits the currently open
 * map. onCreate wires every control. The long-click action and theme spinners are saved to the
 * "Application settings" shared preferences. Edits to the map name go straight into currentMap.
 * The analytics, expansion-state and cellular switches are passed to the switch* helpers. A dialog
 * lets the user delete downloaded ML Kit translation models; because the model list loads
 * asynchronously, the dialog shares its checkbox list, id counter, id-to-language map, checked
 * count and dialog reference with handleLanguagesLoaded through Ref holders. Both the OK button
 * and back save currentMap before finishing.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isVisible
import com.fenletec.toschit.mindmappingtool.databinding.ActivitySettingsBinding
import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import kotlin.jvm.internal.Ref

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val context: Context = this
        //FOR ON LONG CLICK
        val adapter = ArrayAdapter<FieldAction>(this, R.layout.spinner_item, FieldAction.values())
        binding.longClickActionSpinner.adapter = adapter
        // The adapter lists FieldAction.values() in declaration order, so a spinner position
        // equals the enum ordinal, and the ordinal of the global onLongClickAction selects its
        // entry.
        binding.longClickActionSpinner.setSelection(onLongClickAction.ordinal)
        val prefs = getSharedPreferences("Application settings", MODE_PRIVATE)
        binding.longClickActionSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The choice is saved by enum name and then read back. The "Move" default only
                    // applies if the key is missing, and valueOf throws if the stored name is not
                    // a FieldAction constant.
                    onLongClickAction = adapter.getItem(position)!!
                    prefs.edit().apply {
                        this.putString("onLongClick", onLongClickAction.name)
                        this.apply()
                    }
                    onLongClickAction =
                        FieldAction.valueOf(prefs.getString("onLongClick", "Move") ?: "Move")
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        //Settings for application theme with spinner
        //stored values: 0 = system default, 1 = light, 2 = dark
        val themeSettings: HashMap<String, Int> = HashMap()
        themeSettings[getString(R.string.option_system_default)] = 0
        themeSettings[getString(R.string.option_light)] = 1

        themeSettings[getString(R.string.option_dark)] = 2
        // The spinner entries come from the HashMap keys, whose iteration order is not insertion
        // order. For that reason the stored theme is matched by its label through getPosition,
        // never by a fixed index.
        val themeAdapter =
            ArrayAdapter(context, R.layout.spinner_item, themeSettings.keys.toList())
        binding.themeSpinner.adapter = themeAdapter
        //set selection for spinner
        when (prefs.getInt("currentTheme", 0)) {
            1 ->
                getString(R.string.option_light)
            2 ->
                getString(R.string.option_dark)
            else -> getString(R.string.option_system_default)
        }.also {
            // Example: a stored value of 2 picks the dark label, and getPosition returns that
            // label's index in whatever order the keys came out.
            binding.themeSpinner.setSelection(themeAdapter.getPosition(it))
        }
        //set listener for selection
        binding.themeSpinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                //get value for theme at position from themesMap
                val newTheme = themeSettings[themeAdapter.getItem(position)!!]!!
                // Work is done only when the stored value differs, so choosing the theme that is
                // already saved writes nothing and sets no flags.
                if (prefs.getInt("currentTheme", 0) != newTheme) {
                    prefs.edit().putInt("currentTheme", newTheme).apply()

                    // Both global flags are set before setDefaultNightMode, because changing the
                    // night mode can recreate running activities.
                    preventResetMapValues = true
                    reloadAfterSettings = true

                    // 1 maps to MODE_NIGHT_NO, 2 maps to MODE_NIGHT_YES, and any other value
                    // follows the system setting.
                    AppCompatDelegate.setDefaultNightMode(
                        when (newTheme) {
                            1 -> AppCompatDelegate.MODE_NIGHT_NO
                            2 -> AppCompatDelegate.MODE_NIGHT_YES
                            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                        }
                    )
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        binding.mapNameInput.setText(currentMap.name)
        binding.mapNameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Each keystroke writes the name into the shared currentMap with trailing
                // whitespace removed and leading whitespace kept. Nothing is saved to storage
                // until OK or back.
                currentMap.name =
                    binding.mapNameInput.text.toString().trimEnd()
            }

        })
        //OK button to save map and change values in it
        binding.okBut.setOnClickListener {
            // The map is saved before the activity finishes. finishActivity(OPTIONS_INTENT) also closes any
            // activity this one started with request code OPTIONS_INTENT.
            saveMap(currentMap, this, false, true)
            this.finishActivity(OPTIONS_INTENT)
            this.finish()
        }
        //disable analytics switch

        binding.disableAnalytic.isChecked = !useAnalytics
        // The switch means "disable", so checked means analytics are off. The negation is passed,
        // so true asks for analytics to be used.
        binding.disableAnalytic.setOnClickListener {
            //Analytics
            switchAnalytics(
                this,
                !binding.disableAnalytic.isChecked,
            )
        }
        binding.analyticsInfoBut.setOnClickListener {
            val dialog = AlertDialog.Builder(this).run {
                this.setTitle(this@SettingsActivity.getString(R.string.word_analytics))
                //analytics info
                this.setMessage(getString(R.string.analyticsInfo))
                // The Disable button turns analytics off and ticks the disable switch, and Accept
                // does the reverse. Setting isChecked from code does not fire the switch's click
                // listener, so the helper is called only once per button.
                this.setNegativeButton(getString(R.string.word_disable)) { _, _ ->
                    run {
                        switchAnalytics(
                            this@SettingsActivity,
                            false,
                        )
                        binding.disableAnalytic.isChecked = true
                    }
                }
                this.setPositiveButton(getString(R.string.word_accept)) { _, _ ->
                    run {
                        switchAnalytics(
                            this@SettingsActivity,
                            true,
                        )
                        binding.disableAnalytic.isChecked = false
                    }
                }
                this.create()
            }
            dialog.show()
        }
        binding.saveExpansionStateSwitch.isChecked = keepExpansionState
        binding.saveExpansionStateSwitch.setOnClickListener {
            switchKeepExpansionState(
                this,
                binding.saveExpansionStateSwitch.isChecked
            )
        }
        binding.downloadViaCellular.isChecked = updatePreviewImagesOverCellular
        binding.downloadViaCellular.setOnClickListener {
            switchDownloadPreviewImagesOverCellularState(
                this,
                binding.downloadViaCellular.isChecked
            )
        }

        //hide map name and local text views for map types 10, 100 and -1
        if (listOf(
                10,
                100,
                -1
            ).contains(
                currentMap.mapType
            )
        ) {
            // Map types 10, 100 and -1 hide the name row and the local text. Every other type
            // shows them.
            binding.constLocalText.visibility = View.GONE
            binding.mapNameInput.visibility = View.GONE
            binding.constMapName.visibility = View.GONE
        } else {
            binding.constLocalText.visibility = View.VISIBLE
            binding.mapNameInput.visibility = View.VISIBLE
            binding.constMapName.visibility = View.VISIBLE
        }
        //translation button is only visible for map types 100 and -1
        binding.translationModelsBut.isVisible =
            listOf(100, -1).contains(
                currentMap.mapType
            )
        //on click listener for translation models manager dialog
        binding.translationModelsBut.setOnClickListener {
            // The dialog is kept in an ObjectRef so that checkbox listeners created later by the
            // async success handler can reach it. The first create() result is replaced by the
            // dialog that show() returns.
            val mBuilder = AlertDialog.Builder(this)
            //dialog
            val dialog = Ref.ObjectRef<AlertDialog?>().apply { element = mBuilder.create() }
            //set title
            mBuilder.setTitle(R.string.text_manage_translation_models)
            //construct the view of dialog
            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            val scrollView = ScrollView(this)
            scrollView.addView(layout)
            //add google logo
            //using pretty google illustration
            val googleTranslateLogo = ImageView(this)
            googleTranslateLogo.setImageDrawable(
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.powered_by_google_translator_color_regular
                )
            )
            layout.addView(googleTranslateLogo)
            //=========================================
            //create checkboxes for every downloaded model and add functionality (1)
            val possibleModelsCheckboxes: ArrayList<CheckBox> = ArrayList()
            val totalCheckedModels = Ref.IntRef()
            // Checkbox ids start after 1250, because the handler increments before assigning. The
            // first box gets 1251, the next 1252.
            val lastID = Ref.IntRef().apply { element = 1250 }
            val modelManager = RemoteModelManager.getInstance()
            //checkbox id to language hash map (2)
            val allModels = HashMap<Int, String>()
            // The lookup is asynchronous. Its result may arrive after the dialog is shown, which
            // is why the positive button starts disabled and only the checkbox listeners enable
            // it. On failure the error message is toasted and the exception is recorded.
            modelManager.getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener(
                    LanguagesLoadedListener(
                        this, possibleModelsCheckboxes, lastID, allModels, layout, totalCheckedModels, dialog
                    )
                )
                .addOnFailureListener(OnFailureListener { e: java.lang.Exception? ->
                    Toast.makeText(this, e?.message, Toast.LENGTH_LONG).show()
                    recordException(e!!)
                })
            //=========================================
            //set the scroll view for dialog
            mBuilder.setView(scrollView)
            //positive button: delete checked models
            mBuilder.setPositiveButton(
                "Delete selected"
            ) { _: DialogInterface?, _: Int ->
                //DELETE DOWNLOADED MODELS
                for (currentBox in possibleModelsCheckboxes) {
                    // Each checked box's id is looked up in allModels to get its language code,
                    // and a model is built from that code and deleted. A failed deletion toasts
                    // the box's text. Success gives no notice.
                    if (currentBox.isChecked) {
                        //get the translate model from currentBox ID and map
                        val localTranslateModel = TranslateRemoteModel.Builder(
                            allModels.get(currentBox.id)!!
                        )
                            .build()
                        //get model manager and delete
                        modelManager.deleteDownloadedModel(localTranslateModel)
                            //on failure notify
                            .addOnFailureListener { e: java.lang.Exception? ->
                                //notify deletion failed
                                Toast.makeText(
                                    this,
                                    getString(R.string.value_failed_to_delete_model, currentBox.text),
                                    Toast.LENGTH_LONG
                                ).show()
                                //report error
                                recordException(e!!)
                            }
                    }
                }
            }
            //negative button (just go back)
            mBuilder.setNegativeButton(
                R.string.word_cancel
            ) { dialog: DialogInterface?, which: Int -> }
            // show() returns the dialog actually on screen. Storing it here lets the checkbox
            // listeners toggle its real positive button.
            dialog.element = mBuilder.show()
            //disable the positive button
            dialog.element!!.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        }
    }

    /**
     * Mirrors the OK button, so leaving with back also saves the map.
     */
    override fun onBackPressed() {
        saveMap(currentMap, this, false, true)
        this.finishActivity(OPTIONS_INTENT)
        this.finish()
        super.onBackPressed()
    }

    /**
     * The when gets i before the increment, so it sees 0 through 8. Index 6 has no branch and
     * falls to black, and index 8 uses the map's lastCustomColorInt. Each color tints a rounded
     * button drawable through a MULTIPLY color filter.
     */
    private fun get8ColorPicker() {
        var i = 0
        while (true) {
            val newColor = when (i++) {
                0 -> -0x10000 //red 100%
                1 -> -0x100   //yellow
                2 -> -0xff0100 //green
                3 -> -0xffff01 //blue
                4 -> -0xff0001 //cyan
                5 -> -0xff01 //magenta
                7 -> -0x1 //white
                8 -> currentMap.lastCustomColorInt
                else -> {
                    -0x1000000      //black
                }
            }

            val radioBut = RadioButton(this)
            radioBut.minimumHeight = convertPixelToDp(48f, this).toInt()
            val drawable = getDrawable(R.drawable.button_50x50_rounded)
            drawable?.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY)
            radioBut.background = drawable


            // i is 9 after the ninth pass, which ends the loop after nine buttons.
            if (i > 8) {
                break
            }
        }
    }

    companion object {
        /**
         * The translation-model dialog's list of downloaded models (LanguagesLoadedListener): one
         * checkbox per model in [layout], its language kept in [allModels] under the box's id.
         */
        fun handleLanguagesLoaded(
            activity: SettingsActivity,
            possibleModelsCheckboxes: ArrayList<CheckBox>,
            lastID: Ref.IntRef,
            allModels: HashMap<Int, String>,
            layout: LinearLayout,
            totalCheckedModels: Ref.IntRef,
            dialog: Ref.ObjectRef<AlertDialog?>,
            remoteModels: Set<TranslateRemoteModel?>
        ) {
            // Every model must be non-null, or the !! throws. The "en" model gets "(base)"
            // appended without a space and its box is disabled, so the base English model can
            // never be picked for deletion. Ids come from the shared lastID by pre-increment, so
            // numbering continues from the last box.
            for (model in remoteModels) {
                //(1) create checkbox for each model
                val box = CheckBox(activity)
                //set text
                box.text = model!!.language + (
                        if (model.language == "en") "(base)"
                        else ""
                        )
                //set transformation method
                box.transformationMethod = null
                //enable or disable de check box depending if model is english or other
                //basic model
                box.isEnabled = model.language != "en"
                //add checkbox to arraylist
                possibleModelsCheckboxes.add(box)
                //give checkbox an id for further manipulation
                lastID.element++
                box.id = lastID.element
                //(2)!
                allModels[lastID.element] = model.language
                // Boxes are added in the order the set iterates, after the logo that was already
                // placed in the layout.
                layout.addView(box)
                //finally checkbox listener to update dialog state
                box.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                    if (isChecked) totalCheckedModels.element++ else totalCheckedModels.element--
                    if (totalCheckedModels.element < 0) totalCheckedModels.element = 0
                    // Checking a box adds one and unchecking subtracts one, with the count clamped
                    // at zero. The positive button is enabled only while at least one box is
                    // checked. For example, checking two boxes and then unchecking one leaves a
                    // count of 1, so the button stays enabled.
                    dialog.element!!.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled =
                        totalCheckedModels.element > 0
                }
            }
        }
    }
}
