/*
 * Runs the shared editing of a team map over Firebase. startTeamMapSession registers a Realtime
 * Database listener on the user's own access level and a Firestore snapshot listener on the map's
 * Changes collection. Each new entry from others is decrypted with the team cipher and replayed on
 * the global currentMap by applyTeamChange; the map is then saved and redrawn. Local edits go the
 * other way through writeTeamUpdate, and fieldDataToHashMap and independentConnectionToHashMap
 * build the encrypted shapes that the loaders read back. The session state is held in module-level
 * variables, so only one team map session is tracked at a time. The info screen lists the members
 * and lets an admin rename the map, change levels and remove members.
 */
package com.fenletec.toschit.mindmappingtool

import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref

/*
 * The editor of a team map (mapType 10 joined, 11 own): its changes go to TeamMaps/<id>/Changes,
 * encrypted with the team key, and those of the other members come back from there; the own access
 * level (TmAl/<id>/<uid>) is followed; the info screen shows and manages the members.
 */

val MainActivity.firestoreInstance: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()

/**
 * Passes this activity as the context to the shared cipher helper for the map's team key.
 */
fun MainActivity.getCurrentCipherE(map: MindMap): Cipher = getCurrentCipherE(this, map)

/** Writes [change] of [type] to the open team map's Changes (TeamUpdateWriter). */
fun MainActivity.writeTeamUpdate(type: ChangesTypes, change: Any?) =
    loadAESKeyAndInit(this, currentMap.accessId!!, currentMap.mapType, TeamUpdateWriter(type, change, this))

/**
 * Writes the open map as the team map's start map (TeamMaps/<id>), encrypted as a new team room's;
 * the Changes written before lastReplacementTime are in it.
 */
fun MainActivity.startReplaceStartMap() {
    // The team key is loaded first; the callback receives the encrypting and decrypting ciphers
    // that OnlineMapFile uses.
    loadAESKeyAndInit(this, currentMap.accessId!!, currentMap.mapType) { cipherE, cipherD ->
        val map = copyMindMap(currentMap)
        // Built from a deep copy, so edits made while the write is in progress don't change what
        // is stored. The field list is copied again into a new list, and the current time is
        // stored with it.
        val startMap = OnlineMapFile(map.fabPosition, map.mapFieldDesign, map.map.toMutableList(), map.backgroundColorInt, map.additional,
            map.overlayMaps, System.currentTimeMillis(), map.preferStorage, map.name, cipherD, cipherE)
        // set replaces the whole TeamMaps document; a failure is only recorded.
        firestoreInstance.collection("TeamMaps").document(map.accessId!!).set(startMap).addOnFailureListener { recordException(it) }
    }
}

/**
 * Whether the own access level lets the open map be changed (spectators, 3, only view it) or, with
 * [deleting], its fields be deleted (limited editors, 2, cannot). Maps of other types are not limited.
 */
fun teamMapAllows(deleting: Boolean = false): Boolean =
    currentMap.mapType !in 10..11 || currentTeamMapAccessLevel < if (deleting) 2L else 3L

/**
 * Module-level state: calling startTeamMapSession again without stopTeamMapSession overwrites
 * these references.
 */
private var teamChanges: ListenerRegistration? = null
private var accessLevelListener: ValueEventListener? = null
/** The time of the newest entry of Changes that the open map has. */
private var teamChangesSeen = 0L
/** When the open map was opened. */
private var teamSessionStart = 0L

/**
 * Marks this user as in the map (UsersStatus), follows the own access level
 * (StartMindMappingDatabaseListener) and applies the Changes written after the start map, except
 * this session's own, to the open map.
 */
