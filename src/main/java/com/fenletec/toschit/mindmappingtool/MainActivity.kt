package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Toast
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import com.fenletec.toschit.mindmappingtool.databinding.ActivityMainBinding
import com.fenletec.toschit.mindmappingtool.databinding.IcItemBinding
import com.fenletec.toschit.mindmappingtool.databinding.IndependentConnectionSingleBinding
import com.fenletec.toschit.mindmappingtool.databinding.LegendItemBinding
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import yuku.ambilwarna.AmbilWarnaDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.jvm.internal.Ref

const val tag: String = "MainActivity"
const val expandableListViewsCount: Int = 30
var lastInputTime: Long = 0L
const val standardMarginAndHeightScaleFactor: Double = -6.42
const val standardWidthScaleFactor: Double = -9.0
/**
 * (-9.0).toInt() is -9, so negating it gives 9 * 30.
 */
const val standardWidth: Int = -1 * standardWidthScaleFactor.toInt() * 30 // 270
const val standardHeightAndDistance: Int = 194
const val standardMoveSpeed: Float = 2.00F
var preventResetMapValues: Boolean = false
const val standardFontSize: Float = 17.0F
const val legendIdKey: Int = 80000
const val canvasIdKey: Int = 20000
const val standardElementMargin: Int = 19
const val standardFrontScaleFactor: Float = -0.98F
const val REQUEST_SAVE_FILE_KEY: Int = 154
const val PREVIEW_IMAGE_SIZE: Int = 700
const val keepExpansionStateKey: String = "KeepExpansionState"
const val expansionStateKey: String = "ExpansionState"
const val OPTIONS_INTENT: Int = 15
const val ENCRYPTION_RELEASE_TIME: Long = 1588781349157L

const val applicationSettingsKey: String = "Application settings"
const val downloadPreviewImagesOverCellularKey: String = "downloadViaCellular"
const val useAnalyticsKey: String = "useAnalytics"
const val showFileNameKey: String = "showFileName"
var reloadAfterSettings: Boolean = false
var keepDesignDefault: Boolean = false
/**
 * Counts team writes in this process; TeamUpdateWriter logs the session and resets it to 0 when it
 * reaches 201.
 */
var appSessionTeamWrites: Int = 0

/**
 * The remote settings in force: the fetched ones, or remoteSettingsMap's defaults (MenuActivity).
 */
val finalRemoteSettingsMap = HashMap<String, Any>()
var useAnalytics: Boolean = false
var keepExpansionState: Boolean = false
var onLongClickAction: FieldAction = FieldAction.AddSubItem
var canWriteExternal: Boolean = false
var useLegacyStorage: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
var wasLoadedByMenuActivity: Boolean = false
/**
 * The map that is open, or is about to be opened; mapType -1 when none is.
 */
var currentMap: MindMap = MindMap("", mutableListOf(), "", mapType = -1)
/**
 * Undo points of the open map; historyIndex is the one shown, historyList.size the map as it is
 * now when that is not a point yet.
 */
val historyList: MutableList<MindMap> = mutableListOf()
var historyIndex: Int = 0
/**
 * The stream an export is writing, closed when the activity stops.
 */
var outputStream: OutputStream? = null

