/*
 * Builds the list of locally stored mind maps and lets the user create, duplicate, delete and open
 * them. openMenu rebuilds everything: it clears the list and activity.allMaps, scans app-private
 * internal files, the shared legacy folder and app-specific external directories, and converts
 * files with the older map_ prefix along the way. Each map becomes a MapItemBinding built by
 * createItemFromMap, directly or through addMapItem. The bindings are then sorted by modification
 * time and added in front of a bottom spacer. Every path that starts MainActivity goes through
 * mapCloseResultLauncher, whose result calls openMenu again, and the shared globals currentMap and
 * useLegacyStorage are read and changed throughout.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Space
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.fenletec.toschit.mindmappingtool.*
import com.fenletec.toschit.mindmappingtool.databinding.FragmentOfflineMapsMenuBinding
import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.text.SimpleDateFormat

/**
 * A Fragment hosted by MenuActivity that holds the offline map list, the options-menu toggles and
 * a config mode in which each item shows copy and delete buttons.
 */
class OfflineMapsMenu : Fragment() {
    private lateinit var binding: FragmentOfflineMapsMenuBinding
    /**
     * Assigned in onViewCreated, so every method that uses it, including dialog builders, must run
     * after the view exists.
     */
    private lateinit var currentContext: Context
    /**
     * The host activity cast once in onViewCreated, giving access to MenuActivity's allMaps list
     * and intent.
     */
    private lateinit var activity: MenuActivity
    /**
     * Timestamp of the last accepted tap on a map item, used to ignore further taps that arrive
     * within 800 ms.
     */
    private var lastMapOpenActionTime = 0L
    private var loaded: Boolean = false

    /**
     * Inflates the view binding here because onViewCreated and openMenu reach the list container
     * through binding.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding =
            FragmentOfflineMapsMenuBinding.inflate(inflater, container, false)

        return binding.root

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call the fragment would never receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    /**
     * Assigned in onCreateOptionsMenu and written by setIsInConfigMode, so the options menu must
     * exist before config mode is toggled.
     */
    private lateinit var editMapsItem: MenuItem
    /**
     * Read by createItemFromMap to decide whether maps with mapType 11 are added to the visible
     * list; it mirrors the "showTeamMaps" preference.
     */
    private var showTeamMapsState = true

    /**
     * Reads the stored toggles and shows only one item of each hide/show pair, so the menu always
     * offers the opposite of the current setting.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        editMapsItem = menu.findItem(R.id.editMaps)
        //Values
        val settings = requireActivity().getSharedPreferences("Application settings", Context.MODE_PRIVATE)
        showTeamMapsState = settings.getBoolean("showTeamMaps", true)
        val showFileName = settings.getBoolean("showFileName", false)
        val showTeamMapsBoolean = settings.getBoolean("showTeamMaps", true)

        // Icons
        hideFileNameItem = menu.findItem(R.id.hideFileNameInList)
        showFileNameItem = menu.findItem(R.id.showFileNameInList)
        hideTeamMaps = menu.findItem(R.id.hideTeamMaps)
        showTeamMaps = menu.findItem(R.id.showTeamMaps)

        // Set values
        hideFileNameItem.isVisible = showFileName
        // With showFileName true, for example, "hide file name" is visible and "show file name" is
        // hidden.
        showFileNameItem.isVisible = !showFileName
        hideTeamMaps.isVisible = showTeamMapsBoolean
        showTeamMaps.isVisible = !showTeamMapsBoolean

        // The edit entry is hidden while config mode is active, because leaving that mode happens
        // through the floating button.
        editMapsItem.isVisible = !isInConfig
    }

    /**
     * True while copy and delete buttons are shown on the items; openMenu resets it because
     * rebuilt items start with those buttons hidden.
     */
    private var isInConfig = false