fun MainActivity.startTeamMapSession() {
    // The map must have an accessId and a user must be signed in; !! throws otherwise.
    val accessId = currentMap.accessId!!
    val uid = mAuth!!.uid!!
    val sessionStart = System.currentTimeMillis()
    // Stored for applyTeamChange, while the listener below compares with the local copy that
    // belongs to this session.
    teamSessionStart = sessionStart
    val database = FirebaseDatabase.getInstance()
    MainActivity.realTimeDatabase = database
    // Records under UsersStatus/<uid> which team map this user has open.
    database.getReference("UsersStatus/$uid").setValue(accessId)
    accessLevelListener = database.getReference("TmAl/$accessId/$uid").addValueEventListener(StartMindMappingDatabaseListener(this))
    // Starts from the map's lastChange, so entries the map already contains are skipped. A
    // lastChange that is not a number starts from 0, which replays every entry.
    teamChangesSeen = currentMap.lastChange.toLongOrNull() ?: 0L
    // Firestore calls this once with the current documents and again after every change, each time
    // with the whole collection, so the filter below is what keeps entries from being applied
    // twice.
    teamChanges = firestoreInstance.collection("TeamMaps").document(accessId).collection("Changes").addSnapshotListener { snapshot, error ->
        if (snapshot == null) {
            // A null snapshot comes with an error; it is recorded and this call applies nothing.
            error?.let { recordException(it) }
            return@addSnapshotListener
        }
        // Entries are applied in Time order. For example, with teamChangesSeen at 100 and entries
        // at 90, 130 and 120, only 120 and then 130 are kept.
        val new = snapshot.documents.filter { it["Time"] as Long > teamChangesSeen }.sortedBy { it["Time"] as Long }
        if (new.isEmpty()) return@addSnapshotListener
        // Moved forward before anything is applied, so own entries that are filtered out below are
        // not met again either.
        teamChangesSeen = new.last()["Time"] as Long
        // the own writes of this session are in the map already
        val others = new.filter { !it.id.endsWith("@$uid") || it["Time"] as Long <= sessionStart }
        // Applying waits for the key. The map is saved and redrawn once for the whole batch, not
        // once per entry.
        if (others.isNotEmpty()) loadAESKeyAndInit(this, accessId, currentMap.mapType) { _, cipherD ->
            others.forEach { applyTeamChange(it, cipherD) }
            triggerSave(currentMap, this)
            createMap(currentMap)
        }
    }
    // The team map info item is shown in the navigation menu only during a session.
    binding.navView.menu.findItem(R.id.teamMapInfo).isVisible = true
}

/** Removes the listeners of startTeamMapSession (ExitMapAction). */
fun stopTeamMapSession() {
    // Stops the Changes listener; clearing the reference makes a second call do nothing here.
    teamChanges?.remove()
    teamChanges = null
    // The level listener is removed at the same path it was added on, rebuilt from currentMap;
    // with no realTimeDatabase, nothing is removed.
    accessLevelListener?.let { MainActivity.realTimeDatabase?.getReference("TmAl/${currentMap.accessId}/${mAuth!!.uid}")?.removeEventListener(it) }
    accessLevelListener = null
}

/** Puts [field] in the open map in place of the one with its id, else as a new sub-item of its parent. */
private fun putField(field: FieldData) {
    // Looks the id up in the open map; a negative index means the field is new.
    val index = findFieldIndexWithIdIn(currentMap.map, field.id)
    if (index >= 0) {
        // A replacement is done by assigning a new list to currentMap.map, not by changing the
        // existing list in place.
        currentMap.map = currentMap.map.toMutableList().also { it[index] = field }
        return
    }
    // A new field is also added once to its parent's left or right child list, following posLeft;
    // when the parent is not in the map, the field is only appended.
    currentMap.map.firstOrNull { it.id == field.idOfParent }?.run {
        val children = if (field.posLeft) leftChildIds else rightChildIds
        if (field.id !in children) children.add(field.id)
    }
    currentMap.map = currentMap.map + field
}