/**
 * The map editor: shows currentMap, moves and scales it, saves it and leaves it.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    lateinit var binding: ActivityMainBinding
    private lateinit var gestureDetector: GestureDetector
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private var legendLayout: LinearLayout? = null

    companion object {
        var expansionState: MutableList<Boolean> = MutableList(expandableListViewsCount) { false }
        var toBeMovedField: FieldData? = null
        /** The export's progress dialog while it shows. */
        var currentOpenDialog: AlertDialog? = null
        /** The look of the open map changed since its preview image was made. */
        var previewImageUpdateNeeded: Boolean = false
        /** Texts that could not be decrypted; they stay as they are and are never encrypted. */
        val encryptionErrorList: MutableList<String> = mutableListOf()
        /** Set when a private map from the cloud is opened. */
        var firstOnlineBackupOpen: Boolean = false
        /** The Realtime Database of an open team map, else null. */
        var realTimeDatabase: FirebaseDatabase? = null
        var teamMapReopen: Boolean = false
        var latestTeamMapUpdate: Long = 0L
        var currentOnlineUpdates: Int = 0
        /** Direction of a pinch: 1f none yet, above 1f zooming in, below 1f zooming out. */
        var mapZoomedIn: Float = 1f
        /** Directions of a drag, 0f none yet. */
        var movingX: Float = 0f
        var movingY: Float = 0f

        /**
         * Forgets the map that was open: afterwards no map is (currentMap.mapType is -1). Skipped
         * once after preventResetMapValues was set, when the settings recreate the screens.
         */
        fun resetMapValues() {
            if (preventResetMapValues) {
                preventResetMapValues = false
                return
            }
            currentMap = MindMap("", mutableListOf(), "", mapType = -1)
            historyList.clear()
            historyIndex = 0
            toBeMovedField = null
            showTranslatedMap = false
        }

        /**
         * Gives a map of an older format, as it may come from the cloud, every slot of the current
         * one: the missing entries of its and its fields' additional lists get their defaults.
         */
        fun fixCurrentMap(activity: Activity) {
            val mapDefaults = MindMap("", listOf(), "").additional
            while (currentMap.additional.size < mapDefaults.size) currentMap.additional.add(mapDefaults[currentMap.additional.size])
            val fieldDefaults = FieldData(0, -1, 0, "", false).additional
            currentMap.map.forEach { while (it.additional.size < fieldDefaults.size) it.additional.add(fieldDefaults[it.additional.size]) }
        }

        /**
         * The title dialog of the field at [index] confirmed: with [isNewSubItem] it gets a sub-item
         * with the typed title (the central field on its left side when [leftSide] is checked), else
         * the typed title. An empty title changes nothing.
         */
        fun handleEditTextDialogConfirm(activity: MainActivity, editText: EditText, index: Int, isNewSubItem: Boolean, leftSide: CheckBox, dialog: DialogInterface, which: Int) {
            val title = editText.text.toString()
            if (title.isBlank()) return
            activity.reloadHistory()
            if (isNewSubItem) {
                val parent = currentMap.map[if (index == 0 && leftSide.isChecked) 1 else index]
                val field = FieldData(currentMap.map.maxOf { it.id } + 1, parent.id, parent.generation + 1, title, parent.posLeft)
                if (field.posLeft) parent.leftChildIds.add(field.id) else parent.rightChildIds.add(field.id)
                currentMap.map = currentMap.map + field
            } else {
                currentMap.map[index].title = title
            }
            activity.triggerSave(currentMap, activity)
            activity.createMap(currentMap)
            if (currentMap.mapType in 10..11) activity.writeTeamUpdate(if (isNewSubItem) ChangesTypes.AddField else ChangesTypes.UpdateField, if (isNewSubItem) currentMap.map.last() else currentMap.map[index])
        }

        /**
         * The colour button of the connection dialog: the dialog closes for the custom colour
         * (AmbilWarnaDialog), which reopens it with the connection as it was being edited.
         */
        fun handleAddOrUpdateConnectionClick(dialog: AlertDialog, activity: MainActivity, pendingRef: Ref.ObjectRef<*>, connection: IndependentConnection, otherConnection: IndependentConnection, view: View) {
            dialog.dismiss()
            @Suppress("UNCHECKED_CAST")
            AmbilWarnaDialog(activity, currentMap.lastCustomColorInt, AddOrUpdateConnectionColorListener(activity, pendingRef as Ref.ObjectRef<Int?>, otherConnection, connection)).show()
        }

        /**
         * The connection dialog confirmed: a new connection (pendingRef holds no id) is added to
         * the map's AllIC as connection, else the one with that id is replaced by otherConnection.
         * Without a second field nothing changes.
         */
        fun handleConnectionDialogConfirm(activity: MainActivity, pendingRef: Ref.ObjectRef<*>, connection: IndependentConnection, binding: IndependentConnectionSingleBinding, otherConnection: IndependentConnection, dialog: DialogInterface, which: Int) {
            val updateId = pendingRef.element as Int?
            val edited = if (updateId == null) connection else otherConnection
            if (edited.connectedFields.size < 2) return
            activity.reloadHistory()
            edited.sides = mutableListOf(binding.firstFieldSideSpinner.selectedItemPosition, binding.secondFieldSideSpinner.selectedItemPosition)
            edited.aboveLine = binding.iCTextAboveLine.isChecked
            val allIC = currentMap.additional[MAIndex.IndependentConnections.index] as AllIC
            if (updateId == null) {
                edited.id = (allIC.iCList.maxOfOrNull { it.id } ?: -1) + 1
                allIC.iCList.add(edited)
            } else {
                allIC.iCList[allIC.iCList.indexOfFirst { it.id == updateId }] = edited
            }
            activity.triggerSave(currentMap, activity)
            activity.createMap(currentMap)
            if (currentMap.mapType in 10..11) activity.writeTeamUpdate(if (updateId == null) ChangesTypes.AIC else ChangesTypes.UIC, edited)
        }

        /** Saves the map after [field] changed; a team map also gets the change as an update. */
        private fun saveFieldChange(activity: MainActivity, field: FieldData) {
            activity.triggerSave(currentMap, activity)
            if (currentMap.mapType in 10..11) activity.writeTeamUpdate(ChangesTypes.UpdateField, field)
        }

        /** Draws anew the connections from the parent of [field], its own among them. */
        private fun redrawConnectionOf(activity: MainActivity, field: FieldData) =
            activity.addConnections(mutableListOf(findFieldIndexWithIdIn(currentMap.map, field.idOfParent)), currentMap.map)

        /**
         * A text style of the options panel for [data] (styles: their names, [index] the chosen one),
         * shown on its [button] at once: the bits of index are the digits of textType, underline
         * (1), italic (10) and bold (100).
         */
        fun handleSelectionClick(activity: MainActivity, index: Int, styles: List<String>, data: FieldData, button: Button, view: View) {
            activity.reloadHistory()
            data.textType = (index and 1) + 10 * (index shr 1 and 1) + 100 * (index shr 2 and 1)
            activity.applyFieldDesign(button, data)
            saveFieldChange(activity, data)
        }

        /**
         * A step ([step] -1 or 1) through the shapes (shapes: their names) of [data], from the one
         * [shape] holds for both step buttons; [shapeName] shows its name. The map's shape
         * ([mapShape]) is stored as none, so the field follows the map's.
         */
        fun handleStepClick(activity: MainActivity, shapes: List<String>, step: Int, mapShape: Int, data: FieldData, shapeName: Button, shape: Ref.IntRef, view: View) {
            activity.reloadHistory()
            shape.element = (shape.element + step).mod(shapes.size)
            data.fieldShape = shape.element.takeIf { it != mapShape }
            shapeName.text = shapes[shape.element]
            activity.findViewById<Button>(data.id)?.let { activity.applyFieldDesign(it, data) }
            saveFieldChange(activity, data)
        }

        /**
         * A colour of the palette (palette, as Ints, [index] the chosen one) for what [colorPickerType]
         * colours: of the independent [connection] being edited (its line or text; kept when the
         * connection dialog is confirmed), else of [data], shown on its [button] and connection.
         */
        fun handleColorPickerClick(connection: IndependentConnection?, activity: MainActivity, palette: List<String>, index: Int, colorPickerType: ColorPickerType, data: FieldData, button: Button, expandableListView: ExpandableListView, view: View) {
            val color = palette[index].toInt()
            if (connection != null) {
                if (colorPickerType == ColorPickerType.ConnectionText) connection.textColor = color else connection.lineColor = color
                return
            }
            activity.reloadHistory()
            when (colorPickerType) {
                ColorPickerType.ContentText -> data.textColorInt = color
                ColorPickerType.Background -> data.backgroundColorInt = color
                ColorPickerType.Connection -> data.connectionColorInt = color
                ColorPickerType.ConnectionText -> data.additional[FDAIndex.ConnectionTextColor.index] = color
            }
            activity.applyFieldDesign(button, data)
            redrawConnectionOf(activity, data)
            saveFieldChange(activity, data)
        }

        /** A connection type ([index] in [types]: straight, curve) of [connection], else of [data]'s connection. */
        fun handleConnectionTypeClick(connection: IndependentConnection?, activity: MainActivity, types: List<String>, index: Int, data: FieldData, view: View) {
            if (connection != null) {
                connection.lineType = index
                return
            }
            activity.reloadHistory()
            data.connectionType = index
            redrawConnectionOf(activity, data)
            saveFieldChange(activity, data)
        }

        /**
         * The default button of the thickness slider: the thickness of [connection], else of
         * [data]'s connection, is none again (AllIC's or the map's shows on [seekBar] and
         * [valueText]), and the [resetButton] hides.
         */
        fun handleConnectionThicknessClick(connection: IndependentConnection?, activity: MainActivity, data: FieldData, seekBar: SeekBar, valueText: TextView, resetButton: Button, expandableListView: ExpandableListView, view: View) {
            val default = if (connection == null) currentMap.mapFieldDesign.connectionThickness
                else (currentMap.additional[MAIndex.IndependentConnections.index] as AllIC).lineThickness
            if (connection == null) activity.reloadHistory()
            // the slider's listener takes the value first, then it is unset
            seekBar.progress = (default * 10).roundToInt()
            if (connection == null) data.connectionThickness = null else connection.lineThickness = null
            valueText.text = default.toString()
            resetButton.visibility = View.GONE
            setDynamicHeightExp(expandableListView)
            if (connection == null) {
                redrawConnectionOf(activity, data)
                saveFieldChange(activity, data)
            }
        }

        /**
         * The default button of a text size slider: the factor of [connection]'s text, else of
         * [data]'s line text ([isLineText]) or text, is none again (AllIC's or the map's shows on
         * [seekBar] and [valueText]), and [resetButton] hides; [fieldView] is the field's.
         */
        fun handleTextSizeFactorChange(connection: IndependentConnection?, activity: MainActivity, isLineText: Boolean, data: FieldData, fieldView: Button, seekBar: SeekBar, valueText: TextView, expandableListView: ExpandableListView, resetButton: Button, view: View) {
            val default = when {
                connection != null -> (currentMap.additional[MAIndex.IndependentConnections.index] as AllIC).textSizeFactor
                isLineText -> currentMap.additional[MAIndex.ConnectionTextSizeFactorDefault.index] as Float
                else -> currentMap.additional[MAIndex.TextSizeFactorDefault.index] as Float
            }
            if (connection == null) activity.reloadHistory()
            // the slider's listener takes the value first, then it is unset
            seekBar.progress = ((default - 0.5f) * 10).roundToInt()
            if (connection != null) connection.textSizeFactor = null
            else data.additional[if (isLineText) FDAIndex.ConnectionTextSizeFactor.index else FDAIndex.TextSizeFactor.index] = -1f
            valueText.text = default.toString()
            resetButton.visibility = View.GONE
            setDynamicHeightExp(expandableListView)
            if (connection == null) {
                activity.applyFieldDesign(fieldView, data)
                redrawConnectionOf(activity, data)
                saveFieldChange(activity, data)
            }
        }

        /**
         * The note (labels[kind] 0), hyperlink (1) or line text (2) of the field at [index]:
         * [note], [hyperlink] and [lineText] are these three, [labels] their names.
         */
        fun handleActionClick(activity: MainActivity, note: String, hyperlink: String, index: Int, lineText: String, labels: List<String>, kind: Int, view: View) =
            activity.showTextDialog(index, kind, listOf(note, hyperlink, lineText)[kind], labels[kind])

        /** As handleActionClick, under the title of the field. */
        fun handleSimpleActionClick(activity: MainActivity, note: String, hyperlink: String, index: Int, lineText: String, kind: Int, view: View) =
            activity.showTextDialog(index, kind, listOf(note, hyperlink, lineText)[kind], currentMap.map[index].title)

        /**
         * The text dialog of the field at [index] confirmed: its line text with the text above the
         * line ([aboveLine]) when [isLineText], its hyperlink (empty: none) when [isHyperlink], else its
         * note. Unchanged from [oldText], nothing changes.
         */
        fun handleTextDialogConfirm(activity: MainActivity, editText: EditText, index: Int, isHyperlink: Boolean, isLineText: Boolean, oldText: String, aboveLine: CheckBox, dialog: DialogInterface, which: Int) {
            val field = currentMap.map[index]
            val text = editText.text.toString()
            if (text == oldText && (!isLineText || aboveLine.isChecked == field.additional[FDAIndex.LineTextAboveLine.index])) return
            activity.reloadHistory()
            when {
                isLineText -> {
                    field.additional[FDAIndex.LineText.index] = text
                    field.additional[FDAIndex.LineTextAboveLine.index] = aboveLine.isChecked
                }
                isHyperlink -> field.hyperlink = text.ifEmpty { null }
                else -> field.note = text
            }
            redrawConnectionOf(activity, field)
            saveFieldChange(activity, field)
        }

        /**
         * The defaults dialog of the connection dialog confirmed: the checked properties (line
         * colour, line type, text colour, thickness, text above the line, text size) of the
         * connection being edited (connection when new, else otherConnection, as [updateId] holds
         * no id or one) become the map's (AllIC), which it then follows. The connection dialog
         * ([dialogRef]) opens anew with it as [binding] shows it.
         */
        fun handleCheckBoxesDialogConfirm(activity: MainActivity, lineColorBox: CheckBox, connection: IndependentConnection, lineTypeBox: CheckBox, textColorBox: CheckBox, thicknessBox: CheckBox, aboveLineBox: CheckBox, textSizeBox: CheckBox, updateId: Ref.ObjectRef<*>, dialogRef: Ref.ObjectRef<*>, otherConnection: IndependentConnection, binding: IndependentConnectionSingleBinding, dialog: DialogInterface, which: Int) {
            val edited = if (updateId.element == null) connection else otherConnection
            edited.sides = mutableListOf(binding.firstFieldSideSpinner.selectedItemPosition, binding.secondFieldSideSpinner.selectedItemPosition)
            edited.aboveLine = binding.iCTextAboveLine.isChecked
            activity.reloadHistory()
            val allIC = currentMap.additional[MAIndex.IndependentConnections.index] as AllIC
            if (lineColorBox.isChecked) allIC.lineColor = edited.lineColor.also { edited.lineColor = null } ?: allIC.lineColor
            if (lineTypeBox.isChecked) allIC.lineType = edited.lineType.also { edited.lineType = null } ?: allIC.lineType
            if (textColorBox.isChecked) allIC.textColor = edited.textColor.also { edited.textColor = null } ?: allIC.textColor
            if (thicknessBox.isChecked) allIC.lineThickness = edited.lineThickness.also { edited.lineThickness = null } ?: allIC.lineThickness
            if (aboveLineBox.isChecked) allIC.aboveLine = edited.aboveLine.also { edited.aboveLine = null } ?: allIC.aboveLine
            if (textSizeBox.isChecked) allIC.textSizeFactor = edited.textSizeFactor.also { edited.textSizeFactor = null } ?: allIC.textSizeFactor
            activity.triggerSave(currentMap, activity)
            activity.createMap(currentMap)
            if (currentMap.mapType in 10..11) activity.writeTeamUpdate(ChangesTypes.UICD, IndependentConnection(allIC.lineColor, "", mutableListOf(), allIC.lineType,
                allIC.textColor, allIC.lineThickness, aboveLine = allIC.aboveLine, textSizeFactor = allIC.textSizeFactor))
            (dialogRef.element as AlertDialog).dismiss()
            activity.showAddOrUpdateConnectionWithSelectedField(edited)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the menu in this process (it was ended) there is no map and no remote settings.
        if (!wasLoadedByMenuActivity) {
            startActivity(Intent(this, MenuActivity::class.java))
            finish()
            return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.mainAppBar.toolbar)
        val toggle = ActionBarDrawerToggle(
            this, binding.drawerLayout, binding.mainAppBar.toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        binding.navView.setNavigationItemSelectedListener(this)

        val mapLayout = binding.mainAppBar.mainContent.mapLayout
        gestureDetector = GestureDetector(this, MyGestureListener(mapLayout))
        scaleGestureDetector = ScaleGestureDetector(this, ScaleListener(this, mapLayout))
        mapLayout.setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
            // the next gesture may go in any direction
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                mapZoomedIn = 1f
                movingX = 0f
                movingY = 0f
            }
            true
        }
        // read-only maps show but do not change
        if (currentMap.mapType == 100) binding.mainAppBar.fab.visibility = View.GONE
        binding.mainAppBar.fab.setOnClickListener { pinView() }
        binding.mainAppBar.cancelFab.setOnClickListener { cancelMove() }
        for (button in listOf(binding.mainAppBar.fab, binding.mainAppBar.cancelFab)) {
            button.setImageDrawable(imageWithWord(this, button.drawable, button.contentDescription))
            button.imageTintList = null
        }
        // a map from the team's cloud has no view of its own: it opens where it was pinned
        if (currentMap.mapScale == 0f) currentMap.takePinnedView()
        if (savedInstanceState == null) {
            previewImageUpdateNeeded = (currentMap.additional[MAIndex.PreviewImage.index] as ByteArray).isEmpty()
        }
        createMap(currentMap)
        if (currentMap.mapType in 10..11) startTeamMapSession()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_toolbar, menu)
        menu.findItem(R.id.undo).isVisible = currentMap.mapType != 100
        menu.findItem(R.id.redo).isVisible = currentMap.mapType != 100
        menu.findItem(R.id.translateMap).isVisible = currentMap.mapType == 100
        menu.findItem(R.id.copyMap).isVisible = currentMap.mapType == 100 || currentMap.mapType in 10..11
        originalLanguageBut = menu.findItem(R.id.originalLanguage).apply { isVisible = showTranslatedMap }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.undo -> if (teamMapAllows()) changeHistory(ChangesTypes.Undo)
            R.id.redo -> if (teamMapAllows()) changeHistory(ChangesTypes.Redo)
            R.id.exportToImage -> startExportToImage()
            R.id.translateMap -> translateMap(this)
            R.id.originalLanguage -> showOriginalLanguage()
            R.id.copyMap -> CopyMapAction(this).invoke()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.openMapSettings) {
            startActivityForResult(Intent(this, SettingsActivity::class.java), OPTIONS_INTENT)
        } else if (item.itemId == R.id.editLegend && teamMapAllows()) {
            showLegendEditor()
        } else if (item.itemId == R.id.importField && teamMapAllows()) {
            showImportField()
        } else if (item.itemId == R.id.teamMapInfo) {
            openTeamMapInfo()
        } else if (item.itemId == R.id.mapBackground && teamMapAllows()) {
            pickColor { color -> editMap(ChangesTypes.UpdateMapBackground) { color.also { currentMap.backgroundColorInt = it } } }
        } else if (item.itemId == R.id.generationScaling && teamMapAllows()) {
            editMap(ChangesTypes.ChangeAdvancedOption) {
                (currentMap.additional[MAIndex.GenerationScaling.index] != true).also { currentMap.additional[MAIndex.GenerationScaling.index] = it }
            }
        }
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // the settings may have renamed the map
        if (requestCode == OPTIONS_INTENT) supportActionBar?.title = currentMap.name
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            exitMap { }
        }
    }

    /**
     * The round button: the view as it is (scale and position) becomes the map's (fabPosition),
     * where the map opens from the team's cloud; the team gets it too.
     */
    private fun pinView() {
        currentMap.fabPosition = FabPosition(currentMap.mapScale, currentMap.moveX, currentMap.moveY)
        triggerSave(currentMap, this, updatingView = true)
        if (currentMap.mapType in 10..11) writeTeamUpdate(ChangesTypes.UpdateFabPosition, currentMap.fabPosition)
        Toast.makeText(this, R.string.text_view_pinned, Toast.LENGTH_SHORT).show()
    }

    /**
     * A change of the map as a whole, joined as the other edits: an undo point before [change],
     * then save and redraw; a team map gets the update [type] with what [change] returns.
     */
    private fun editMap(type: ChangesTypes, change: () -> Any?) {
        reloadHistory()
        val update = change()
        triggerSave(currentMap, this)
        createMap(currentMap)
        if (currentMap.mapType in 10..11) writeTeamUpdate(type, update)
    }

    /**
     * Saves [map] after a change, [asNewMap] and [keepBackup] as saveMap takes them. With
     * [updatingView] only a setting changed, not the look of the map, so the preview stays.
     */
    fun triggerSave(map: MindMap, activity: MainActivity, asNewMap: Boolean = false, keepBackup: Boolean = true, updatingView: Boolean = false) {
        if (!updatingView) previewImageUpdateNeeded = true
        saveMap(map, activity, asNewMap, keepBackup)
    }

    /**
     * Records the open map as an undo point, before it is changed: the points after the one shown
     * (undone ones) are dropped.
     */
    fun reloadHistory() {
        while (historyList.size > historyIndex) historyList.removeAt(historyList.size - 1)
        historyList.add(copyMindMap(currentMap))
        historyIndex = historyList.size
    }

    /**
     * Shows the undo point before (Undo) or after (Redo) the one shown; the map stays where it is
     * on the screen. historyIndex == historyList.size means the map as it is now, not yet a point.
     */
    private fun changeHistory(type: ChangesTypes) {
        if (type == ChangesTypes.Undo) {
            if (historyIndex <= 0) return
            if (historyIndex == historyList.size) historyList.add(copyMindMap(currentMap))
            historyIndex--
        } else {
            if (historyIndex >= historyList.size - 1) return
            historyIndex++
        }
        val shown = currentMap
        currentMap = copyMindMap(historyList[historyIndex]).apply {
            mapScale = shown.mapScale
            moveX = shown.moveX
            moveY = shown.moveY
        }
        triggerSave(currentMap, this)
        createMap(currentMap)
        if (currentMap.mapType in 10..11) writeTeamUpdate(type, null)
    }

    /**
     * Leaves the map: saves it with its position and, if its look changed, a new preview image
     * (the centre of the map at the remote previewImageSize), then closes it and finishes; [doAfter]
     * runs once it is closed.
     */
    fun exitMap(doAfter: () -> Unit) {
        if (currentMap.mapType == 100) return updatePreviewDone(true, doAfter)
        CoroutineScope(Dispatchers.Main).launch {
            if (previewImageUpdateNeeded) {
                val mapLayout = binding.mainAppBar.mainContent.mapLayout
                val size = previewImageSize()
                val preview = createImage(
                    this@MainActivity, this, mapLayout, true, previewImageQuality(), false, null, 0, size, size, {},
                    getBitMapFromViewSynchronized(this@MainActivity, mapLayout, true, false)
                ).first
                if (preview != null) {
                    currentMap.additional[MAIndex.PreviewImage.index] =
                        ByteArrayOutputStream().also { preview.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                    previewImageUpdateNeeded = false
                }
            }
            updatePreviewSave(currentMap, true, true, doAfter)
        }
    }

    private fun previewImageSize() = (finalRemoteSettingsMap["previewImageSize"] ?: PREVIEW_IMAGE_SIZE) as Int

    private fun previewImageQuality() = finalRemoteSettingsMap["previewImageQualityLevel"] as Int

    // Export to image and translation (FinalExportToImage.kt, MapTranslator.kt)

    /** The language of the device, which a map is translated into. */
    val deviceLang: String
        get() = Locale.getDefault().language

    /** The toolbar item that shows a translated map in its original language again. */
    var originalLanguageBut: MenuItem? = null

    private fun showOriginalLanguage() {
        showTranslatedMap = false
        originalLanguageBut?.isVisible = false
        createMap(currentMap)
    }

    /**
     * The export dialog: the quality, the background, the colour depth and, where the remote
     * useExportWithLegend allows it, the legend and its size; Export saves the map as a PNG in the
     * gallery, with a progress dialog whose Cancel stops it.
     */
    fun startExportToImage() {
        val view = layoutInflater.inflate(R.layout.dialog_export_to_image, null)
        val quality = Ref.IntRef()
        val resolutionSlider = view.findViewById<SeekBar>(R.id.exportResolutionSlider)!!
        ExportResolutionSeekBarListener(view.findViewById(R.id.exportResolutionValue)!!, resolutionSlider, quality).let {
            resolutionSlider.setOnSeekBarChangeListener(it)
            it.onProgressChanged(resolutionSlider, resolutionSlider.progress, false)
        }
        val fontSizeSlider = view.findViewById<SeekBar>(R.id.exportFontSizeSlider)!!
        ExportFontSizeSeekBarListener(view.findViewById(R.id.exportFontSizeValue)!!, fontSizeSlider).let {
            fontSizeSlider.setOnSeekBarChangeListener(it)
            it.onProgressChanged(fontSizeSlider, fontSizeSlider.progress, false)
        }
        val withLegend = finalRemoteSettingsMap["useExportWithLegend"] == true
        view.findViewById<View>(R.id.exportLegendLayout)!!.isVisible = withLegend
        val keepBackground = view.findViewById<CheckBox>(R.id.exportKeepBackground)!!
        val colorSolution = view.findViewById<CheckBox>(R.id.exportColorSolution)!!
        val addLegend = view.findViewById<CheckBox>(R.id.exportAddLegend)!!
        AlertDialog.Builder(this)
            .setTitle(R.string.text_export_to_image)
            .setViewWithHorizontalMarginContainer(view)
            .setPositiveButton(R.string.word_export) { _, _ ->
                val mapLayout = binding.mainAppBar.mainContent.mapLayout
                CoroutineScope(Dispatchers.Default).launch {
                    // The export polls this scope, which the Cancel of its progress dialog cancels,
                    // and still reports the cancel itself.
                    CoroutineScope(Job()).finalExportToImage(
                        this@MainActivity, mapLayout, keepBackground.isChecked, quality.element,
                        colorSolution.isChecked, withLegend && addLegend.isChecked, fontSizeSlider.progress
                    )
                }
            }
            .setNegativeButton(R.string.word_cancel, null)
            .show()
    }

    /**
     * Draws [map]: its fields as buttons (view id = field id) placed by the tree, the connections
     * of each parent as a Canvass, the legend, the background, the scale and the position. The
     * central field is index 0 and sits in the middle of mapLayout; its sub-items go right, and
     * those of the base of the left side (index 1, drawn as the central field) go left.
     */
    fun createMap(map: MindMap) {
        val content = binding.mainAppBar.mainContent
        val mapLayout = content.mapLayout
        mapLayout.removeAllViews()
        content.mapBackgroundCL.setBackgroundColor(map.backgroundColorInt)
        supportActionBar?.title = map.name
        content.translatedByGoogleInfo.isVisible = showTranslatedMap
        content.translationAdditionInfo.isVisible = showTranslatedMap
        ((binding.navView.menu.findItem(R.id.generationScaling).actionView as ViewGroup).getChildAt(0) as CompoundButton).isChecked =
            map.additional[MAIndex.GenerationScaling.index] == true

        // places relative to the centre of the central field
        val places = HashMap<Int, Rect>()
        val center = map.map[0]
        val width = fieldWidth(map, center)
        val height = fieldSpace(map, center) - 2 * standardElementMargin
        places[center.id] = Rect(-width / 2, -height / 2, width - width / 2, height - height / 2)
        placeChildren(map, center, places[center.id]!!, places)
        if (map.map.size > 1) placeChildren(map, map.map[1], places[center.id]!!, places)

        // big enough for every field, and for the preview around the centre
        val previewSide = previewImageSize() * (6 - previewImageQuality())
        val layoutWidth = maxOf(previewSide, 2 * (places.values.maxOf { maxOf(-it.left, it.right) } + standardHeightAndDistance))
        val layoutHeight = maxOf(previewSide, 2 * (places.values.maxOf { maxOf(-it.top, it.bottom) } + standardHeightAndDistance))
        mapLayout.layoutParams = mapLayout.layoutParams.apply {
            this.width = layoutWidth
            this.height = layoutHeight
        }

        val parents = mutableListOf<Int>()
        map.map.forEachIndexed { index, field ->
            parents.add(index)
            // folded away, or the base of the left side, which has no place of its own
            val place = places[field.id] ?: return@forEachIndexed
            val button = Button(this)
            button.id = field.id
            button.text = (if (showTranslatedMap) translatedMapFields.get(field.id) else null) ?: field.title
            button.isAllCaps = false
            applyFieldDesign(button, field)
            // read-only maps show but do not change, nor do team maps to spectators
            if (map.mapType != 100 && teamMapAllows()) {
                button.setOnClickListener { if (toBeMovedField != null) moveField(field) else showFieldActions(index) }
                button.setOnLongClickListener { doFieldAction(onLongClickAction, index); true }
            }
            mapLayout.addView(button, RelativeLayout.LayoutParams(place.width(), place.height()).apply {
                leftMargin = place.left + layoutWidth / 2
                topMargin = place.top + layoutHeight / 2
            })
        }
        addConnections(parents, map.map)
        addIndependentConnections(map)
        showLegend(map)

        mapLayout.scaleX = map.mapScale
        mapLayout.scaleY = map.mapScale
        mapLayout.translationX = -map.moveX * map.mapScale
        mapLayout.translationY = -map.moveY * map.mapScale
    }

    /**
     * Shows the design of [field] on its [button]: text size, colours, text style and shape (its
     * own, else the map's): shapes 0 to 5 round the corners by fifths of standardElementMargin, 6 is
     * an oval.
     */
    fun applyFieldDesign(button: Button, field: FieldData) {
        val design = currentMap.mapFieldDesign
        button.textSize = getTextSizeOfField(field)
        button.setTextColor(field.textColorInt ?: design.textColorInt)
        val textType = field.textType ?: design.textType
        button.setTypeface(null, typefaceStyleOf(textType))
        button.paintFlags = if (textType.toString().last() == '1') button.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            else button.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        val shape = field.fieldShape ?: design.fieldShape
        button.background = GradientDrawable().apply {
            setColor(field.backgroundColorInt ?: design.backgroundColorInt)
            if (shape == 6) this.shape = GradientDrawable.OVAL else cornerRadius = standardElementMargin * shape / 5f
        }
    }

    /** The actions for the field at [index]; the two central ones stay. */
    private fun showFieldActions(index: Int) {
        val actions = listOf(FieldAction.AddSubItem, FieldAction.ChangeContent, FieldAction.ShapeDesign, FieldAction.ColorDesign, FieldAction.Move, FieldAction.Delete, FieldAction.ShowIndependentConnectionDialog)
            .filter { index > 1 || (it != FieldAction.Move && it != FieldAction.Delete) }
            .filter { it != FieldAction.Delete || teamMapAllows(deleting = true) }
        AlertDialog.Builder(this).setTitle(currentMap.map[index].title)
            .setItems(actions.map { it.name }.toTypedArray()) { _, which -> doFieldAction(actions[which], index) }
            .show()
    }

    private fun doFieldAction(action: FieldAction, index: Int) {
        val field = currentMap.map[index]
        when (action) {
            FieldAction.AddSubItem -> showTitleDialog(index, true)
            FieldAction.ChangeContent -> showTitleDialog(index, false)
            FieldAction.ShapeDesign -> showFieldOptions(field)
            FieldAction.ColorDesign -> showColorSelection(field)
            FieldAction.Move -> if (index > 1) {
                toBeMovedField = field
                binding.mainAppBar.cancelFab.visibility = View.VISIBLE
            }
            FieldAction.Delete -> if (index > 1 && teamMapAllows(deleting = true)) showAlertDialog(
                this, getString(R.string.text_sub_items_count) + (subTreeOf(field).size - 1), field.title,
                getString(R.string.word_delete), getString(R.string.word_cancel), { _, _ -> deleteField(field) }
            )
            FieldAction.ShowIndependentConnectionDialog -> showAddOrUpdateConnectionWithSelectedField(IndependentConnection(connectedFields = mutableListOf(field.id)))
        }
    }

    /**
     * The independent connections of the map (tap one to edit it, its button deletes it) above the
     * dialog for [connection]: a new one from its first field, or a copy of a stored one (same id)
     * being edited. The second field is picked from the fields of the map.
     */
    fun showAddOrUpdateConnectionWithSelectedField(connection: IndependentConnection) {
        val allIC = currentMap.additional[MAIndex.IndependentConnections.index] as AllIC
        val updateId = Ref.ObjectRef<Int?>()
        updateId.element = connection.id.takeIf { id -> allIC.iCList.any { it.id == id } }
        val addLayoutBinding = IndependentConnectionSingleBinding.inflate(layoutInflater)
        fun titleOf(id: Int) = currentMap.map.firstOrNull { it.id == id }?.title ?: "?"
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(list)
            addView(addLayoutBinding.root)
        }
        val colorButton = Button(this).apply { setBackgroundColor(currentMap.lastCustomColorInt) }
        layout.addView(colorButton)
        val defaultsButton = Button(this).apply { setText(R.string.text_set_as_default_for_all_connections) }
        layout.addView(defaultsButton)
        fillOptions(addLayoutBinding.optionsLayout, connection, currentMap.map[findFieldIndexWithIdIn(currentMap.map, connection.connectedFields[0])])
        addLayoutBinding.connectionText.setText(connection.text)
        addLayoutBinding.connectionText.addTextChangedListener(AddOrUpdateConnectionTextWatcher(updateId, connection, addLayoutBinding, connection))
        addLayoutBinding.iCTextAboveLine.isChecked = connection.aboveLine ?: allIC.aboveLine
        val sides = ArrayAdapter(this, android.R.layout.simple_spinner_item, Sides.values().map { it.name })
        addLayoutBinding.firstFieldSideSpinner.adapter = sides
        addLayoutBinding.secondFieldSideSpinner.adapter = sides
        addLayoutBinding.firstFieldSideSpinner.setSelection(connection.sides.getOrNull(0) ?: Sides.Right.ordinal)
        addLayoutBinding.secondFieldSideSpinner.setSelection(connection.sides.getOrNull(1) ?: Sides.Left.ordinal)
        addLayoutBinding.firstFieldView.text = titleOf(connection.connectedFields[0])
        addLayoutBinding.secondFieldView.text = connection.connectedFields.getOrNull(1)?.let { titleOf(it) } ?: "?"
        addLayoutBinding.secondFieldView.setOnClickListener {
            val others = currentMap.map.filter { it.id != connection.connectedFields[0] && it.id != 1 }
            AlertDialog.Builder(this).setItems(others.map { it.title }.toTypedArray()) { _, which ->
                while (connection.connectedFields.size > 1) connection.connectedFields.removeAt(1)
                connection.connectedFields.add(others[which].id)
                addLayoutBinding.secondFieldView.text = others[which].title
            }.show()
        }
        val dialog = AlertDialog.Builder(this).setViewWithHorizontalMarginContainer(ScrollView(this).apply { addView(layout) })
            .setPositiveButton(if (updateId.element == null) R.string.word_add else android.R.string.ok, ConnectionDialogConfirmListener(this, updateId, connection, addLayoutBinding, connection))
            .setNegativeButton(R.string.word_cancel, null)
            .show()
        colorButton.setOnClickListener(AddOrUpdateConnectionClickListener(dialog, this, updateId, connection, connection))
        val dialogRef = Ref.ObjectRef<AlertDialog>().apply { element = dialog }
        defaultsButton.setOnClickListener {
            val boxes = resources.getStringArray(R.array.connection_defaults).map { CheckBox(this).apply { text = it } }
            AlertDialog.Builder(this).setTitle(R.string.text_set_as_default_for_all_connections)
                .setViewWithHorizontalMarginContainer(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; boxes.forEach { addView(it) } })
                .setPositiveButton(android.R.string.ok, CheckBoxesDialogConfirmListener(this, boxes[0], connection, boxes[1], boxes[2], boxes[3], boxes[4], boxes[5], updateId, dialogRef, connection, addLayoutBinding))
                .setNegativeButton(R.string.word_cancel, null)
                .show()
        }
        for (ic in allIC.iCList) {
            val item = IcItemBinding.inflate(layoutInflater, list, false)
            item.fromText.text = titleOf(ic.connectedFields[0])
            item.toText.text = titleOf(ic.connectedFields[1])
            item.conText.text = ic.text
            item.root.setOnClickListener {
                dialog.dismiss()
                showAddOrUpdateConnectionWithSelectedField(ic.copy(connectedFields = ic.connectedFields.toMutableList(), sides = ic.sides.toMutableList(), additional = ic.additional.toMutableList()))
            }
            item.deleteBut.setOnClickListener {
                reloadHistory()
                allIC.iCList.remove(ic)
                dialog.dismiss()
                triggerSave(currentMap, this)
                createMap(currentMap)
                if (currentMap.mapType in 10..11) writeTeamUpdate(ChangesTypes.DIC, ic.id)
            }
            list.addView(item.root)
        }
    }

    /**
     * The dialog for the title of a new sub-item of the field at [index], or for its own content:
     * its title, and buttons for its note and hyperlink.
     */
    private fun showTitleDialog(index: Int, isNewSubItem: Boolean) {
        val field = currentMap.map[index]
        val editText = EditText(this)
        if (!isNewSubItem) editText.setText(field.title)
        val leftSide = CheckBox(this).apply { setText(R.string.text_on_left_side) }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(editText)
            if (isNewSubItem && index == 0) addView(leftSide)
        }
        if (!isNewSubItem) {
            val contents = listOf(getString(R.string.label_note), getString(R.string.label_hyperlink), getString(R.string.label_line_text))
            for (kind in 0..1) layout.addView(Button(this).apply {
                text = contents[kind]
                setOnClickListener(ActionClickListener(this@MainActivity, field.note, field.hyperlink ?: "", index, field.additional[FDAIndex.LineText.index] as String, contents, kind))
            })
        }
        AlertDialog.Builder(this).setTitle(if (isNewSubItem) getString(R.string.word_add) else currentMap.map[index].title)
            .setViewWithHorizontalMarginContainer(layout)
            .setPositiveButton(android.R.string.ok, EditTextDialogConfirmListener(this, editText, index, isNewSubItem, leftSide))
            .setNegativeButton(R.string.word_cancel, null)
            .show()
    }

    /**
     * The dialog for the note (kind 0), hyperlink (1) or line text (2, with the text above the line)
     * of the field at [index], showing [text].
     */
    fun showTextDialog(index: Int, kind: Int, text: String, title: String) {
        val editText = EditText(this).apply { setText(text) }
        val aboveLine = CheckBox(this).apply {
            setText(R.string.label_text_above_line)
            isChecked = currentMap.map[index].additional[FDAIndex.LineTextAboveLine.index] as Boolean
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(editText)
            if (kind == 2) addView(aboveLine)
        }
        AlertDialog.Builder(this).setTitle(title).setViewWithHorizontalMarginContainer(layout)
            .setPositiveButton(android.R.string.ok, TextDialogConfirmListener(this, editText, index, kind == 1, kind == 2, text, aboveLine))
            .setNegativeButton(R.string.word_cancel, null)
            .show()
    }

    /**
     * The options panel of [field] (FieldAction.ShapeDesign); a change shows at once, and the map
     * is drawn anew when it closes.
     */
    private fun showFieldOptions(field: FieldData) {
        val listView = ExpandableListView(this)
        // a ScrollView would measure a list that is its own child one row high, so it is one deeper
        val scroll = ScrollView(this).apply { addView(LinearLayout(this@MainActivity).apply { addView(listView) }) }
        fillOptions(listView, null, field)
        AlertDialog.Builder(this).setTitle(field.title).setViewWithHorizontalMarginContainer(scroll)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.text_set_as_default_for_all_fields) { _, _ -> editMap(ChangesTypes.UpdateMapDesign) { setAsMapDesign(field) } }
            .setOnDismissListener { createMap(currentMap) }
            .show()
    }

    /**
     * Fills [listView] with the option groups of the independent [connection] being edited (text
     * size, connection type, thickness, colours, arrowheads; expansionState from slot 10), or else
     * of [field] (shape, text style, text size, connection type, thickness, colours, line text,
     * arrowheads; from slot 0). The groups open as they were left.
     */
    private fun fillOptions(listView: ExpandableListView, connection: IndependentConnection?, field: FieldData) {
        val fieldView = findViewById<Button>(field.id) ?: Button(this)
        val design = currentMap.mapFieldDesign
        val allIC = currentMap.additional[MAIndex.IndependentConnections.index] as AllIC
        val groups = mutableListOf<Pair<Int, View>>()
        fun vertical(views: List<View>) = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            views.forEach { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        }
        fun button(text: String, listener: View.OnClickListener) = Button(this).apply { this.text = text; isAllCaps = false; setOnClickListener(listener) }
        // a slider with its value and a button back to the default, shown while a value is set
        fun slider(max: Int, value: Float, isSet: Boolean, progressOf: (Float) -> Int, listen: (SeekBar, TextView, Button) -> Unit): View {
            val seekBar = SeekBar(this).apply { this.max = max; progress = progressOf(value) }
            val valueText = TextView(this).apply { text = value.toString() }
            val reset = Button(this).apply { setText(R.string.word_default); isVisible = isSet }
            listen(seekBar, valueText, reset)
            return vertical(listOf(valueText, seekBar, reset))
        }
        fun textSize(isLineText: Boolean, own: Float?, default: Float) = slider(15, own ?: default, own != null, { ((it - 0.5f) * 10).roundToInt() }) { seekBar, value, reset ->
            seekBar.setOnSeekBarChangeListener(TextSizeFactorListener(connection, this, field, reset, listView, isLineText, value, fieldView))
            reset.setOnClickListener(TextSizeFactorClickListener(connection, this, isLineText, field, fieldView, seekBar, value, listView, reset))
        }
        if (connection == null) {
            val shapes = resources.getStringArray(R.array.field_shapes).toList()
            val shape = Ref.IntRef().apply { element = field.fieldShape ?: design.fieldShape }
            val shapeName = Button(this).apply { text = shapes[shape.element]; isAllCaps = false }
            groups += R.string.label_shape to LinearLayout(this).apply {
                addView(button("<", StepClickListener(this@MainActivity, shapes, -1, design.fieldShape, field, shapeName, shape)))
                addView(shapeName)
                addView(button(">", StepClickListener(this@MainActivity, shapes, 1, design.fieldShape, field, shapeName, shape)))
            }
            val styles = resources.getStringArray(R.array.text_styles).toList()
            groups += R.string.label_text_style to vertical(styles.indices.map { button(styles[it], SelectionClickListener(this, it, styles, field, fieldView)) })
            groups += R.string.label_text_size to textSize(false, (field.additional[FDAIndex.TextSizeFactor.index] as Float).takeIf { it >= 0f },
                currentMap.additional[MAIndex.TextSizeFactorDefault.index] as Float)
        } else {
            groups += R.string.label_text_size to textSize(false, connection.textSizeFactor, allIC.textSizeFactor)
        }
        val types = resources.getStringArray(R.array.connection_types).toList()
        groups += R.string.label_connection_type to vertical(types.indices.map { button(types[it], ConnectionTypeClickListener(connection, this, types, it, field)) })
        val thickness = if (connection == null) field.connectionThickness else connection.lineThickness
        val thicknessDefault = if (connection == null) design.connectionThickness else allIC.lineThickness
        groups += R.string.label_connection_thickness to slider(300, thickness ?: thicknessDefault, thickness != null, { (it * 10).roundToInt() }) { seekBar, value, reset ->
            seekBar.setOnSeekBarChangeListener(ThicknessSeekListener(connection, this, field, reset, value, listView))
            reset.setOnClickListener(ConnectionThicknessClickListener(connection, this, field, seekBar, value, reset, listView))
        }
        val palette = colorPalette().map { it.toString() }
        val size = convertDpToPixel(28, this)
        val pickerTypes = if (connection == null) ColorPickerType.values().toList() else listOf(ColorPickerType.Connection, ColorPickerType.ConnectionText)
        groups += R.string.label_colors to vertical(pickerTypes.flatMap { type ->
            listOf(TextView(this).apply { text = type.name }, LinearLayout(this).apply {
                for (i in palette.indices) addView(Button(this@MainActivity).apply {
                    setBackgroundColor(palette[i].toInt())
                    setOnClickListener(ColorPickerClickListener(connection, this@MainActivity, palette, i, type, field, fieldView, listView))
                }, LinearLayout.LayoutParams(size, size))
            })
        })
        if (connection == null) {
            val lineText = field.additional[FDAIndex.LineText.index] as String
            val index = findFieldIndexWithIdIn(currentMap.map, field.id)
            groups += R.string.label_line_text to vertical(listOf(
                button(lineText.ifEmpty { getString(R.string.label_line_text) }, SimpleActionClickListener(this, field.note, field.hyperlink ?: "", index, lineText, 2)),
                textSize(true, (field.additional[FDAIndex.ConnectionTextSizeFactor.index] as Float).takeIf { it >= 0f },
                    currentMap.additional[MAIndex.ConnectionTextSizeFactorDefault.index] as Float)
            ))
        }
        val arrowheads = resources.getStringArray(R.array.arrowheads)
        groups += R.string.label_arrowheads to vertical(arrowheads.indices.map { i -> button(arrowheads[i]) { setArrowhead(connection, field, arrowheadCodes[i]) } })
        val expansion = groups.indices.map { if (connection == null) it else 10 + it }
        listView.setAdapter(ExpandableListAdapter(this, listView, groups.map { getString(it.first) }, groups.map { listOf(it.second) }, expansion))
        expandAllGroupsOfExpandableList(listView, expansion)
    }

    /**
     * The design of [field], as far as it has its own, becomes the map's (mapFieldDesign and the
     * defaults of text sizes and arrowheads), which the fields without their own take.
     */
    private fun setAsMapDesign(field: FieldData) {
        val design = currentMap.mapFieldDesign
        design.fieldShape = field.fieldShape ?: design.fieldShape
        design.textType = field.textType ?: design.textType
        design.textColorInt = field.textColorInt ?: design.textColorInt
        design.backgroundColorInt = field.backgroundColorInt ?: design.backgroundColorInt
        design.connectionColorInt = field.connectionColorInt ?: design.connectionColorInt
        design.connectionType = field.connectionType ?: design.connectionType
        design.connectionThickness = field.connectionThickness ?: design.connectionThickness
        // none is -1f for a text size, 0L for arrowheads
        for ((own, default) in listOf(FDAIndex.TextSizeFactor to MAIndex.TextSizeFactorDefault,
                FDAIndex.ConnectionTextSizeFactor to MAIndex.ConnectionTextSizeFactorDefault, FDAIndex.ConnectionArrowhead to MAIndex.ArrowHeadNC)) {
            field.additional[own.index].takeIf { it != -1f && it != 0L }?.let { currentMap.additional[default.index] = it }
        }
    }

    /** lineArrow of the arrowheads, in their order: none, at the end (3), at the start (5), both. */
    private val arrowheadCodes = listOf(1L, 3L, 5L, 15L)

    /** The arrowheads ([code]) of [connection], kept when its dialog is confirmed, else of [field]'s connection. */
    private fun setArrowhead(connection: IndependentConnection?, field: FieldData, code: Long) {
        if (connection != null) {
            connection.additional[ICAIndex.Arrowhead.index] = code
            return
        }
        reloadHistory()
        field.additional[FDAIndex.ConnectionArrowhead.index] = code
        redrawConnectionOf(this, field)
        saveFieldChange(this, field)
    }

    /** The colours to choose from: a palette and, last, the map's custom colour. */
    private fun colorPalette() = listOf(Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.BLACK, Color.WHITE, currentMap.lastCustomColorInt)

    /** The colours of the palette in a dialog; a tap on one closes it and hands the colour to [onPick]. */
    private fun pickColor(onPick: (Int) -> Unit) {
        val palette = LinearLayout(this)
        val pick = AlertDialog.Builder(this).setViewWithHorizontalMarginContainer(palette).setNegativeButton(R.string.word_cancel, null).show()
        val size = convertDpToPixel(28, this)
        for (color in colorPalette()) palette.addView(Button(this).apply {
            setBackgroundColor(color)
            setOnClickListener {
                pick.dismiss()
                onPick(color)
            }
        }, LinearLayout.LayoutParams(size, size))
    }

    /**
     * The colours of [field]: what is coloured (its text, background, connection or the
     * connection's text), then a colour of the palette, whose last one is the map's custom colour;
     * the last button picks that one anew (AmbilWarnaDialog) and comes back here.
     */
    fun showColorSelection(field: FieldData) {
        val targets = RadioGroup(this)
        ColorPickerType.values().forEach { type ->
            targets.addView(RadioButton(this).apply { id = View.generateViewId(); text = type.name; tag = type })
        }
        targets.check(targets.getChildAt(0).id)
        val palette = LinearLayout(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(targets)
            addView(palette)
        }
        val dialog = AlertDialog.Builder(this).setTitle(field.title).setViewWithHorizontalMarginContainer(layout)
            .setNegativeButton(R.string.word_cancel, null).show()
        val size = convertDpToPixel(28, this)
        for (color in colorPalette()) {
            palette.addView(Button(this).apply {
                setBackgroundColor(color)
                setOnClickListener {
                    reloadHistory()
                    when (targets.findViewById<View>(targets.checkedRadioButtonId)!!.tag as ColorPickerType) {
                        ColorPickerType.ContentText -> field.textColorInt = color
                        ColorPickerType.Background -> field.backgroundColorInt = color
                        ColorPickerType.Connection -> field.connectionColorInt = color
                        ColorPickerType.ConnectionText -> field.additional[FDAIndex.ConnectionTextColor.index] = color
                    }
                    dialog.dismiss()
                    triggerSave(currentMap, this@MainActivity)
                    createMap(currentMap)
                    if (currentMap.mapType in 10..11) writeTeamUpdate(ChangesTypes.UpdateField, field)
                }
            }, LinearLayout.LayoutParams(size, size))
        }
        palette.addView(Button(this).apply {
            text = "+"
            setOnClickListener {
                dialog.dismiss()
                AmbilWarnaDialog(this@MainActivity, currentMap.lastCustomColorInt, ShowColorSelectionColorListener(this@MainActivity, field)).show()
            }
        })
    }

    /** The field with its sub-items, theirs and so on. */
    private fun subTreeOf(field: FieldData): List<FieldData> =
        listOf(field) + (field.rightChildIds + field.leftChildIds).flatMap { id -> currentMap.map.filter { it.id == id }.flatMap { subTreeOf(it) } }

    private fun deleteField(field: FieldData) {
        reloadHistory()
        removeField(field)
        triggerSave(currentMap, this)
        createMap(currentMap)
        if (currentMap.mapType in 10..11) writeTeamUpdate(ChangesTypes.RemoveField, field.id)
    }

    /** Takes [field] with its sub-items out of the map. */
    fun removeField(field: FieldData) {
        currentMap.map.firstOrNull { it.id == field.idOfParent }?.run {
            rightChildIds.remove(field.id)
            leftChildIds.remove(field.id)
        }
        val deleted = subTreeOf(field).map { it.id }
        currentMap.map = currentMap.map.filter { it.id !in deleted }
    }

    private fun cancelMove() {
        toBeMovedField = null
        binding.mainAppBar.cancelFab.visibility = View.GONE
    }

    /**
     * Moves toBeMovedField with its sub-items under [target], on its side, unless [target] is one
     * of them.
     */
    private fun moveField(target: FieldData) {
        val moved = toBeMovedField ?: return
        cancelMove()
        if (subTreeOf(moved).any { it.id == target.id }) return
        reloadHistory()
        relocateField(moved.id, target.id)
        triggerSave(currentMap, this)
        createMap(currentMap)
        if (currentMap.mapType in 10..11) writeTeamUpdate(ChangesTypes.RelocateField, hashMapOf("fieldId" to moved.id, "parentId" to target.id))
    }

    /** Moves the field [movedId] with its sub-items under the field [targetId], on its side. */
    fun relocateField(movedId: Int, targetId: Int) {
        val fields = currentMap.map.toMutableList()
        val moved = fields[findFieldIndexWithIdIn(fields, movedId)]
        fields.firstOrNull { it.id == moved.idOfParent }?.run {
            rightChildIds.remove(movedId)
            leftChildIds.remove(movedId)
        }
        val parent = fields[findFieldIndexWithIdIn(fields, targetId)]
        if (parent.posLeft) parent.leftChildIds.add(movedId) else parent.rightChildIds.add(movedId)
        // id, parent and generation are fixed in a field: it and its sub-items are replaced
        fun place(id: Int, parentId: Int, generation: Int) {
            val index = findFieldIndexWithIdIn(fields, id)
            val children = fields[index].rightChildIds + fields[index].leftChildIds
            fields[index] = fields[index].copy(
                idOfParent = parentId, generation = generation, posLeft = parent.posLeft,
                rightChildIds = if (parent.posLeft) mutableListOf() else children.toMutableList(),
                leftChildIds = if (parent.posLeft) children.toMutableList() else mutableListOf()
            )
            children.forEach { place(it, id, generation + 1) }
        }
        place(movedId, parent.id, parent.generation + 1)
        currentMap.map = fields
    }

    /**
     * The fields of the generation: narrower and lower by the standard scale factors when the map
     * scales its generations.
     */
    private fun scaledByGeneration(map: MindMap, value: Int, factor: Double, generation: Int): Int =
        if (map.additional[MAIndex.GenerationScaling.index] == true) value + (factor * generation).toInt() else value

    private fun fieldWidth(map: MindMap, field: FieldData) =
        scaledByGeneration(map, standardWidth, standardWidthScaleFactor, field.generation)

    /** The height of the field with the margins above and below it. */
    private fun fieldSpace(map: MindMap, field: FieldData) =
        scaledByGeneration(map, standardHeightAndDistance, standardMarginAndHeightScaleFactor, field.generation)

    /** The sub-items shown: those on the field's side, none if it is folded. */
    private fun childrenOf(fields: List<FieldData>, field: FieldData): List<FieldData> =
        if (field.isFolded) emptyList()
        else (if (field.posLeft) field.leftChildIds else field.rightChildIds).mapNotNull { fields.getOrNull(findFieldIndexWithIdIn(fields, it)) }

    /** The height a field takes with its sub-items. */
    private fun spaceOf(map: MindMap, field: FieldData): Int =
        maxOf(fieldSpace(map, field), childrenOf(map.map, field).sumOf { spaceOf(map, it) })

    /**
     * Places the sub-items of [parent] one below the other, centred on it, a standard distance to
     * its right or (posLeft) its left, and theirs after them.
     */
    private fun placeChildren(map: MindMap, parent: FieldData, parentPlace: Rect, places: HashMap<Int, Rect>) {
        val children = childrenOf(map.map, parent)
        var top = parentPlace.centerY() - children.sumOf { spaceOf(map, it) } / 2
        for (child in children) {
            val space = spaceOf(map, child)
            val width = fieldWidth(map, child)
            val height = fieldSpace(map, child) - 2 * standardElementMargin
            val left = if (child.posLeft) parentPlace.left - standardHeightAndDistance - width else parentPlace.right + standardHeightAndDistance
            val place = Rect(left, top + (space - height) / 2, left + width, top + (space + height) / 2)
            places[child.id] = place
            placeChildren(map, child, place, places)
            top += space
        }
    }

    /**
     * Draws anew the connections from the fields at [parentIndices] in [fields] to their sub-items,
     * each parent's in one Canvass (id canvasIdKey + its id), behind the fields.
     */
    fun addConnections(parentIndices: MutableList<Int>, fields: List<FieldData>) {
        val mapLayout = binding.mainAppBar.mainContent.mapLayout
        val design = currentMap.mapFieldDesign
        fun placeOf(view: View) = (view.layoutParams as RelativeLayout.LayoutParams).let {
            Rect(it.leftMargin, it.topMargin, it.leftMargin + it.width, it.topMargin + it.height)
        }
        for (index in parentIndices) {
            val parent = fields.getOrNull(index) ?: continue
            mapLayout.findViewById<View>(canvasIdKey + parent.id)?.let { mapLayout.removeView(it) }
            // the base of the left side is drawn as the central field
            val parentView = mapLayout.findViewById<View>(if (index == 1) fields[0].id else parent.id) ?: continue
            val from = placeOf(parentView)
            val options = childrenOf(fields, parent).mapNotNull { child ->
                val to = placeOf(mapLayout.findViewById(child.id) ?: return@mapNotNull null)
                // lines run from left to right
                val (start, end) = if (child.posLeft) Point(to.right, to.centerY()) to Point(from.left, from.centerY())
                else Point(from.right, from.centerY()) to Point(to.left, to.centerY())
                val textSizeFactor = (child.additional[FDAIndex.ConnectionTextSizeFactor.index] as Float).takeIf { it >= 0f }
                    ?: currentMap.additional[MAIndex.ConnectionTextSizeFactorDefault.index] as Float
                CanvasOption(
                    startY = start.y.toFloat(), startX = start.x.toFloat(), endY = end.y.toFloat(), endX = end.x.toFloat(),
                    thickness = child.connectionThickness ?: design.connectionThickness,
                    colorInt = child.connectionColorInt ?: design.connectionColorInt,
                    lineType = child.connectionType ?: design.connectionType,
                    aboveLine = child.additional[FDAIndex.LineTextAboveLine.index] as Boolean,
                    lineText = (if (showTranslatedMap) translatedMapLines.get(child.id) else null)
                        ?: child.additional[FDAIndex.LineText.index] as String,
                    textColor = child.additional[FDAIndex.ConnectionTextColor.index] as? Int
                        ?: currentMap.additional[MAIndex.ConnectionTextColorDefault.index] as Int,
                    lineTextSize = standardFontSize * textSizeFactor,
                    lineArrow = (child.additional[FDAIndex.ConnectionArrowhead.index] as Long).takeIf { it != 0L }
                        ?: currentMap.additional[MAIndex.ArrowHeadNC.index] as Long
                )
            }
            if (options.isEmpty()) continue
            val canvass = Canvass(this, options)
            canvass.id = canvasIdKey + parent.id
            mapLayout.addView(canvass, 0, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Draws the map's independent connections in one Canvass behind the fields, each from the side
     * (Sides) of its first field to the side of its second; what a connection leaves unset comes
     * from AllIC.
     */
    private fun addIndependentConnections(map: MindMap) {
        val mapLayout = binding.mainAppBar.mainContent.mapLayout
        val allIC = map.additional[MAIndex.IndependentConnections.index] as AllIC
        fun pointOf(id: Int, side: Int): Point? {
            val params = mapLayout.findViewById<View>(id)?.layoutParams as? RelativeLayout.LayoutParams ?: return null
            val place = Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height)
            return when (Sides.values()[side]) {
                Sides.Left -> Point(place.left, place.centerY())
                Sides.Top -> Point(place.centerX(), place.top)
                Sides.Right -> Point(place.right, place.centerY())
                Sides.Bottom -> Point(place.centerX(), place.bottom)
            }
        }
        val options = allIC.iCList.mapNotNull { ic ->
            val start = pointOf(ic.connectedFields[0], ic.sides[0]) ?: return@mapNotNull null
            val end = pointOf(ic.connectedFields[1], ic.sides[1]) ?: return@mapNotNull null
            CanvasOption(
                startY = start.y.toFloat(), startX = start.x.toFloat(), endY = end.y.toFloat(), endX = end.x.toFloat(),
                thickness = ic.lineThickness ?: allIC.lineThickness,
                colorInt = ic.lineColor ?: allIC.lineColor,
                lineType = ic.lineType ?: allIC.lineType,
                aboveLine = ic.aboveLine ?: allIC.aboveLine,
                lineText = ic.text,
                textColor = ic.textColor ?: allIC.textColor,
                lineTextSize = standardFontSize * (ic.textSizeFactor ?: allIC.textSizeFactor),
                lineArrow = (ic.additional[ICAIndex.Arrowhead.index] as Long).takeIf { it != 0L } ?: 1L
            )
        }
        if (options.isEmpty()) return
        mapLayout.addView(Canvass(this, options), 0, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
    }

    private val legendItemRegex = Regex("<(-?\\d+),(-?\\d+),(-?\\d+)>(.*?)</\\1,\\2,\\3>", RegexOption.DOT_MATCHES_ALL)

    /**
     * Imports a field with its sub-items from one of the maps of the menu (the intent extra
     * activity.allMaps: name and file name by turns) or this one: the map, then its field.
     */
    private fun showImportField() {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val allMaps = intent.getSerializableExtra("activity.allMaps") as? List<String> ?: listOf()
        val mapSpinner = Spinner(this)
        mapSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, allMaps.filterIndexed { i, _ -> i % 2 == 0 })
        val fieldSpinner = Spinner(this)
        val subItemsText = TextView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(mapSpinner)
            addView(fieldSpinner)
            addView(subItemsText)
        }
        val selectedMindMap = Ref.ObjectRef<MindMap>()
        val subItemsCount = Ref.IntRef()
        val dialog = Ref.ObjectRef<AlertDialog>()
        mapSpinner.onItemSelectedListener = ImportFieldSpinnerListener(
            selectedMindMap, allMaps.filterIndexed { i, _ -> i % 2 == 1 }, mapSpinner, this, fieldSpinner, dialog, subItemsCount, subItemsText
        )
        fieldSpinner.onItemSelectedListener = ImportSubItemsSpinnerListener(subItemsCount, selectedMindMap, fieldSpinner, subItemsText, this)
        dialog.element = AlertDialog.Builder(this).setTitle(R.string.menu_import_field)
            .setViewWithHorizontalMarginContainer(layout)
            .setPositiveButton(R.string.word_add) { _, _ ->
                importField(selectedMindMap.element!!, selectedMindMap.element!!.map[2 + fieldSpinner.selectedItemPosition])
            }
            .setNegativeButton(R.string.word_cancel, null)
            .show()
    }

    /** The titles of the fields of [map] that can be imported: all but the central ones. */
    fun reloadFieldsOfMap(map: MindMap): ArrayAdapter<String> =
        ArrayAdapter(this, R.layout.spinner_item, map.map.drop(2).map { it.title })

    /**
     * Adds [field] of [map] with its sub-items under the central field, on the side it had; each
     * gets a new id (IdChange), by which its parent and sub-items are found again.
     */
    private fun importField(map: MindMap, field: FieldData) {
        reloadHistory()
        val fields = copyMindMap(map).map
        fun subTree(f: FieldData): List<FieldData> =
            listOf(f) + (f.rightChildIds + f.leftChildIds).flatMap { id -> fields.filter { it.id == id }.flatMap { subTree(it) } }
        val parent = currentMap.map[if (field.posLeft) 1 else 0]
        var nextId = currentMap.map.maxOf { it.id }
        val idChanges = subTree(fields[findFieldIndexWithIdIn(fields, field.id)]).map { IdChange(it.id, ++nextId) }
        fun newId(old: Int) = idChanges.first { it.old == old }.new
        val imported = idChanges.map { change ->
            val it = fields[findFieldIndexWithIdIn(fields, change.old)]
            it.copy(
                id = change.new,
                idOfParent = if (it.id == field.id) parent.id else newId(it.idOfParent),
                generation = it.generation - field.generation + parent.generation + 1,
                rightChildIds = it.rightChildIds.map { id -> newId(id) }.toMutableList(),
                leftChildIds = it.leftChildIds.map { id -> newId(id) }.toMutableList()
            )
        }
        if (field.posLeft) parent.leftChildIds.add(imported[0].id) else parent.rightChildIds.add(imported[0].id)
        currentMap.map = currentMap.map + imported
        triggerSave(currentMap, this)
        createMap(currentMap)
        if (currentMap.mapType in 10..11) writeTeamUpdate(ChangesTypes.Import, hashMapOf("parentGoalId" to parent.id, "keepDesign" to true, "posLeft" to field.posLeft, "list" to imported))
    }

    /**
     * The legend's items, each with its colours (a tap picks one anew), its text (EditLegendTextWatcher) and a delete
     * button, and one to add an item (white, with black line and text); the map shows the legend
     * anew when the dialog closes.
     */
    private fun showLegendEditor() {
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val textChanged = Ref.BooleanRef()
        fun legend() = currentMap.additional[MAIndex.Legend.index] as String
        fun change(newLegend: String) {
            reloadHistory()
            currentMap.additional[MAIndex.Legend.index] = newLegend
            triggerSave(currentMap, this)
            if (currentMap.mapType in 10..11) writeTeamUpdate(ChangesTypes.UL, null)
        }
        fun fill() {
            rows.removeAllViews()
            legendItemRegex.findAll(legend()).forEachIndexed { index, entry ->
                val (background, line, text) = entry.destructured
                val item = LegendItemBinding.inflate(layoutInflater, rows, false)
                fun entryNow() = legendItemRegex.findAll(legend()).elementAt(index)
                // each colour button picks its colour of the item anew
                listOf(item.backgroundBut, item.connectionBut, item.textbut).forEachIndexed { part, colorButton ->
                    colorButton.setBackgroundColor(entry.groupValues[1 + part].toInt())
                    colorButton.setOnClickListener {
                        pickColor { color ->
                            val now = entryNow()
                            val colors = now.groupValues.subList(1, 4).toMutableList().apply { set(part, color.toString()) }.joinToString(",")
                            change(legend().replaceRange(now.range, "<$colors>${now.groupValues[4]}</$colors>"))
                            fill()
                        }
                    }
                }
                item.textInputField.setText(entry.groupValues[4])
                item.textInputField.addTextChangedListener(EditLegendTextWatcher(
                    this, textChanged, { legend().substring(0, entryNow().range.first) }, background, line, text,
                    Ref.ObjectRef<String>().apply { element = entry.groupValues[4] }
                ))
                item.deleteLegendItemBut.setOnClickListener {
                    change(legend().removeRange(entryNow().range))
                    fill()
                }
                rows.addView(item.root)
            }
            rows.addView(Button(this).apply {
                setText(R.string.word_add)
                setOnClickListener {
                    change(legend() + "<${Color.WHITE},${Color.BLACK},${Color.BLACK}></${Color.WHITE},${Color.BLACK},${Color.BLACK}>")
                    fill()
                }
            })
        }
        fill()
        AlertDialog.Builder(this).setTitle(R.string.text_add_legend).setViewWithHorizontalMarginContainer(rows)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener {
                if (textChanged.element) triggerSave(currentMap, this)
                if (textChanged.element && currentMap.mapType in 10..11) writeTeamUpdate(ChangesTypes.UL, null)
                showLegend(currentMap)
            }
            .show()
    }

    /**
     * Fills legendList from the map's legend (<background,connection,text colour>text</...> each),
     * or from its translation while the translated map shows,
     * and shows it at the bottom of the screen, each item with id legendIdKey + its index.
     */
    private fun showLegend(map: MindMap) {
        val content = binding.mainAppBar.mainContent
        legendLayout?.let { content.mapBackgroundCL.removeView(it) }
        legendList.clear()
        legendItemRegex.findAll(if (showTranslatedMap && translatedLegend.isNotEmpty()) translatedLegend else map.additional[MAIndex.Legend.index] as String).forEach {
                val (background, line, text) = it.destructured
                legendList.add(LegendItem(line.toInt(), it.groupValues[4], text.toInt(), background.toInt()))
            }
        if (legendList.isEmpty()) return
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        legendList.forEachIndexed { index, item ->
            layout.addView(TextView(this).apply {
                id = legendIdKey + index
                setTextColor(item.textColor)
                text = SpannableStringBuilder().append("— ", ForegroundColorSpan(item.line), 0)
                    .append(item.text, BackgroundColorSpan(item.background), 0)
            })
        }
        val margin = convertDpToPixel(8, this)
        content.mapBackgroundCL.addView(layout, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            setMargins(margin, margin, margin, margin)
        })
        legendLayout = layout
    }
}

