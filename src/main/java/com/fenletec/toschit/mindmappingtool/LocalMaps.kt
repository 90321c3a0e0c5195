/*
 * Stores, reads and copies MindMap objects through Java serialization, with saveMap and loadMap
 * both using the name <fileName>.enmap. loadMap tries its sources in turn and writes the number of
 * the one that answered to currentMapLoadedFrom. When no source can be read it returns an empty
 * map of mapType 255, which saveMap refuses, so saving a failed read writes nothing. copyMindMap
 * and saveMap use the same bytes from getBytesOfMap, and MapInputStream limits the classes a read
 * may resolve. saveDefaultMap builds its fields on createNewEmptyMap and stores them with saveMap.
 */
package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.content.Context
import android.os.Environment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.io.ObjectOutputStream

/*
 * The maps on the device: each MindMap is Java-serialized in <fileName>.enmap in the app's files,
 * with a copy of its previous version in backup_map_<fileName>.
 */

/**
 * Where the last map was read from: 0 the app's files, 1 the old folder on the external storage.
 */
var currentMapLoadedFrom: Int = 0

/**
 * The fields every new map starts with: its central field, titled with the map's name, and the
 * base of the left side. Sub-items are added from index 2 on.
 */
fun createNewEmptyMap(name: String): MutableList<FieldData> = mutableListOf(
    FieldData(0, -1, 0, name, false),
    FieldData(1, -1, 0, "LeftBase", true)
)

/**
 * Reads a map file that comes from outside the app (another app, another user's upload): only the
 * classes a MindMap is made of are resolved, those of this package, java.lang, java.util and
 * kotlin.collections and arrays of them; any other class ends the read with InvalidClassException.
 */
class MapInputStream(input: InputStream) : ObjectInputStream(input) {
    // Every class descriptor in the stream passes here before it is loaded. For an array name such
    // as "[[Ljava.util.ArrayList;", the part after the last '[' has its L and ; removed, which
    // gives java.util.ArrayList. A primitive array such as "[B" leaves the single letter "B".
    override fun resolveClass(desc: ObjectStreamClass): Class<*> {
        val name = desc.name.substringAfterLast('[').removeSurrounding("L", ";")
        // A one-letter remainder after a leading '[' comes only from a primitive array code, which
        // has no package and is allowed.
        val primitiveArray = desc.name.startsWith('[') && name.length == 1
        // With "" as the default, a class without a package gives "", which is not in the set, so
        // it is refused. Only the exact package is compared: java.util.concurrent.Foo has the
        // package java.util.concurrent and is refused.
        if (!primitiveArray && name.substringBeforeLast('.', "") !in mapPackages) throw InvalidClassException(desc.name, "not part of a map")
        return super.resolveClass(desc)
    }

    // The first entry is read from MindMap's class, so it is always the package this code lives
    // in.
    private companion object {
        val mapPackages = setOf(MindMap::class.java.name.substringBeforeLast('.'), "java.lang", "java.util", "kotlin.collections")
    }
}

/**
 * A deep copy, made through serialization, sharing nothing with [map].
 */
fun copyMindMap(map: MindMap): MindMap =
    ObjectInputStream(ByteArrayInputStream(getBytesOfMap(map))).use { it.readObject() as MindMap }

/**
 * Writes the whole object graph of map. The same bytes feed copyMindMap and saveMap, so any object
 * the map holds must be Serializable.
 */
private fun getBytesOfMap(map: MindMap): ByteArray =
    ByteArrayOutputStream().also { bytes -> ObjectOutputStream(bytes).use { it.writeObject(map) } }.toByteArray()

/**
 * The stored file of a map, as it is shared.
 */
fun getStreamOfMap(context: Context, fileName: String): ByteArray =
    context.openFileInput("$fileName.enmap").use { it.readBytes() }

/**
 * The folder under the external storage root that is named after the app's short name; only
 * loadMap reads from it, as source 1.
 */
private fun externalMapsFolder(context: Context) =
    File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_short_name) + "/Mind maps")

/**
 * Reads the map stored as [fileName]: from the app's files, else from the old external folder.
 * [oldFormat] reads the file map_<fileName> of the versions before 1.7. A map that can't be read
 * comes back with no fields and mapType 255; [showError] also tells the user so, [keepLoadedFrom]
 * leaves currentMapLoadedFrom as it is.
 */