/** Applies one entry of Changes (as TeamUpdateWriter writes it) to the open map. */
@Suppress("UNCHECKED_CAST")
private fun MainActivity.applyTeamChange(change: DocumentSnapshot, cipherD: Cipher) {
    fun field(item: Any?) = loadFieldDataFromHashMap(item as HashMap<String, Any>, cipherD)
    fun int(key: String) = (change[key] as Number).toInt()
    // The map's IndependentConnections slot must hold an AllIC, because this cast runs for every
    // change type.
    val allIC = currentMap.additional[MAIndex.IndependentConnections.index] as AllIC
    // valueOf throws IllegalArgumentException for a type name that is not in ChangesTypes.
    when (ChangesTypes.valueOf(change["type"] as String)) {
        // Adding and updating both go through putField, so an add for an id that already exists
        // replaces that field.
        ChangesTypes.AddField, ChangesTypes.UpdateField -> putField(field(change["field"]))
        ChangesTypes.Import -> (change["list"] as List<Any?>).forEach { putField(field(it)) }
        // A remove for a field that is no longer in the map is ignored.
        ChangesTypes.RemoveField -> currentMap.map.firstOrNull { it.id == int("fieldId") }?.let { removeField(it) }
        ChangesTypes.RelocateField -> relocateField(int("fieldId"), int("parentId"))
        ChangesTypes.AIC, ChangesTypes.UIC -> {
            val connection = loadIndependentConnectionFromHashMap(change["con"] as Map<String, Any?>, cipherD)
            val index = allIC.iCList.indexOfFirst { it.id == connection.id }
            // AIC and UIC share this: a known connection id is replaced, and a new one is
            // appended.
            if (index >= 0) allIC.iCList[index] = connection else allIC.iCList.add(connection)
        }
        ChangesTypes.DIC -> allIC.iCList.removeAll { it.id == int("id") }
        ChangesTypes.UICD -> loadIndependentConnectionFromHashMap(change["def"] as Map<String, Any?>, cipherD).let {
            // Only the defaults that the change carries replace the map's values; a null keeps the
            // current one.
            allIC.lineColor = it.lineColor ?: allIC.lineColor
            allIC.lineType = it.lineType ?: allIC.lineType
            allIC.textColor = it.textColor ?: allIC.textColor
            allIC.lineThickness = it.lineThickness ?: allIC.lineThickness
            allIC.aboveLine = it.aboveLine ?: allIC.aboveLine
            allIC.textSizeFactor = it.textSizeFactor ?: allIC.textSizeFactor
        }
        // The legend, link and name arrive encrypted and are decrypted with the same team cipher
        // as the fields.
        ChangesTypes.UL -> currentMap.additional[MAIndex.Legend.index] = (change["legend"] as String).decryptedBy(cipherD)
        ChangesTypes.linkChange -> currentMap.additional[MAIndex.PublicLink.index] = (change["link"] as String).decryptedBy(cipherD)
        ChangesTypes.MapRename -> currentMap.name = (change["name"] as String).decryptedBy(cipherD)
        ChangesTypes.UpdateMapBackground -> currentMap.backgroundColorInt = int("color")
        ChangesTypes.UpdateMapDesign -> {
            val design = change["design"] as Map<String, Any?>
            fun designInt(key: String) = (design[key] as Number).toInt()
            // All the design numbers must be present; they arrive as Long or Double and are
            // narrowed here.
            currentMap.mapFieldDesign = MapFieldDesign(designInt("fieldShape"), designInt("fieldBackgroundShape"), designInt("connectionColorInt"),
                designInt("textType"), designInt("textColorInt"), designInt("backgroundColorInt"), designInt("connectionType"),
                getFloatValue(design["connectionThickness"]!!))
            currentMap.additional[MAIndex.TextSizeFactorDefault.index] = getFloatValue(change["textSizeFactor"]!!)
            currentMap.additional[MAIndex.ConnectionTextSizeFactorDefault.index] = getFloatValue(change["linetextSizeFactor"]!!)
            // The arrowHead value is stored exactly as Firestore returns it, with no conversion.
            currentMap.additional[MAIndex.ArrowHeadNC.index] = change["arrowHead"]
        }
        ChangesTypes.ChangeAdvancedOption -> currentMap.additional[MAIndex.GenerationScaling.index] = change["DGS"]
        ChangesTypes.UpdateFabPosition -> {
            currentMap.fabPosition = FabPosition(getFloatValue(change["mapScale"]!!), getFloatValue(change["moveX"]!!), getFloatValue(change["moveY"]!!))
            // pinned before the map was opened here: it opens there
            if (change["Time"] as Long <= teamSessionStart) currentMap.takePinnedView()
        }
        // the start map was replaced by the writer's map
        ChangesTypes.ForceUpdate, ChangesTypes.Undo, ChangesTypes.Redo ->
            firestoreInstance.collection("TeamMaps").document(currentMap.accessId!!).get().addOnSuccessListener {
                // The start map replaces the whole field list, the background and the additional
                // list. teamChangesSeen is not reset, so entries that were applied earlier are not
                // replayed.
                currentMap.map = (it["startMap"] as List<HashMap<String, Any>>).map { item -> loadFieldDataFromHashMap(item, cipherD) }
                currentMap.backgroundColorInt = (it["backgroundColorInt"] as Long).toInt()
                // The preview image is set to an empty ByteArray instead of the stored one.
                currentMap.additional = loadAdditionalFromList(it["additional"] as MutableList<Any?>, cipherD)
                    .also { additional -> additional[MAIndex.PreviewImage.index] = ByteArray(0) }
                triggerSave(currentMap, this)
                createMap(currentMap)
            }
    }
}

