/*
 * Provides helpers for the online screens: network state, access level names, a progress dialog,
 * deep copies, and the rebuilding of maps from the generic values that Firestore and Gson return.
 * Firestore returns numbers as Long or Double, lists as plain lists and objects as string-keyed
 * maps. Each loader therefore casts by key and narrows numbers to the Int, Float or Byte that
 * MindMap, FieldData and IndependentConnection hold. loadAdditionalFromList calls
 * loadIndependentConnectionFromHashMap for every connection, and loadFieldDataFromHashMap calls
 * loadFieldAdditionalFromList. Both decrypt the same texts that fieldDataToHashMap and
 * independentConnectionToHashMap encrypt with the team cipher.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import javax.crypto.Cipher

/*
 * Helpers of the online screens: network state, access level names, the loading dialog, and the
 * reading of maps stored in Firestore.
 */

/**
 * The active network's state, as isNetworkAvailable reads it; cellular is told apart from other
 * connections, which may download previews without asking.
 */
fun getConnectionState(context: Context): ConnectionState {
    // activeNetworkInfo is null when no network is active; the ?. below turns that into
    // NoConnection.
    val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    return when {
        network?.isConnected != true -> ConnectionState.NoConnection
        // After the first branch, network is known to be non-null and is smart-cast. Only
        // TYPE_MOBILE counts as Cellular; Wi-Fi, Ethernet and every other type are Connected.
        network.type == ConnectivityManager.TYPE_MOBILE -> ConnectionState.Cellular
        else -> ConnectionState.Connected
    }
}

/**
 * The shown names of the access levels 0 (admin) to 3 (spectator), as the spinners list them.
 */
private fun accessLevelNames(): List<String> = FirebaseApp.getInstance().applicationContext.let { context ->
    listOf(R.string.access_level_admin, R.string.access_level_editor, R.string.access_level_limited_editor, R.string.access_level_spectator)
        .map { context.getString(it) }
}

/** -1 for a name that is no access level. */
fun convertAccessLevelStringToLong(accessLevel: String): Long = accessLevelNames().indexOf(accessLevel).toLong()

/** "" for a number that is no access level. */
fun convertLongToAccessLevelString(accessLevel: Long): String = accessLevelNames().getOrElse(accessLevel.toInt()) { "" }

/**
 * A dialog with a spinning progress bar, the [title] and a [status] line that the returned
 * interface updates. A [cancelable] dialog may be closed with back, which calls [onHide];
 * [listenerCancel] adds a cancel button, [hideable] a button that hides the dialog and calls
 * [onHide].
 */
fun showLoadingDialog(
    context: Context,
    title: String,
    cancelable: Boolean = false,
    status: String = "",
    listenerCancel: ((TextView, AlertDialog) -> Unit)? = null,
    hideable: Boolean = false,
    onHide: () -> Unit = {}
): LoadingDialogInterface {
    // Kept in a variable because the cancel listener and the returned LoadingDialogInterface both
    // need the same TextView.
    val statusText = TextView(context).apply {
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        text = status
    }
    val layout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // The sizes are raw pixels, not dp: a 100 by 100 progress bar pushed down 25 px, next to a
        // 500 by 100 status area.
        addView(ProgressBar(context), LinearLayout.LayoutParams(100, 100).apply { setMargins(0, 25, 0, 0) })
        addView(statusText, LinearLayout.LayoutParams(500, 100))
    }
    // cancelable governs only closing with back; closing by a touch outside is turned off on its
    // own below.
    val dialog = AlertDialog.Builder(context).setTitle(title).setView(layout).setCancelable(cancelable).create()
    if (listenerCancel != null) {
        // The listener receives the status TextView and the dialog, so it can show a message or
        // close the dialog itself; an AlertDialog button also closes the dialog after its click.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.word_cancel)) { _, _ -> listenerCancel(statusText, dialog) }
    }
    if (hideable) {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.word_ok)) { _, _ -> onHide() }
    }
    // onHide therefore runs for back on a cancelable dialog and for the hide button, but never for
    // the cancel button.
    if (cancelable) dialog.setOnCancelListener { onHide() }
    dialog.setCanceledOnTouchOutside(false)
    // The dialog is already showing when it is returned, so callers never call show.
    dialog.show()
    return LoadingDialogInterface(dialog, statusText)
}

/**
 * Whether the fragment still shows its view, so that a late callback may set it up.
 */