    private lateinit var hideFileNameItem: MenuItem
    private lateinit var showFileNameItem: MenuItem
    private lateinit var hideTeamMaps: MenuItem
    private lateinit var showTeamMaps: MenuItem
    /**
     * Each toggle flips its pair of menu items, stores the new value and rebuilds the list.
     * SharedPreferences.apply updates the in-memory values at once, so the following openMenu
     * already reads the new setting.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val settings = activity.getSharedPreferences("Application settings", Context.MODE_PRIVATE)
        val editor = settings.edit()
        when (item.itemId) {
            R.id.hideFileNameInList -> {
                showFileNameItem.isVisible = true
                hideFileNameItem.isVisible = false
                editor.putBoolean("showFileName", false)
                editor.apply()
                openMenu()
            }

            R.id.showFileNameInList -> {
                showFileNameItem.isVisible = false
                hideFileNameItem.isVisible = true
                editor.putBoolean("showFileName", true)
                editor.apply()
                openMenu()
            }

            R.id.hideTeamMaps -> {
                // The field is updated before openMenu because createItemFromMap filters team maps
                // by this field, not by the preference.
                showTeamMapsState = false
                showTeamMaps.isVisible = true
                hideTeamMaps.isVisible = false
                editor.putBoolean("showTeamMaps", false)
                editor.apply()
                openMenu()
            }

            R.id.showTeamMaps -> {
                showTeamMapsState = true
                showTeamMaps.isVisible = false
                hideTeamMaps.isVisible = true
                editor.putBoolean("showTeamMaps", true)
                editor.apply()
                openMenu()
            }

            // Only entering config mode is handled here; leaving it is done by the floating
            // button.
            R.id.editMaps -> setIsInConfigMode(true)
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks the handled items as consumed; unknown ids go to the superclass
        // instead.
        return true
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must be a MenuActivity, otherwise this cast throws.
        activity = requireActivity() as MenuActivity
        currentContext = requireContext()

        val settings = activity.getSharedPreferences("Application settings", Context.MODE_PRIVATE)
        // Loaded here as well as in onCreateOptionsMenu, because openMenu below can run before the
        // options menu is created.
        showTeamMapsState = settings.getBoolean("showTeamMaps", true)

        // The floating button has two roles: in config mode, where it is shown rotated by 45
        // degrees, it leaves that mode; otherwise it starts creating a new map.
        binding.createNewFab.setOnClickListener {
            if (isInConfig) {
                setIsInConfigMode(false)
            } else {
                createNewMap()
            }
        }

        // The list is built first, then older map directories on shared storage are moved into the
        // current one.
        openMenu()
        relocateMaps()
    }

    /**
     * Rebuilds the whole list from storage. If the activity was opened with a content URI, it then
     * imports that map as a copy and opens it. It calls itself again when a conversion deleted a
     * file during the scan.
     */
    private fun openMenu() {
        // Read before being cleared below, so the import at the end of this method still has the
        // URI.
        val copiedMindMapFromIntent = activity.intent.data
        // only a map file is taken here; a link stays for getDynamicLink
        if (copiedMindMapFromIntent?.scheme == ContentResolver.SCHEME_CONTENT) activity.intent.data = null

        loaded = true
        // A remote flag that blocks the app entirely: the dialog's button ends the process, and
        // nothing is listed.
        if (finalRemoteSettingsMap["AbsoluteStop"] as Boolean) {
            showAlertDialog(
                currentContext,
                finalRemoteSettingsMap["fullStopMessage"] as String,
                "I am sorry for this inconveniences",
                null,
                null,
                { _: DialogInterface?, _: Int -> System.exit(0) },
                null,
                false
            )
            return
        }

        wasLoadedByMenuActivity = true

        val mapItemLayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        // Margins are passed in pixels, not dp.
        mapItemLayoutParams.setMargins(0, 4, 12, 0)
        /*connect to the list and add items representing the maps*/
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
        val settings = activity.getSharedPreferences("Application settings", Context.MODE_PRIVATE)
        val showLocationIndicator = settings.getBoolean("showFileName", false)
        // Shared with the item builders and the dialog callbacks
        val directory = Ref.ObjectRef<File>()
        // Placeholder value while internal-storage maps are processed, because those items do not
        // read timestamps from directory.
        directory.element = File("")
        // Set when a converted or relocated source file is deleted during the scan; at the end it
        // triggers a second openMenu pass so the list reflects the new files.
        val restartMenu = Ref.BooleanRef()
        // Bindings are collected here rather than added at once, so they can be sorted by
        // modification time before display.
        val loadLater = mutableListOf<MapItemBinding>()
        MainActivity.resetMapValues()
        firebaseAnalytics?.setCurrentScreen(
            activity,
            "MapSelection",
            null
        )
        // Both the views and allMaps are cleared so that repeated calls do not produce duplicate
        // entries.
        binding.mapsListLL.removeAllViews()

        activity.allMaps.clear()

        // fileList() returns the names in app-private internal storage, which is checked first.
        val filesInInternalStorage = activity.fileList()
        for (file in filesInInternalStorage.orEmpty()) {
            // For an .enmap file the map is read normally first, then from a backup; only if both
            // fail is the user offered deletion.
            if (file.endsWith(".enmap")) {
                val mindMapName = file.substringBeforeLast(".enmap")
                val successful = createItemFromMap(
                    this,
                    directory,
                    sdf,
                    restartMenu,
                    showLocationIndicator,
                    loadLater,
                    mindMapName,
                    false
                )
                if (!successful) {
                    // Second attempt with backup set to true, which reads the map through
                    // loadBackup instead of loadMap.
                    val successful = createItemFromMap(
                        this,
                        directory,
                        sdf,
                        restartMenu,
                        showLocationIndicator,
                        loadLater,
                        mindMapName,
                        false,
                        true
                    )
                    if (!successful) {
                        // The positive button deletes the map and its backup; choosing to keep it
                        // leaves the files untouched, so the dialog appears again on the next
                        // rebuild.
                        showAlertDialog(
                            currentContext,
                            getString(R.string.value_want_to_delete_this_map_caused_by_error, file),
                            getString(R.string.text_error_while_reading),
                            getString(R.string.word_delete),
                            getString(R.string.text_keep_anyways),
                            { _: DialogInterface?, _: Int ->
                                if (!activity.deleteFile("$mindMapName.enmap")) {
                                    File(directory.element, "$mindMapName.enmap").delete()
                                }
                                activity.deleteFile("backup_map_$mindMapName")
                                if (useAnalytics) {
                                    firebaseAnalytics?.logEvent("Removed_cause_error", null)
                                }
                            }
                        )
                    }
                }
            } else if (file.startsWith("map_")) {
                var mindMapName = file.substring(4)

                // The old timestamp is read before conversion and copied onto the new .enmap file,
                // so the converted map keeps its place in the date-sorted list.
                val lastModified =
                    activity.getFileStreamPath("map_$mindMapName").lastModified()
                val loadedMap = loadMap(
                    mindMapName,
                    activity,
                    false,
                    true,
                    false,
                    true,
                    true
                )
                saveMap(
                    loadedMap,
                    currentContext,
                    true,
                    true
                )

                activity.getFileStreamPath("$mindMapName.enmap")
                    .setLastModified(lastModified)
                // The file list was read before the conversion, so a successful delete requests
                // another pass that picks up the new .enmap file.
                restartMenu.element = activity.deleteFile("map_$mindMapName")
            }
        }
        // In legacy mode the maps live in a shared folder named after app_short_name, and its
        // .enmap files are listed with fake set to true.
        if (useLegacyStorage) {
            if (canWriteExternal) {
                val root = Environment.getExternalStorageDirectory()
                val dirName =
                    "${getString(R.string.app_short_name)}/Mind maps"
                directory.element = File(root, dirName)

                val filesOnExternalDevice = directory.element.list()

                // list() returns null when the folder does not exist or cannot be read, which
                // skips the scan.
                if (filesOnExternalDevice != null) {
                    for (file in filesOnExternalDevice) {
                        if (file.endsWith(".enmap")) {
                            addMapItem(
                                this,
                                directory,
                                sdf,
                                restartMenu,
                                showLocationIndicator,
                                loadLater,
                                file
                            )

                        } else if (file.startsWith("map_")) {
                            // Load map using old Serialisation and save it using new one
                            val mindMapName = file.substring(4)
                            // The older file's timestamp is kept here and written onto the new
                            // .enmap file after saving.
                            val lastModified = File(directory.element.absolutePath + "/map_" + mindMapName).lastModified()
                            val loadedMap = loadMap(
                                mindMapName,
                                activity,
                                false,
                                true,
                                true,
                                false,
                                true
                            )
                            saveMap(
                                loadedMap,
                                currentContext,
                                true,
                                true
                            )
                            File(directory.element.absolutePath + "/$mindMapName.enmap").setLastModified(
                                lastModified
                            )
                            // The old-format file is removed only after the conversion has been
                            // saved.
                            restartMenu.element = File(directory.element, file).delete()
                        }
                    }
                }
            }
        } else {
            //legacy on internal
            if (canWriteExternal) {
                // Set to true while the shared folder is read, then set to false around each save
                // and back to true afterwards.
                useLegacyStorage = true
                val root = Environment.getExternalStorageDirectory()
                val dirName =
                    "${getString(R.string.app_short_name)}/Mind maps"
                directory.element = File(root, dirName)

                val filesOnExternalDevice = directory.element.list()

                if (filesOnExternalDevice != null) {
                    for (file in filesOnExternalDevice) {
                        if (file.endsWith(".enmap")) {
                            val mindMapName = file.substringBeforeLast(".enmap")

                            var loadedMap = loadMap(
                                mindMapName,
                                activity,
                                false,
                                false,
                                true
                            )
                            // Files that load without any items are skipped and stay in the shared
                            // folder.
                            if (loadedMap.map.size == 0) continue
                            useLegacyStorage = false
                            // Set to 0 together with useLegacyStorage = false before saving the
                            // map again.
                            loadedMap.preferStorage = 0

                            saveMap(
                                loadedMap,
                                currentContext,
                                true,
                                true
                            )
                            // The shared copy is deleted only after saveMap returned, and a
                            // successful delete triggers another list pass.
                            restartMenu.element = File(directory.element, file).delete()
                            useLegacyStorage = true
                        } else if (file.startsWith("map_")) {
                            // Load map using old Serialisation and save it using new one
                            val mindMapName = file.substring(4)
                            val lastModified = File(directory.element.absolutePath + "/map_" + mindMapName).lastModified()
                            val loadedMap = loadMap(
                                mindMapName,
                                activity,
                                false,
                                true,
                                true,
                                false,
                                true
                            )
                            saveMap(
                                loadedMap,
                                currentContext,
                                true,
                                true
                            )
                            File(directory.element.absolutePath + "/$mindMapName.enmap").setLastModified(lastModified)
                            restartMenu.element = File(directory.element, file).delete()
                        }
                    }
                }
                //external as private
                useLegacyStorage = false
                // The notice is shown whenever the shared folder listed any entry, even entries
                // that were not maps.
                if ((filesOnExternalDevice?.size ?: 0) > 0) {
                    showAlertDialog(
                        currentContext,
                        getString(R.string.text_relocated_to_internal),
                        getString(R.string.text_android_11_change)
                    )
                }
            }
            /* Checks if external storage is available for read and write */
            val isExternalStorageWritable: Boolean = when (Environment.getExternalStorageState()) {
                Environment.MEDIA_MOUNTED -> true
                else -> false
            }
            if (isExternalStorageWritable) {
                // getExternalFilesDirs can return null entries for volumes that are not available,
                // which the loop skips with continue.
                val externalStorageVolumes: Array<out File> =
                    ContextCompat.getExternalFilesDirs(activity.applicationContext, null)

                for (file in externalStorageVolumes) {
                    // directory.element is updated for each volume so that items built from it
                    // read their timestamps from that volume.
                    directory.element = file ?: continue
                    val files = file.list() ?: continue
                    for (fileName in files) {
                        // Every file name is passed on; addMapItem ignores names that do not end
                        // in .enmap.
                        addMapItem(
                            this,
                            directory,
                            sdf,
                            restartMenu,
                            showLocationIndicator,
                            loadLater,
                            fileName
                        )
                    }
                }
            }
        }

        // Rebuilt items have their option buttons hidden, so the config flag must match.
        isInConfig = false
        // Most recently changed maps first
        loadLater.sortByDescending { it.lastChangeAsInt.text.toString().toLong() }
        for (mapItem in loadLater) {
            mapItem.deleteBut.visibility = View.GONE
            mapItem.copyBut.visibility = View.GONE
            binding.mapsListLL.addView(mapItem.root, mapItemLayoutParams)
        }
        // Spacer below the last map item
        val bottomSpace = Space(currentContext)
        bottomSpace.minimumHeight =
            (60 * resources.displayMetrics.density + 0.5f).toInt() // obtaining size from dp
        binding.mapsListLL.addView(bottomSpace)
        // A URI that is left over (any non-null data) skips the restart check below; only content
        // URIs are imported.
        if (copiedMindMapFromIntent != null) {
            try {
                if (copiedMindMapFromIntent.scheme == ContentResolver.SCHEME_CONTENT) {
                    val inputStream = activity.contentResolver.openInputStream(copiedMindMapFromIntent)
                    // The object read from the stream replaces the global currentMap, which
                    // MainActivity opens later.
                    MapInputStream(inputStream!!).use { input ->
                        currentMap = input.readObject() as MindMap
                        input.close()
                    }

                    // The file name comes from the last path segment with .enmap removed. A path
                    // like "/documents/Trip.enmap" gives "Trip"; an empty segment falls back to
                    // the whole path, and a null path keeps the name stored in the map.
                    currentMap.fileName =
                        copiedMindMapFromIntent.path?.substringAfterLast(File.separatorChar)
                            ?.ifEmpty { copiedMindMapFromIntent.path }?.removeSuffix(".enmap")
                            ?: currentMap.fileName
                    // Finds a free file name by appending a number directly: if "Trip.enmap"
                    // exists it tries "Trip1.enmap", then "Trip2.enmap", and so on.
                    var fileNameEnding = 0
                    loaded = true
                    val allFileNames = getAllFileNames()
                    var mapExists =
                        allFileNames.contains((currentMap.fileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString()) + ".enmap"))
                    while (mapExists) {
                        fileNameEnding++
                        mapExists =
                            allFileNames.contains((currentMap.fileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString()) + ".enmap"))
                    }

                    currentMap.fileName += (if (fileNameEnding == 0) "" else fileNameEnding.toString())
                    saveMap(currentMap, currentContext, true, true)
                    // allMaps holds flat pairs of display name and file name, the same order
                    // createItemFromMap uses.
                    activity.allMaps.add(currentMap.name)
                    activity.allMaps.add(currentMap.fileName)
                    wasLoadedByMenuActivity = true
                    // Analytics errors are caught separately so they cannot stop the import.
                    try {
                        firebaseAnalytics?.logEvent("FileOpenedViaExplorer", null)
                    } catch (e: Exception) {
                        // Analytics failures are ignored
                    }
                    Toast.makeText(
                        currentContext,
                        getString(R.string.text_copy_imported),
                        Toast.LENGTH_LONG
                    ).show()
                    val intent = Intent(activity, MainActivity::class.java)
                    intent.putExtra("activity.allMaps", activity.allMaps as Serializable)
                    // Opens the imported copy; the launcher's callback rebuilds the list when
                    // MainActivity returns.
                    mapCloseResultLauncher.launch(intent)
                }
            } catch (e: Exception) {
                // Any failure during the import is only recorded, and no message is shown to the
                // user.
                recordException(e)
            }
        } else {
            // Only the path without an import restarts here; the import path reloads through
            // mapCloseResultLauncher's callback.
            if (restartMenu.element) openMenu()
        }


    }


    /**
     * Registered as a property initializer so that registration happens before the fragment
     * starts, as the Activity Result API requires. Every return from MainActivity rebuilds the
     * list.
     */
    private val mapCloseResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            /* Reload UI */
            openMenu()
        }

    /**
     * Creates an item in the listView of the offline menu from how was stored
     * @param menu represents the menu
     * @param directory the directory the given map is located in
     * @param sdf formatting the date
     * @param restartMenu represents the value if the menu has to be restarted
     * @param showLocationIndicator boolean storing if the location is to be shown on the menu UI
     * @param loadLater list storing the mapItems which will be used to display them afterwards
     * @param file the name of the map file without its ending
     * @param fake whether the map is stored in [directory] instead of the internal storage
     * @param backup is used when the backup map need to be loaded
     * @return whether or not the operation was successful
     */
    private fun createItemFromMap(
        menu: OfflineMapsMenu,
        directory: Ref.ObjectRef<File>,
        sdf: SimpleDateFormat,
        restartMenu: Ref.BooleanRef,
        showLocationIndicator: Boolean,
        loadLater: MutableList<MapItemBinding>,
        file: String,
        fake: Boolean,
        backup: Boolean = false
    ): Boolean {
        try {

            // Inflated without a parent; the layout params are given later, when openMenu adds the
            // view.
            val mapItemLayout: View = menu.layoutInflater.inflate(R.layout.map_item, null)
            val mapItemBinding = MapItemBinding.bind(mapItemLayout)
            // The map is read either from a backup or from storage, and any exception in this
            // method makes it return false.
            val mapInfo = if (backup)
                loadBackup(menu, file)
            else
                loadMap(file, menu.activity, false, false)
            // loadBackup returns mapType 255 when all backups fail. In that case the result is
            // true only for the name "First", so that file is silently left out of the list, while
            // any other name is reported as a failure.
            if (mapInfo.mapType == 255) return file == "First"
            // When fake is set, the timestamps come from the file in directory.element; otherwise
            // they come from the app-private file of the same name.
            if (fake) {
                mapItemBinding.apply {
                    lastChangeAsInt.text = File(directory.element.absolutePath + "/$file.enmap").lastModified().toString()
                    this.lastChangeText.text =
                        sdf.format(File(directory.element.absolutePath + "/$file.enmap").lastModified())
                }
            } else {
                mapItemBinding.apply {
                    lastChangeAsInt.text =
                        menu.activity.getFileStreamPath("$file.enmap").lastModified().toString()
                    this.lastChangeText.text =
                        sdf.format(menu.activity.getFileStreamPath("$file.enmap").lastModified())
                }
            }

            // The stored file name is rewritten to match the actual file name, so a file renamed
            // outside the app is saved under its new name.
            if (mapInfo.fileName != file) {
                mapInfo.fileName = file
                saveMap(mapInfo, menu.activity, false, true)
            }
            // A preference value of 1 is changed to 0 and saved; for maps from directory the
            // external copy is then deleted and the list reloads.
            if (mapInfo.preferStorage == 1) {
                // Prefer Right was chosen: delete SD version and set preference
                mapInfo.preferStorage = 0
                saveMap(mapInfo, menu.activity, false, true)
                if (fake) {
                    restartMenu.element = File(directory.element, "$file.enmap").delete()
                }
            }
            // Maps whose last item already has at least seven additional values need no upgrade.
            // Otherwise they are upgraded only when the remote flag allows it. A map without items
            // throws here, and the method returns false.
            if (mapInfo.map.last().additional.size >= 7) {
            } else if (finalRemoteSettingsMap["updateMapAfterAppUpdate"] as Boolean) {
                if (mapInfo.map.size > 1) {
                    // Before the upgrade, maps with more than one item are written unchanged to a
                    // pre17backup_map_ file, which loadBackup tries last.
                    ObjectOutputStream(
                        menu.activity.applicationContext.openFileOutput(
                            "pre17backup_map_" + mapInfo.fileName,
                            Context.MODE_PRIVATE
                        )
                    ).use {
                        it.writeObject(mapInfo)
                        it.close()
                    }
                }
                // Add missing additional values of the items
                for (mapItem in mapInfo.map) {
                    // Each item is padded up to seven entries in a fixed order. An item with three
                    // entries, for example, gets false, -1F, 0L and true at indices 3 to 6.
                    if (mapItem.additional.size < 1) mapItem.additional.add(0.toLong())
                    if (mapItem.additional.size < 2) mapItem.additional.add("")
                    if (mapItem.additional.size < 3) mapItem.additional.add(-1F)
                    if (mapItem.additional.size < 4) mapItem.additional.add(false)
                    if (mapItem.additional.size < 5) mapItem.additional.add(-1F)
                    if (mapItem.additional.size < 6) mapItem.additional.add(0.toLong())
                    if (mapItem.additional.size < 7) mapItem.additional.add(true)
                }
                Toast.makeText(
                    menu.currentContext,
                    menu.getString(R.string.text_map_format_updated),
                    Toast.LENGTH_LONG
                ).show()
                saveMap(mapInfo, menu.currentContext, false, true)
            }
            // Map-level additional values are padded up to ten entries in a fixed order. This
            // changes only the loaded object; nothing in this method saves it afterwards.
            if (mapInfo.additional.size < 10 && finalRemoteSettingsMap["updateMapAfterAppUpdate"] as Boolean) {
                //Add missing additional Values
                if (mapInfo.additional.size < 1) mapInfo.additional.add(false)
                if (mapInfo.additional.size < 2) mapInfo.additional.add(1F)
                if (mapInfo.additional.size < 3) mapInfo.additional.add(AllIC())
                if (mapInfo.additional.size < 4) mapInfo.additional.add(1F)
                if (mapInfo.additional.size < 5) mapInfo.additional.add(1.toLong())
                if (mapInfo.additional.size < 6) mapInfo.additional.add(1.toLong())
                if (mapInfo.additional.size < 7) mapInfo.additional.add("")
                if (mapInfo.additional.size < 8) mapInfo.additional.add("")
                if (mapInfo.additional.size < 9) mapInfo.additional.add(byteArrayOf())
                if (mapInfo.additional.size < 10) mapInfo.additional.add(Color.BLACK)
            }
            val mapName = mapInfo.name
            mapItemBinding.mapNameText.text = mapName
            if (showLocationIndicator) {
                mapItemBinding.fileNameText.text = "$file.enmap"
                mapItemBinding.fileNameText.visibility = View.VISIBLE
            } else {
                mapItemBinding.fileNameText.visibility = View.GONE
            }

            // A long press on any item enters config mode.
            mapItemLayout.setOnLongClickListener {
                setIsInConfigMode(true)
                return@setOnLongClickListener true
            }
            // Maps with mapType 11 are dimmed and only show a message when tapped, so they cannot
            // be opened from this list.
            if (mapInfo.mapType == 11) {
                mapItemBinding.mapButton.alpha = 0.5f
                mapItemLayout.setOnClickListener {
                    Toast.makeText(
                        menu.currentContext,
                        menu.getString(R.string.text_close_as_team_map_to_open_offline),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                mapItemLayout.setOnClickListener {
                    // Taps within 800 ms of the last accepted one are ignored, and a map opens
                    // only while currentMap.mapType is -1.
                    if (System.currentTimeMillis() - lastMapOpenActionTime >= 800L) {
                        if (currentMap.mapType == -1) {
                            lastMapOpenActionTime = System.currentTimeMillis()
                            val bundle = Bundle()
                            bundle.putString(
                                "amountOfMaps",
                                binding.mapsListLL.childCount.toString()
                            )
                            if (useAnalytics) {
                                if (mapInfo.fileName != "Mind-Mapping-Tool-Tutorial") {
                                    firebaseAnalytics?.logEvent(
                                        "loadOldMap",
                                        bundle
                                    )
                                } else {
                                    firebaseAnalytics?.logEvent(
                                        "loadTutorial",
                                        null
                                    )
                                }
                            }
                            // The map is loaded again at tap time, with the storage-ignore flags
                            // chosen by fake, instead of reusing mapInfo.
                            currentMap =
                                loadMap(
                                    mapInfo.fileName,
                                    menu.activity,
                                    false,
                                    false,
                                    fake,
                                    !fake
                                )
                            // An empty map falls back to the backup; if that is empty as well, the
                            // tap ends with an error message and MainActivity is not started.
                            if (currentMap.map.size == 0) {
                                currentMap = loadBackup(menu, mapInfo.fileName)
                                if (currentMap.map.size == 0) {
                                    Toast.makeText(
                                        menu.currentContext, R.string.text_error_while_reading, Toast.LENGTH_LONG
                                    ).show()
                                    if (useAnalytics) {
                                        recordException(Throwable(menu.getString(R.string.text_error_while_read_map)))
                                    }
                                    return@setOnClickListener
                                }
                                Toast.makeText(
                                    menu.currentContext,
                                    menu.getString(R.string.text_error_backup_instead),
                                    Toast.LENGTH_LONG
                                ).show()
                                if (useAnalytics) {
                                    crashlytics?.log("Backup was loaded because the map is empty")
                                }
                            }
                            wasLoadedByMenuActivity = true
                            val intent = Intent(menu.currentContext, MainActivity::class.java)
                            intent.putExtra("activity.allMaps", menu.activity.allMaps as Serializable)
                            menu.mapCloseResultLauncher.launch(intent)
                        }
                    }
                }
            }
            // Decoding the preview has its own try, so a bad preview image does not remove the
            // item from the list.
            try {
                if (mapInfo.additional.size > MAIndex.PreviewImage.index && (mapInfo.additional[MAIndex.PreviewImage.index] as ByteArray).isNotEmpty()) {
                    val byteArray = mapInfo.additional[MAIndex.PreviewImage.index] as ByteArray

                    // BitmapFactory returns null for data it cannot decode, and a null bitmap
                    // leaves the preview empty.
                    val bitmapImg = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)

                    mapItemBinding.mapPreviewImg.setImageBitmap(bitmapImg)

                    // Clipping to the outline makes the bitmap follow the shape of the view's
                    // background.
                    mapItemBinding.mapPreviewImg.clipToOutline = true
                }
            } catch (e: Exception) {
                if (useAnalytics) {
                    recordException(e)
                }
                e.printStackTrace()
            }

            // Items from directory pass ignoreInternal as true, and internal items pass
            // ignoreExternal as true, so the delete acts on the storage the item came from.
            mapItemBinding.deleteBut.setOnClickListener {
                menu.deleteMap(file, (mapInfo.mapType == 11), fake, !fake)
            }
            mapItemBinding.copyBut.setOnClickListener {
                menu.duplicateMap(file, fake, !fake)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mapItemBinding.mapButton.outlineSpotShadowColor = Color.BLACK
            }
            // Team maps are hidden only from the visible list; their names are still added to
            // allMaps below.
            if (mapInfo.mapType != 11 || menu.showTeamMapsState) {
                loadLater.add(mapItemBinding)
            }
            menu.activity.allMaps.add(mapInfo.name)
            menu.activity.allMaps.add(mapInfo.fileName)
            return true

        } catch (e: Exception) {
            if (useAnalytics) {
                crashlytics?.setCustomKey("fileName", file)
                crashlytics?.setCustomKey("indexInFileList", menu.activity.allMaps.size)
                recordException(e)
            }
            return false

        }
    }

    /**
     * Gets the maps name and saved date and calls the function to create the mapItem
     * @param menu represents the menu
     * @param directory the directory the given map is located in
     * @param sdf formatting the date
     * @param restartMenu represents the value if the menu has to be restarted
     * @param showLocationIndicator boolean storing if the location is to be shown on the menu UI
     * @param loadLater list storing the mapItems which will be used to display them afterwards
     * @param file the file where the map was stored
     */
    private fun addMapItem(
        menu: OfflineMapsMenu,
        directory: Ref.ObjectRef<File>,
        sdf: SimpleDateFormat,
        restartMenu: Ref.BooleanRef,
        showLocationIndicator: Boolean,
        loadLater: MutableList<MapItemBinding>,
        file: String
    ) {
        // Names that do not end in .enmap produce no item and no dialog.
        if (file.endsWith(".enmap")) {
            val mindMapName = file.substringBeforeLast(".enmap")
            // Same two-step read as for internal files, but with fake set to true, so timestamps
            // and deletes use directory.
            val successful = createItemFromMap(
                menu,
                directory,
                sdf,
                restartMenu,
                showLocationIndicator,
                loadLater,
                mindMapName,
                true
            )
            if (!successful) {
                val successful = createItemFromMap(
                    menu,
                    directory,
                    sdf,
                    restartMenu,
                    showLocationIndicator,
                    loadLater,
                    mindMapName,
                    true,
                    true
                )
                if (!successful) {
                    showAlertDialog(
                        currentContext,
                        getString(R.string.value_want_to_delete_this_map_caused_by_error, file),
                        getString(R.string.text_error_while_reading),
                        getString(R.string.word_delete),
                        "Keep map anyway",
                        { _: DialogInterface?, _: Int ->
                            if (!menu.activity.deleteFile("$mindMapName.enmap")) {
                                File(directory.element, "$mindMapName.enmap").delete()
                            }
                            menu.activity.deleteFile("backup_map_$mindMapName")
                            if (useAnalytics) {
                                firebaseAnalytics?.logEvent("Removed_cause_error", null)
                            }
                        }
                    )

                }
            }
        }
    }

    /**
     * Collects file names from internal storage, from the legacy folder when it is in use, and
     * from all mounted app-specific external directories. The result is used only for
     * name-collision checks, so duplicate entries do not matter.
     */
    fun getAllFileNames(): List<String> {
        val allFiles = mutableListOf<String>()
        allFiles.addAll(activity.fileList())
        if (useLegacyStorage && canWriteExternal) {
            val oldStorageDir = File(Environment.getExternalStorageDirectory(), getString(R.string.app_short_name) + "/Mind maps")
            val oldStorageFiles = oldStorageDir.list()
            oldStorageFiles?.let {
                allFiles.addAll(oldStorageFiles)
            }
        }
        /* Checks if external storage is available for read and write */
        val isExternalStorageWritable: Boolean = when (Environment.getExternalStorageState()) {
            Environment.MEDIA_MOUNTED -> true
            else -> false
        }
        if (isExternalStorageWritable) {
            val externalStorageVolumes: Array<out File> =
                ContextCompat.getExternalFilesDirs(activity.applicationContext, null)

            for (file in externalStorageVolumes) {
                file?.list()?.forEach { fileName ->
                    allFiles.add(fileName)
                }
            }
        }
        return allFiles.toList()
    }

    /**
     * Creates a copy of a given map
     * @param name the name of the old map
     */
    private fun duplicateMap(name: String, ignoreInternal: Boolean = false, ignoreExternal: Boolean = false) {
        val mapDuplicateDialog = AlertDialog.Builder(currentContext)
        mapDuplicateDialog.setTitle("${getString(R.string.word_copy)} \"$name\"")
        mapDuplicateDialog.setMessage(getString(R.string.text_name_of_copied_map))
        val inputFieldCopy = EditText(currentContext)
        inputFieldCopy.setText(getString(R.string.text_copy_of) + " " + name)
        mapDuplicateDialog.setViewWithHorizontalMarginContainer(inputFieldCopy)
        mapDuplicateDialog.setPositiveButton(getString(R.string.word_copy))
        { _, _ ->
            val allFiles = getAllFileNames()

            // Slashes become dots and trailing whitespace is removed; for example "Plan/B "
            // becomes "Plan.B".
            val correctFileName =
                inputFieldCopy.text.toString().replace('/', '.').trimEnd()
            var fileNameEnding = 0
            var mapExists =
                (allFiles.contains(correctFileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString()) + ".enmap"))
            // Appends 1, 2 and so on until no file named like this exists, the same numbering as
            // the import in openMenu.
            while (mapExists) {
                fileNameEnding++
                mapExists =
                    (allFiles.contains(correctFileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString()) + ".enmap"))
            }
            // The ignore flags load the source map from the same storage the list item came from.
            val oldMap = loadMap(name, activity, false, true, ignoreInternal, ignoreExternal)
            val newMap = copyMindMap(oldMap)
            // A copied team map becomes a plain map: type 0, with the access, public-name and
            // owner fields cleared.
            if (newMap.mapType == 11) {
                newMap.mapType = 0
                // The copy is a plain offline map
                newMap.accessId = ""
                newMap.publicName = ""
                newMap.ownerId = ""
                try {
                    // Wrapped in try because older maps may not have an entry at that index.
                    newMap.additional[MAIndex.PublicLink.index] = ""
                } catch (e: Exception) {
                    if (useAnalytics) {
                        recordException(e)
                    }
                }
                Toast.makeText(
                    currentContext,
                    getString(R.string.text_there_may_be_differences),
                    Toast.LENGTH_LONG
                ).show()
            }
            // The display name keeps any slashes the user typed; only the file name has them
            // replaced.
            newMap.name = inputFieldCopy.text.toString().trimEnd()
            newMap.fileName = correctFileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString())
            // The copy opens with a reset position and a scale of 0.5.
            newMap.moveY = 0F
            newMap.moveX = 0F
            newMap.mapScale = 0.5f
            val bundle = Bundle()
            bundle.putString("amountOfMaps", binding.mapsListLL.childCount.toString())
            firebaseAnalytics?.logEvent(
                "newMapCreated",
                bundle
            )
            val intent = Intent(activity, MainActivity::class.java)
            currentMap = newMap
            saveMap(currentMap, currentContext, false, true)
            // A backup file is written right after saving, so loadBackup can recover the new copy.
            ObjectOutputStream(activity.applicationContext.openFileOutput("backup_map_" + currentMap.fileName, Context.MODE_PRIVATE)).use {
                it.writeObject(currentMap)
                it.close()
            }

            mapCloseResultLauncher.launch(intent)

        }
        mapDuplicateDialog.setNegativeButton(getString(R.string.word_cancel))
        { _, _ ->
        }
        mapDuplicateDialog.show()
        inputFieldCopy.setSelectAllOnFocus(true)
        // Posted so that focus and the keyboard are requested after the dialog's view has been
        // attached.
        inputFieldCopy.post {
            showKeyboard(inputFieldCopy)
            inputFieldCopy.requestFocus()
        }
    }

    /**
     * Deletes a given map
     * @param filename the name of the file to delete
     */
    private fun deleteMap(filename: String, isTeamMap: Boolean, ignoreInternal: Boolean = false, ignoreExternal: Boolean = false) {
        // Saved here because openMenu resets isInConfig, and the state is restored after the
        // rebuild.
        val previousState = isInConfig
        val mapDeleteDialog = AlertDialog.Builder(currentContext)
        mapDeleteDialog.setTitle(getString(R.string.text_delete_map))
        mapDeleteDialog.setMessage("${resources.getString(R.string.text_delete_map_question)} \"$filename\"? ${if (isTeamMap) getString(R.string.text_team_map_remains_on_deletion) else ""}")
        mapDeleteDialog.setPositiveButton(R.string.word_delete)
        { _, _ ->
            var deleted = false
            // The internal file is tried first; external storage is tried only if nothing was
            // deleted internally and external storage is not ignored.
            if (!ignoreInternal) {
                deleted = activity.deleteFile("$filename.enmap")
            }
            if (!deleted && !ignoreExternal) {
                if (useLegacyStorage) {
                    val root = Environment.getExternalStorageDirectory()
                    val dirName =
                        "${getString(R.string.app_short_name)}/Mind maps"
                    val directory = File(root, dirName)
                    File(directory, "$filename.enmap").delete()
                } else {
                    // Deletes the file from every volume that has it; the loop repeats only while
                    // nothing was deleted and a copy still exists.
                    do {
                        deleted = false
                        val externalStorageVolumes: Array<out File> =
                            ContextCompat.getExternalFilesDirs(activity.applicationContext, null)
                        for (file in externalStorageVolumes) {
                            if (File(file, "$filename.enmap").exists()) {
                                File(file, "$filename.enmap").delete()
                                deleted = true
                            }
                        }
                    } while (!deleted && externalStorageVolumes.any { File(it, "$filename.enmap").exists() })
                }

            }

            // The backup is removed whichever storage held the map.
            activity.deleteFile("backup_map_$filename")
            if (filename != "Mind-Mapping-Tool-Tutorial") {
                firebaseAnalytics?.logEvent(
                    "RemovedOldMap",
                    null
                )
            } else {
                firebaseAnalytics?.logEvent(
                    "TutorialRemoved",
                    null
                )
            }
            openMenu()
            // Copy and delete buttons are shown again on all items, skipping the last child
            // because it is the spacer.
            if (previousState) {
                isInConfig = true
                if (binding.mapsListLL.childCount > 1) {
                    for (i in 0 until binding.mapsListLL.childCount - 1) {
                        MapItemBinding.bind(binding.mapsListLL.getChildAt(i)).apply {
                            copyBut.visibility = View.VISIBLE
                            deleteBut.visibility = View.VISIBLE
                        }
                    }
                }
            }

        }
        mapDeleteDialog.setNeutralButton(R.string.word_cancel)
        { _, _ ->
        }
        mapDeleteDialog.show()
    }

    /**
     * Asks for a name, builds an empty map with a free file name, writes its backup file and opens
     * it in MainActivity.
     */
    private fun createNewMap() {
        val mapNameDialog = AlertDialog.Builder(currentContext)
        mapNameDialog.setTitle(resources.getString(R.string.text_create_new_map))

        val inputField = EditText(currentContext)
        mapNameDialog.setViewWithHorizontalMarginContainer(inputField)
        inputField.setText(R.string.text_new_map)
        inputField.setSelectAllOnFocus(true)
        mapNameDialog.setPositiveButton(R.string.word_create)
        { _, _ ->
            val allFiles = mutableListOf<String>()
            allFiles.addAll(activity.fileList())
            // The collision set combines internal files with either the legacy folder or the first
            // app-specific directory, plus all app-specific external directories. The first
            // directory is listed twice, which does not affect the contains checks.
            if (canWriteExternal || !useLegacyStorage) {
                /* Checks if external storage is available for read and write */
                val isExternalStorageWritable: Boolean = when (Environment.getExternalStorageState()) {
                    Environment.MEDIA_MOUNTED -> true
                    else -> false
                }
                if (isExternalStorageWritable) {
                    val directory: File = if (useLegacyStorage) {
                        val root = Environment.getExternalStorageDirectory()
                        val dirName =
                            "${getString(R.string.app_short_name)}/Mind maps"
                        File(root, dirName)
                    } else {
                        ContextCompat.getExternalFilesDirs(activity.applicationContext, null)[0]
                    }
                    directory.list()?.let {
                        allFiles.addAll(it)
                    }
                    val externalStorageVolumes: Array<out File> =
                        ContextCompat.getExternalFilesDirs(activity.applicationContext, null)

                    for (file in externalStorageVolumes) {
                        file?.list()?.let {
                            allFiles.addAll(it)
                        }
                    }
                }
            }
            var correctFileName =
                inputField.text.toString().replace('/', '.').trimEnd()
            var fileNameEnding = 0
            var mapExists =
                (allFiles.contains(correctFileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString()) + ".enmap"))
            while (mapExists) {
                fileNameEnding++
                mapExists =
                    (allFiles.contains(correctFileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString()) + ".enmap"))
            }

            val bundle = Bundle()
            bundle.putString("amountOfMaps", binding.mapsListLL.childCount.toString())
            firebaseAnalytics?.logEvent(
                "newMapCreated",
                bundle
            )
            val intent = Intent(activity, MainActivity::class.java)
            // The new map is not saved here; only its backup file is written before MainActivity
            // opens.
            currentMap = MindMap(
                inputField.text.toString().trimEnd(),
                createNewEmptyMap(inputField.text.toString().trimEnd()), correctFileName + (if (fileNameEnding == 0) "" else fileNameEnding.toString())
            )
            ObjectOutputStream(activity.applicationContext.openFileOutput("backup_map_" + currentMap.fileName, Context.MODE_PRIVATE)).use {
                it.writeObject(currentMap)
                it.close()
            }
            intent.putExtra("activity.allMaps", activity.allMaps as Serializable)

            // File names containing '?' or '\\' get preferStorage set to 0 before the map opens.
            if (currentMap.fileName.contains('?') || currentMap.fileName.contains('\\')) {
                currentMap.preferStorage = 0
            }
            mapCloseResultLauncher.launch(intent)

        }
        mapNameDialog.setNeutralButton(R.string.word_cancel)
        { _, _ -> }
        // Dismissing the dialog in any way removes focus and hides the keyboard.
        mapNameDialog.setOnDismissListener {
            inputField.clearFocus()
            hideKeyboard(inputField)
        }
        mapNameDialog.show()
        inputField.post {
            inputField.requestFocus()
            showKeyboard(inputField)
        }

    }

    /**
     * Runs only in legacy mode with write access, and moves maps from two older shared folders
     * into the current app_short_name folder. Any exception outside the inner try ends the
     * relocation silently.
     */
    private fun relocateMaps() {
        if (canWriteExternal
            && useLegacyStorage
        ) {
            try {
                var oldDir = File(Environment.getExternalStorageDirectory(), "null/Mind maps")
                var newDir = File(
                    Environment.getExternalStorageDirectory(),
                    "${getString(R.string.app_short_name)}/Mind maps"
                )
                if (oldDir.exists()) {
                    Toast.makeText(currentContext, newDir.absolutePath, Toast.LENGTH_LONG).show()
                    val oldDirFileList = oldDir.list()
                    if (oldDirFileList != null) {
                        for (file in oldDirFileList) {
                            // Each entry is expected to start with map_; a name shorter than four
                            // characters throws and ends the whole relocation through the outer
                            // catch.
                            moveMapFromOldDir(oldDir, newDir, this, file.substring(4))

                        }
                    }
                    oldDir = File(Environment.getExternalStorageDirectory(), "null/Mind maps")
                    // The old folder is deleted only once it is empty, meaning every map was
                    // moved.
                    if (oldDir.list()?.size == 0) {
                        oldDir.delete()
                        Toast.makeText(currentContext, "Moved successfully", Toast.LENGTH_LONG).show()
                    }
                }

                // Relocate from the Mind-Mapping-Tool directory
                oldDir = File(Environment.getExternalStorageDirectory(), "Mind-Mapping-Tool/Mind maps")
                if (oldDir.exists()) {
                    try {
                        // With overwrite false, copyRecursively throws if a target file already
                        // exists, which leads to the error dialog in the catch below.
                        oldDir.copyRecursively(
                            File(
                                Environment.getExternalStorageDirectory(),
                                "${getString(R.string.app_short_name)}/Mind maps"
                            ),
                            false
                        )
                        var oldAmountOfFile = oldDir.list().size
                        var newAmountOfFile = File(
                            Environment.getExternalStorageDirectory(),
                            "${getString(R.string.app_short_name)}/Mind maps"
                        ).list().size
                        // The copy counts as complete when the target holds at least as many
                        // entries as the source.
                        if (oldAmountOfFile <= newAmountOfFile) {
                            /* Resets the "last edited" date */
                            for (mapFile in oldDir.listFiles()) {
                                File(
                                    Environment.getExternalStorageDirectory(),
                                    "${getString(R.string.app_short_name)}/Mind maps/${mapFile.name}"
                                ).setLastModified(mapFile.lastModified())
                            }
                            oldDir.deleteRecursively()
                            /* Remove empty Directory*/
                            val toDelete =
                                File(Environment.getExternalStorageDirectory(), "Mind-Mapping-Tool")
                            // The parent folder is removed only when it is empty; otherwise the
                            // failure is recorded.
                            if (toDelete.list().isEmpty()) {
                                toDelete.delete()
                            } else {
                                if (useAnalytics) {
                                    recordException(Throwable("Failed to relocate files (line 431)"))
                                }
                            }
                            showAlertDialog(
                                currentContext,
                                getString(R.string.text_new_name_relocation_was_successfully) + getString(
                                    R.string.app_short_name
                                ) + "/Mind maps", "Moved successfully"
                            )
                        } else {
                            if (useAnalytics) {
                                recordException(Throwable("Failed to relocate files (line 437)"))
                            }
                            /* Resets the "last edited" date */
                            for (mapFile in File(
                                Environment.getExternalStorageDirectory(),
                                "${getString(R.string.app_short_name)}/Mind maps"
                            ).listFiles()) {
                                mapFile.setLastModified(
                                    File(
                                        Environment.getExternalStorageDirectory(),
                                        "Mind-Mapping-Tool/Mind maps/${mapFile.name}"
                                    ).lastModified()
                                )
                            }

                            showAlertDialog(
                                currentContext,
                                getString(R.string.text_error_while_relocating),
                                getString(R.string.text_unknown_error)
                            )
                        }
                    } catch (e: Exception) {
                        if (useAnalytics) {
                            recordException(e)
                        }
                        showAlertDialog(
                            currentContext,
                            getString(R.string.text_error_while_relocating),
                            getString(R.string.text_unknown_error)
                        )
                    }
                }
            } catch (e: Exception) {
                // Relocation is skipped on errors
            }
        }
    }

    /**
     * Returns early when the mode is unchanged, so the button animation does not play twice.
     */
    private fun setIsInConfigMode(isInConfig: Boolean) {
        if (isInConfig == this.isInConfig) return
        this.isInConfig = isInConfig
        editMapsItem.isVisible = !this.isInConfig
        val allItemOptionsState: Int =
            if (isInConfig) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // Rotate create map button
        val angle: Float
        val pivotType = Animation.RELATIVE_TO_SELF
        // Turns the button around its center, from 0 to 45 degrees when entering config mode and
        // back when leaving it.
        val rotation: RotateAnimation = if (isInConfig) {
            angle = 45f
            RotateAnimation(0f, angle, pivotType, .5f, pivotType, .5f)
        } else {
            angle = 0f
            RotateAnimation(45f, angle, pivotType, .5f, pivotType, .5f)
        }
        rotation.fillAfter = true //disables jumping back
        rotation.interpolator = LinearInterpolator()
        binding.createNewFab.startAnimation(rotation)
        /* show / hide configuration for each item */
        if (binding.mapsListLL.childCount > 1) {
            for (i in 0 until binding.mapsListLL.childCount - 1) {
                MapItemBinding.bind(binding.mapsListLL.getChildAt(i)).apply {
                    copyBut.visibility = allItemOptionsState
                    deleteBut.visibility = allItemOptionsState
                }
            }

        }
    }

    companion object {
        private fun loadBackup(
            menu: OfflineMapsMenu,
            file: String
        ): MindMap {
            if (useAnalytics) {
                firebaseAnalytics?.logEvent("haveToLoadBackup", null)
            }
            return try {
                ObjectInputStream(
                    menu.activity.applicationContext.openFileInput("backup_$file")
                ).use {
                    val map = it.readObject() as MindMap
                    // Each successful read sets currentMapLoadedFrom to 0.
                    currentMapLoadedFrom = 0
                    it.close()
                    map
                }

            } catch (e: Exception) {
                try {
                    ObjectInputStream(menu.activity.applicationContext.openFileInput("backup_map_$file")).use {
                        val map = it.readObject() as MindMap
                        currentMapLoadedFrom = 0
                        it.close()
                        map
                    }

                } catch (e: Exception) {
                    try {
                        ObjectInputStream(menu.activity.applicationContext.openFileInput("pre17backup_map_$file")).use {
                            val map = it.readObject() as MindMap
                            currentMapLoadedFrom = 0
                            it.close()
                            map
                        }

                    } catch (e: FileNotFoundException) {
                        val emptyMap = createNewEmptyMap("error")
                        MindMap("", emptyMap, "", mapType = 255)

                    } catch (e: Exception) {
                        if (useAnalytics) {
                            recordException(e)
                        }
                        val emptyMap = createNewEmptyMap("error")
                        MindMap("", emptyMap, "", mapType = 255)
                    }
                }
            }
        }

        /**
         * Moves a map from the old to the new directory
         */
        private fun moveMapFromOldDir(oldDir: File, newDir: File, menu: OfflineMapsMenu, file: String) {
            if (Environment.getExternalStorageState() == null
                || !canWriteExternal
            ) return // Can't work with external storage.
            try {
                // newDir is created only when oldDir is missing; opening the old file then throws,
                // and the error is swallowed.
                if (!oldDir.exists()) {
                    newDir.mkdirs()
                }
                // File to move.
                val oldFile = File(oldDir, "map_$file")
                val mapInfo = ObjectInputStream(FileInputStream(oldFile)).use { it.readObject() as MindMap }
                // The moved map also becomes the global currentMap before it is saved.
                currentMap = mapInfo
                saveMap(mapInfo, menu.currentContext, false, true)
                oldFile.delete()
            } catch (e: Exception) {
                // Maps that can't be moved stay in the old directory
            }
        }
    }
}