/** A field as Firestore keeps it, the inverse of loadFieldDataFromHashMap; the title and line text encrypted. */
fun fieldDataToHashMap(field: FieldData, cipherE: Cipher): HashMap<String, Any?> = hashMapOf(
    "id" to field.id, "idOfParent" to field.idOfParent, "generation" to field.generation,
    "title" to field.title.encryptedBy(cipherE), "posLeft" to field.posLeft, "neighboringId" to field.neighboringId,
    "hasCanvas" to field.hasCanvas, "rightChildIds" to field.rightChildIds, "leftChildIds" to field.leftChildIds,
    "note" to field.note, "fieldType" to field.fieldType, "fieldShape" to field.fieldShape,
    "connectionColorInt" to field.connectionColorInt, "textType" to field.textType, "textColorInt" to field.textColorInt,
    "backgroundColorInt" to field.backgroundColorInt, "relationTo" to field.relationTo,
    "additional" to field.additional.toMutableList().also {
        // The additional list is copied first, so encrypting LineText leaves the field in the open
        // map unchanged.
        it[FDAIndex.LineText.index] = (it[FDAIndex.LineText.index] as String).encryptedBy(cipherE)
    },
    "connectionType" to field.connectionType, "isKeepGeneration" to field.isKeepGeneration,
    "connectionThickness" to field.connectionThickness, "bitmap" to field.bitmap, "bitmapPath" to field.bitmapPath,
    "isFolded" to field.isFolded, "hyperlink" to field.hyperlink,
    "fieldMargin" to field.fieldMargin.let { hashMapOf("left" to it.left, "top" to it.top, "right" to it.right, "bottom" to it.bottom) }
)

/** An independent connection as Firestore keeps it; the text encrypted. */
fun independentConnectionToHashMap(connection: IndependentConnection, cipherE: Cipher): HashMap<String, Any?> = hashMapOf(
    "lineColor" to connection.lineColor, "text" to connection.text.encryptedBy(cipherE),
    "connectedFields" to connection.connectedFields, "lineType" to connection.lineType, "textColor" to connection.textColor,
    "lineThickness" to connection.lineThickness, "sides" to connection.sides, "id" to connection.id,
    "aboveLine" to connection.aboveLine, "textSizeFactor" to connection.textSizeFactor, "additional" to connection.additional
)