fun mySoftIsVisible(fragment: Fragment): Boolean = fragment.isAdded && !fragment.isRemoving && fragment.view != null

/** Firestore gives whole numbers as Long and others as Double. */
fun getFloatValue(value: Any): Float = (value as Number).toFloat()

/**
 * A copy sharing nothing with [additional], made through serialization like copyMindMap.
 */
@Suppress("UNCHECKED_CAST")
fun copyAdditional(additional: MutableList<Any?>): MutableList<Any?> {
    // The list is copied into an ArrayList first, so the object written is always a serializable
    // list, whatever MutableList came in. Every element must be Serializable, or writeObject
    // throws NotSerializableException.
    val bytes = ByteArrayOutputStream().also { b -> ObjectOutputStream(b).use { it.writeObject(ArrayList(additional)) } }.toByteArray()
    return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() as MutableList<Any?> }
}

/** A field's additional list as Firestore keeps it (numbers as Long or Double) back in the slots' own types (FDAIndex). */
@Suppress("UNCHECKED_CAST")
fun loadFieldAdditionalFromList(list: List<Any?>): MutableList<Any> = list.mapIndexed { i, value ->
    when {
        // Every Double slot becomes a Float; for example, 1.5 read from Firestore comes back as
        // 1.5f.
        value is Double -> value.toFloat()
        // Only the ConnectionTextColor slot is narrowed to Int; a Long in any other slot stays a
        // Long.
        value is Long && i == FDAIndex.ConnectionTextColor.index -> value.toInt()
        else -> value
    }
}.toMutableList() as MutableList<Any>

/**
 * A map as its JSON keeps it (a private backup) back as MindMap: numbers read as Firestore gives
 * them, and the additional lists of the map and its fields in the slots' own types.
 */
fun loadMindMapFromJson(json: String): MindMap =
    GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(json, MindMap::class.java).apply {
        // null as the cipher means nothing is decrypted. The fields of the overlay maps get their
        // additional lists converted as well as those of the main map.
        additional = loadAdditionalFromList(additional, null)
        (map + overlayMaps.flatMap { it.map }).forEach { it.additional = loadFieldAdditionalFromList(it.additional) }
    }

/**
 * A field as Firestore keeps it (its properties by name; numbers as Long or Double) back as
 * FieldData. With [cipherD], the title and the line text are decrypted.
 */
@Suppress("UNCHECKED_CAST")
fun loadFieldDataFromHashMap(item: HashMap<String, Any>, cipherD: Cipher?): FieldData {
    // A missing key gives null, so the !! on id, idOfParent and generation throws unless those
    // keys are present.
    fun int(key: String) = (item[key] as Number?)?.toInt()
    // A missing list becomes an empty mutable list, so the child and relation lists are never
    // null.
    fun ints(key: String) = (item[key] as List<Number>?)?.map { it.toInt() }?.toMutableList() ?: mutableListOf()
    val additional = loadFieldAdditionalFromList(item["additional"] as List<Any?>)
    // When fieldMargin is present, all four sides must be in it, because each one is read with !!;
    // a missing fieldMargin gives FieldMargin() with all sides 0.
    val margin = item["fieldMargin"] as Map<String, Number>?
    val field = FieldData(
        id = int("id")!!,
        idOfParent = int("idOfParent")!!,
        generation = int("generation")!!,
        title = item["title"] as String,
        posLeft = item["posLeft"] as Boolean,
        neighboringId = int("neighboringId") ?: -1,
        hasCanvas = item["hasCanvas"] as Boolean? ?: false,
        rightChildIds = ints("rightChildIds"),
        leftChildIds = ints("leftChildIds"),
        note = item["note"] as String? ?: "",
        fieldType = int("fieldType") ?: 0,
        fieldShape = int("fieldShape"),
        connectionColorInt = int("connectionColorInt"),
        textType = int("textType"),
        textColorInt = int("textColorInt"),
        backgroundColorInt = int("backgroundColorInt"),
        relationTo = ints("relationTo"),
        additional = additional,
        connectionType = int("connectionType"),
        isKeepGeneration = item["isKeepGeneration"] as Boolean? ?: false,
        connectionThickness = (item["connectionThickness"] as Number?)?.toFloat(),
        bitmap = (item["bitmap"] as List<Number>?)?.map { it.toByte() }?.toMutableList(),
        bitmapPath = item["bitmapPath"] as String? ?: "",
        isFolded = item["isFolded"] as Boolean? ?: false,
        fieldMargin = margin?.let { FieldMargin(it["left"]!!.toInt(), it["top"]!!.toInt(), it["right"]!!.toInt(), it["bottom"]!!.toInt()) } ?: FieldMargin(),
        hyperlink = item["hyperlink"] as String?
    )
    // fieldDataToHashMap encrypts only the title and the LineText slot, so only those two are
    // decrypted; note and hyperlink stay as they were read.
    if (cipherD != null) {
        field.title = field.title.decryptedBy(cipherD)
        field.additional[FDAIndex.LineText.index] = (field.additional[FDAIndex.LineText.index] as String).decryptedBy(cipherD)
    }
    return field
}