/** The map shows its pinned view (fabPosition). */
fun MindMap.takePinnedView() {
    mapScale = fabPosition.mapScale
    moveX = fabPosition.moveX
    moveY = fabPosition.moveY
}

/**
 * The style of a text type, as Canvass draws it: 10..99 italic, 100..109 bold, from 110 bold
 * italic, else normal.
 */
private fun typefaceStyleOf(textType: Int) = when (textType) {
    in 10..99 -> Typeface.ITALIC
    in 100..109 -> Typeface.BOLD
    in 110..Int.MAX_VALUE -> Typeface.BOLD_ITALIC
    else -> Typeface.NORMAL
}

/**
 * The last step of leaving a map, after it is saved: with [callFinish] the map is closed
 * (ExitMapAction, which runs [doAfter]) and the editor finishes, so the menu reloads its list;
 * else only [doAfter] runs.
 */
fun updatePreviewImageComplete(callFinish: Boolean, activity: MainActivity, doAfter: () -> Unit) {
    if (callFinish) {
        ExitMapAction(currentMap.mapType in 10..11, doAfter).invoke()
        activity.finish()
    } else {
        doAfter()
    }
}

/** How many sub-items [field] of [map] has, theirs included. */
fun getChildCountOfField(map: MindMap, field: FieldData): Int =
    (field.rightChildIds + field.leftChildIds).sumOf { id -> map.map.filter { it.id == id }.sumOf { 1 + getChildCountOfField(map, it) } }