/** The team map's members (TeamMaps/<id>/Users) with their levels (TmAl/<id>), on the info screen. */
fun MainActivity.openTeamMapInfo() {
    // The members are read from Firestore and their levels from the Realtime Database;
    // InfoScreenListener receives both once the second read answers.
    firestoreInstance.collection("TeamMaps").document(currentMap.accessId!!).collection("Users").get().addOnSuccessListener {
        // realTimeDatabase is set by startTeamMapSession, so this needs a running session.
        MainActivity.realTimeDatabase!!.getReference("TmAl/${currentMap.accessId}").addListenerForSingleValueEvent(InfoScreenListener(this, it))
    }.addOnFailureListener { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
}

/**
 * Lists the level names for 0 to 3 in order, so the selected index equals the level; level 2, for
 * example, selects the limited editor.
 */
private fun MainActivity.accessLevelSpinner(level: Long) = Spinner(this).apply {
    adapter = ArrayAdapter(this@accessLevelSpinner, R.layout.spinner_item, (0L..3L).map { convertLongToAccessLevelString(it) })
    setSelection(level.toInt())
}

/**
 * The info screen of the open team map: its name (editors and admins rename it), the own access
 * level, the access link (admins create it anew), the members with their levels (an admin taps one
 * to change the level or remove the member), and for an own team map removing it from the own list.
 */
fun MainActivity.showInfoScreen(docs: List<DocumentSnapshot>, snap: DataSnapshot) {
    val accessId = currentMap.accessId!!
    val isAdmin = currentTeamMapAccessLevel == 0L
    val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val nameInput = EditText(this).apply {
        setText(currentMap.name)
        setHint(R.string.label_team_map_name)
        // Only admins (0) and editors (1) can edit the name.
        isEnabled = currentTeamMapAccessLevel <= 1L
    }
    layout.addView(nameInput)
    // The user's own level is shown, but it cannot be changed here.
    val ownLevel = accessLevelSpinner(currentTeamMapAccessLevel).apply { isEnabled = false }
    val ownLevelInfo = TextView(this)
    ownLevel.onItemSelectedListener = ShowInfoAccessLevelListener(ownLevelInfo, ownLevel, this)
    layout.addView(TextView(this).apply { setText(R.string.label_access_level) })
    layout.addView(ownLevel)
    layout.addView(ownLevelInfo)
    // Ref holders let the link callbacks change the level and the header after this function has
    // returned.
    val linkLevel = Ref.LongRef()
    val linkHeader = TextView(this)
    updateLinkHeader(linkLevel, linkHeader, this)
    if (isAdmin) linkHeader.setOnClickListener {
        // Only an admin can create a new link; ShowInfoUpdateLinkAction is passed to run after it.
        shareMapByLink(this, accessId, linkHeader, currentMap.publicName ?: "", doAfter = ShowInfoUpdateLinkAction(this, linkLevel, linkHeader)::invoke)
    }
    layout.addView(linkHeader)
    layout.addView(TextView(this).apply { setText(R.string.header_members) })
    // The dialog is created after the member rows, but their click listeners must close it, so it
    // is held in a Ref that is filled below.
    val dialog = Ref.ObjectRef<AlertDialog>()
    for (doc in docs) {
        // a join request waiting for its answer is no member yet
        val level = snap.child(doc.id).value as? Long ?: continue
        // Joins the name and the email with a space and leaves out missing or empty ones; a member
        // with only an email shows just the email.
        val shownName = listOf(doc["name"], doc["email"]).filter { it != null && it != "" }.joinToString(" ")
        layout.addView(TextView(this).apply {
            text = "$shownName: ${convertLongToAccessLevelString(level)}"
            // An admin can open the dialog for any member except themselves.
            if (isAdmin && doc.id != mAuth!!.uid) setOnClickListener {
                dialog.element.dismiss()
                showMemberDialog(doc.id, shownName, level)
            }
        })
    }
    dialog.element = AlertDialog.Builder(this).setTitle(currentMap.name)
        .setView(ScrollView(this).apply { addView(layout) })
        .setPositiveButton(R.string.word_ok) { _, _ ->
            val name = nameInput.text.toString()
            // A blank or unchanged name is ignored. A rename is saved locally, shown in the
            // toolbar and then sent as MapRename.
            if (name.isNotBlank() && name != currentMap.name) {
                currentMap.name = name
                triggerSave(currentMap, this, updatingView = true)
                supportActionBar?.title = name
                writeTeamUpdate(ChangesTypes.MapRename, null)
            }
        }
        .apply {
            // Only an own team map (type 11) offers removing it from the own list.
            if (currentMap.mapType == 11) setNeutralButton(R.string.text_remove_from_my_list) { _, _ -> exitMap(RemoveTeamMapAction(accessId, this@showInfoScreen)) }
        }
        .setNegativeButton(R.string.word_cancel, null)
        .show()
}

/** An admin's choice for the member [uid]: a new access level (TmAl), or removing the member. */
private fun MainActivity.showMemberDialog(uid: String, shownName: String, level: Long) {
    val accessId = currentMap.accessId!!
    // Set by the spinner listener, so OK writes a level only after the admin has picked one.
    val changed = Ref.BooleanRef()
    val spinner = accessLevelSpinner(level)
    val info = TextView(this)
    spinner.onItemSelectedListener = ShowRemoveUserDialogSpinnerListener(changed, info, spinner, this)
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(spinner)
        addView(info)
    }
    AlertDialog.Builder(this).setTitle(shownName).setViewWithHorizontalMarginContainer(layout)
        .setPositiveButton(R.string.word_ok) { _, _ ->
            if (changed.element) MainActivity.realTimeDatabase!!.getReference("TmAl/$accessId/$uid")
                .setValue(convertAccessLevelStringToLong(spinner.selectedItem as String))
                .addOnFailureListener { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
        }
        .setNeutralButton(R.string.text_remove_member) { _, _ ->
            firestoreInstance.collection("TeamMaps").document(accessId).collection("Users").document(uid).delete()
            // Removing a member deletes both records: the Users document and the level in TmAl.
            // Only the TmAl removal reports a failure.
            MainActivity.realTimeDatabase!!.getReference("TmAl/$accessId/$uid").removeValue()
                .addOnFailureListener { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
        }
        .setNegativeButton(R.string.word_cancel, null)
        .show()
}

/**
 * The access link of the open team map (additional PublicLink: its access level's digit, then
 * the link) with that level, which goes to [linkLevel]; without a link, the text to create one.
 */
fun updateLinkHeader(linkLevel: Ref.LongRef, title: TextView, activity: MainActivity) {
    // The slot holds one level digit followed by the link. For example, "2" then the link gives
    // level 2 and a header with the limited editor's name, a colon and the link.
    val link = currentMap.additional[MAIndex.PublicLink.index] as String
    if (link.isEmpty()) {
        title.text = activity.getString(R.string.text_create_access_link)
        return
    }
    // The first character must be a digit, or toLong throws; the level written here is what the
    // link listeners read back.
    linkLevel.element = link.take(1).toLong()
    title.text = "${convertLongToAccessLevelString(linkLevel.element)}: ${link.drop(1)}"
}