/** An independent connection as Firestore keeps it back as IndependentConnection; the text decrypted. */
@Suppress("UNCHECKED_CAST")
fun loadIndependentConnectionFromHashMap(item: Map<String, Any?>, cipherD: Cipher?): IndependentConnection {
    // Unlike the field loader, this has no empty default: connectedFields and sides must both be
    // present, or the non-null cast throws.
    fun ints(key: String) = (item[key] as List<Number>).map { it.toInt() }.toMutableList()
    // The arguments are positional and follow the order of IndependentConnection's constructor;
    // text is decrypted only when a cipher is given.
    return IndependentConnection(
        (item["lineColor"] as Number?)?.toInt(), (item["text"] as String).let { if (cipherD == null) it else it.decryptedBy(cipherD) }, ints("connectedFields"),
        (item["lineType"] as Number?)?.toInt(), (item["textColor"] as Number?)?.toInt(), (item["lineThickness"] as Number?)?.toFloat(),
        ints("sides"), (item["id"] as Number).toInt(), item["aboveLine"] as Boolean?, (item["textSizeFactor"] as Number?)?.toFloat(),
        (item["additional"] as List<Any>).toMutableList()
    )
}

/**
 * A map's additional list as Firestore keeps it (numbers as Long or Double, AllIC by its properties,
 * the preview's bytes as numbers) back in the slots' own types (MAIndex). With [cipherD], the texts
 * of the independent connections, the legend and the link are decrypted.
 */
@Suppress("UNCHECKED_CAST")
fun loadAdditionalFromList(list: MutableList<Any?>, cipherD: Cipher?): MutableList<Any?> {
    // Top-level Doubles become Floats first, which is why the later reads cast to Number instead
    // of to Long.
    val additional = list.map { if (it is Double) it.toFloat() else it }.toMutableList()
    // Only a slot that exists is decrypted, so a shorter list stays as it is; a slot that exists
    // must hold a String.
    fun decrypted(index: Int) {
        if (cipherD != null && additional.size > index) additional[index] = (additional[index] as String).decryptedBy(cipherD)
    }
    (additional[MAIndex.IndependentConnections.index] as? Map<String, Any?>)?.let { item ->
        additional[MAIndex.IndependentConnections.index] = AllIC((item["lineColor"] as Number).toInt(), (item["lineType"] as Number).toInt(),
            (item["textColor"] as Number).toInt(), (item["lineThickness"] as Number).toFloat(), item["aboveLine"] as Boolean,
            (item["textSizeFactor"] as Number).toFloat(),
            (item["iCList"] as List<Map<String, Any?>>).map { loadIndependentConnectionFromHashMap(it, cipherD) }.toMutableList(),
            (item["additional"] as List<Any>).toMutableList())
    }
    (additional.getOrNull(MAIndex.PreviewImage.index) as? List<Number>)?.let { bytes ->
        additional[MAIndex.PreviewImage.index] = bytes.map { it.toByte() }.toByteArray()
    }
    // Legend and PublicLink are decrypted here; the connection texts were already decrypted by
    // loadIndependentConnectionFromHashMap.
    decrypted(MAIndex.Legend.index)
    decrypted(MAIndex.PublicLink.index)
    // ConnectionTextColorDefault is narrowed to Int from the Long, or the Float made above, but
    // only when the list reaches that slot.
    if (additional.size > MAIndex.ConnectionTextColorDefault.index) additional[MAIndex.ConnectionTextColorDefault.index] = (additional[MAIndex.ConnectionTextColorDefault.index] as Number).toInt()
    return additional
}