fun loadMap(
    fileName: String,
    context: Context,
    showError: Boolean = false,
    keepLoadedFrom: Boolean = false,
    ignoreInternal: Boolean = false,
    ignoreExternal: Boolean = false,
    oldFormat: Boolean = false
): MindMap {
    val file = if (oldFormat) "map_$fileName" else "$fileName.enmap"
    // Each source is paired with its number for currentMapLoadedFrom and opened only when its turn
    // comes, so a source after a successful one is never opened; the app's files come first.
    val sources = mutableListOf<Pair<Int, () -> InputStream>>()
    if (!ignoreInternal) sources.add(0 to { context.openFileInput(file) })
    if (!ignoreExternal) sources.add(1 to { FileInputStream(File(externalMapsFolder(context), file)) })
    // The first source that yields a MindMap wins. A missing file, a stream that holds something
    // else (the cast throws ClassCastException) or any other Exception moves on to the next
    // source.
    for ((from, open) in sources) {
        try {
            val map = ObjectInputStream(open()).use { it.readObject() as MindMap }
            if (!keepLoadedFrom) currentMapLoadedFrom = from
            return map
        } catch (e: Exception) {
            // the next source is tried
        }
    }
    if (showError) showAlertDialog(context, context.getString(R.string.text_error_while_read_map), context.getString(R.string.text_error_while_reading))
    // The returned map keeps the requested fileName; with mapType 255 and no fields, saveMap
    // returns false for it.
    return MindMap("", mutableListOf(), fileName, mapType = 255)
}

/**
 * Writes [map] to <fileName>.enmap in the app's files; [keepBackup] first moves the version it
 * replaces to backup_map_<fileName>, [asNewMap] makes that backup from [map] itself when there was
 * none. Maps that live online (team maps and public maps) are written only with [saveOnline].
 */
fun saveMap(
    map: MindMap,
    context: Context,
    asNewMap: Boolean = false,
    keepBackup: Boolean = true,
    saveOnline: Boolean = false
): Boolean {
    // Team maps (10, 11) and public maps (100) return false here unless saveOnline is set.
    if (map.mapType in listOf(10, 11, 100) && !saveOnline) return false
    // An unreadable map from loadMap (255), or a map without fields, is never written, so it
    // cannot replace a stored file.
    if (map.mapType == 255 || map.map.isEmpty()) return false
    return try {
        // The map is serialized first, so a map that fails to serialize throws before any file is
        // touched.
        val bytes = getBytesOfMap(map)
        val stored = context.getFileStreamPath("${map.fileName}.enmap")
        // With keepBackup and an existing file, the backup is the stored version, copied before it
        // is overwritten below; overwrite true replaces an older backup.
        if (keepBackup && stored.exists()) {
            stored.copyTo(context.getFileStreamPath("backup_map_${map.fileName}"), true)
        } else if (asNewMap || keepBackup) {
            context.openFileOutput("backup_map_${map.fileName}", Context.MODE_PRIVATE).use { it.write(bytes) }
        }
        // Written after the backup step, so a failure in that step leaves the stored file as it
        // was.
        context.openFileOutput("${map.fileName}.enmap", Context.MODE_PRIVATE).use { it.write(bytes) }
        true
    } catch (e: Exception) {
        // Any failure makes the result false, and it is recorded only when useAnalytics is set.
        if (useAnalytics) recordException(e)
        false
    }
}

/**
 * Stores the tutorial map that a first start shows in the list.
 */
fun saveDefaultMap(activity: Activity) {
    // The name is fixed, so every call writes the same file, and because keepBackup is on, the
    // earlier tutorial becomes the backup.
    val name = "Mind-Mapping-Tool-Tutorial"
    val fields = createNewEmptyMap(activity.getString(R.string.text_tutorial_title))
    val steps = listOf(
        R.string.text_tutorial_tap, R.string.text_tutorial_long_tap, R.string.text_tutorial_move,
        R.string.text_tutorial_options
    )
    // Steps alternate sides. Steps 0 and 2 go right under the central field (index 0), and steps 1
    // and 3 go left under LeftBase (index 1). Each gets the id fields.size, so the ids 2, 3, 4 and
    // 5 equal their list indexes.
    for ((i, step) in steps.withIndex()) {
        val left = i % 2 == 1
        val parent = fields[if (left) 1 else 0]
        val field = FieldData(fields.size, parent.id, 1, activity.getString(step), left)
        if (left) parent.leftChildIds.add(field.id) else parent.rightChildIds.add(field.id)
        fields.add(field)
    }
    saveMap(MindMap(activity.getString(R.string.text_tutorial_title), fields, name), activity, true, true)
}