fun findFieldIndexWithIdIn(fields: List<FieldData>, id: Int): Int = fields.indexOfFirst { it.id == id }

/**
 * The text size (sp) of a field: the standard size, smaller by generation when the map scales its
 * generations, times the field's factor or else the map's.
 */
fun getTextSizeOfField(field: FieldData): Float {
    val factor = (field.additional[FDAIndex.TextSizeFactor.index] as Float).takeIf { it >= 0f }
        ?: currentMap.additional[MAIndex.TextSizeFactorDefault.index] as Float
    val size = if (currentMap.additional[MAIndex.GenerationScaling.index] == true) {
        standardFontSize + standardFrontScaleFactor * field.generation
    } else {
        standardFontSize
    }
    return size * factor
}

/**
 * Black or white, whichever is easier to read on [color].
 */
fun getContrastVersionForColor(color: Int): Int =
    if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE

fun recordException(e: Throwable) {
    Log.e(tag, e.message, e)
    crashlytics?.recordException(e)
}

fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}

fun convertDpToPixel(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

fun convertDpToPixel(dp: Int, context: Context): Int = convertDpToPixel(dp.toFloat(), context).toInt()

/**
 * Bit i of the value is element i of the list.
 */
fun convertIntToBooleanList(value: Int, size: Int): MutableList<Boolean> =
    MutableList(size) { value and (1 shl it) != 0 }

fun convertBooleanListToInt(list: List<Boolean>): Int =
    list.foldIndexed(0) { i, value, bit -> if (bit) value or (1 shl i) else value }

/**
 * Stores the analytics choice and switches Analytics and Crashlytics collection with it.
 */
fun switchAnalytics(activity: Activity, enabled: Boolean) {
    useAnalytics = enabled
    activity.getSharedPreferences(applicationSettingsKey, Context.MODE_PRIVATE).edit()
        .putBoolean(useAnalyticsKey, enabled).apply()
    FirebaseAnalytics.getInstance(activity.applicationContext).setAnalyticsCollectionEnabled(enabled)
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
}

fun showAlertDialog(
    context: Context,
    message: String?,
    title: String? = null,
    positiveText: String? = null,
    negativeText: String? = null,
    onPositiveClick: ((DialogInterface?, Int) -> Unit)? = null,
    onNegativeClick: ((DialogInterface?, Int) -> Unit)? = null,
    cancelable: Boolean = true
): AlertDialog = AlertDialog.Builder(context).apply {
    setTitle(title)
    setMessage(message)
    setPositiveButton(positiveText ?: "OK", onPositiveClick?.let { DialogInterface.OnClickListener(it) })
    if (negativeText != null) setNegativeButton(negativeText, onNegativeClick?.let { DialogInterface.OnClickListener(it) })
    setCancelable(cancelable)
}.show()

fun showKeyboard(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun hideKeyboard(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Shows [view] in the dialog with the default horizontal margins around it.
 */
fun AlertDialog.Builder.setViewWithHorizontalMarginContainer(view: View): AlertDialog.Builder =
    setView(LinearLayout(context).apply { addView(view, extendedDefaultHorizontalMarginLParams) })

fun convertPixelToDp(px: Float, context: Context): Float = px / context.resources.displayMetrics.density

fun switchKeepExpansionState(activity: Activity, keep: Boolean) {
    keepExpansionState = keep
    activity.getSharedPreferences(applicationSettingsKey, Context.MODE_PRIVATE).edit()
        .putBoolean(keepExpansionStateKey, keep).apply()
}

fun switchDownloadPreviewImagesOverCellularState(activity: Activity, overCellular: Boolean) {
    updatePreviewImagesOverCellular = overCellular
    activity.getSharedPreferences(applicationSettingsKey, Context.MODE_PRIVATE).edit()
        .putBoolean(downloadPreviewImagesOverCellularKey, overCellular).apply()
}
