/*
 * Runs as an AsyncTask that loads one online mind map from a Firestore snapshot and opens it.
 * onPreExecute shows a dialog that cannot be dismissed and blocks touches on the activity; the
 * dialog and its status text are then used by onProgressUpdate, onCancelled and onPostExecute.
 * doInBackground turns the snapshot into an OnlineMapFile and decrypts fields with cipherD when
 * the map is detected as encrypted. onPostExecute builds a MindMap, stores it in the shared
 * globals currentOnlineMap and currentMap, writes the user's presence document to Firestore and
 * launches MainActivity through resultLauncher.
 */
package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog

import com.fenletec.toschit.mindmappingtool.R.string

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

import javax.crypto.Cipher

/**
 * [AsyncTask] for loading the full version of the selected team or private online map.
 */
class LoadFullOnlineMap(
    private val context: Context, // android activity context
    private val activity: Activity,
    private val mapTyp: Int, // readable Map typ (team map or public map)
    private val snapshot: DocumentSnapshot, //firestore snapshot containing the full online map
    private val mapToken: String, // team token of the full online map
    private val creatorName: String, // name displayed to all users (sender name, public creator name)
    private val maxUserInTeamMap: Int, // max user allowed in this map
    private val isByLink: Boolean = false, // true if this online map were joined by a link
    private val cipherD: Cipher? = null,
    private val resultLauncher: ActivityResultLauncher<Intent>
) : AsyncTask<Void, String, OnlineMapFile?>() {

    /* Variables used for the progress dialog */
    private lateinit var progressBar: ProgressBar
    /**
     * Set in onPreExecute. Any callback that runs before it would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var statusText: TextView
    private lateinit var dialog: AlertDialog

    /**
     * Any type other than 11 gets "online_" plus the map name with "/" and "." escaped, so "a/b.c"
     * becomes "online_a<<\slash\>>b<<\point\>>c". Type 11 gets an empty name, which onPostExecute
     * later fills from the Realtime Database.
     */
    private fun getFileName(loader: LoadFullOnlineMap, file: OnlineMapFile) = when (loader.mapTyp) {
        10 -> {
            "online_" + file.mapName
                .replace("/", "<<\\slash\\>>")
                .replace(".", "<<\\point\\>>")
        }

        11 -> {
            ""
        }

        else -> {
            "online_" + file.mapName
                .replace("/", "<<\\slash\\>>")
                .replace(".", "<<\\point\\>>")
        }
    }

    /**
     * Always returns a map or throws, even though the generic result type allows null. Any missing
     * key or wrongly typed field throws here.
     */
    override fun doInBackground(vararg params: Void?): OnlineMapFile {
        publishProgress(context.getString(string.word_loading___))

        /**
        * update current team map access level
        */
        FirebaseDatabase.getInstance().getReference("TmAl/$mapToken/${mAuth!!.uid}")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                // Firebase delivers this on the main thread, so the Toast is allowed. cancel(true)
                // makes AsyncTask call onCancelled instead of onPostExecute if parsing is still
                // running.
                override fun onCancelled(error: DatabaseError) {
                    Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
                    cancel(true)
                }
                override fun onDataChange(dataSnapshot: DataSnapshot ) {
                    // Nothing waits for this read, so parsing below goes on while it is in flight.
                    // A null value would fail the cast.
                    currentTeamMapAccessLevel = dataSnapshot.value as Long
                }
            })

        //** ------------- parse online map from snapshot ------------- */
        var isEncrypted = false

        // Each !! throws if the key is absent. getFloatValue is applied to the raw stored number.
        val fabPMap = snapshot.get("fabPosition") as HashMap<String, Any>
        val fabPScale = getFloatValue(fabPMap["mapScale"]!!)
        val fabPMoveX = getFloatValue(fabPMap["moveX"]!!)
        val fabPMoveY = getFloatValue(fabPMap["moveY"]!!)

        val fabPosition = FabPosition(
            mapScale = fabPScale,
            moveX = fabPMoveX,
            moveY = fabPMoveY
        )

        val mFiDeMap = snapshot.get("mapFieldDesign") as HashMap<String, Any>
        // Firestore returns whole numbers as Long, so each design field is cast to Long and
        // narrowed to Int.
        val mFiDeFieldShape = (mFiDeMap["fieldShape"] as Long).toInt()
        val mFiDeFieldBackgroundShape = (mFiDeMap["fieldBackgroundShape"] as Long).toInt()
        val mFiDeFieldConnectColorInt = (mFiDeMap["connectionColorInt"] as Long).toInt()
        val mFiDeFontType = (mFiDeMap["textType"] as Long).toInt()
        val mFiDeFontTextColorInt = (mFiDeMap["textColorInt"] as Long).toInt()
        val mFiDeFontBackgroundColorInt = (mFiDeMap["backgroundColorInt"] as Long).toInt()
        val mFiDeConnectionType = (mFiDeMap["connectionType"] as Long).toInt()
        // The thickness is stored as a floating-point number, which Firestore returns as Double.
        val mFiDeFieldConnectionThickness = (mFiDeMap["connectionThickness"] as Double).toFloat()

        val mapFieldDesign = MapFieldDesign(
            mFiDeFieldShape,
            mFiDeFieldBackgroundShape,
            mFiDeFieldConnectColorInt,
            mFiDeFontType,
            mFiDeFontTextColorInt,
            mFiDeFontBackgroundColorInt,
            mFiDeConnectionType,
            mFiDeFieldConnectionThickness
        )

        val bgCo = (snapshot.get("backgroundColorInt") as Long).toInt()
        // Field list of the start map, one HashMap per field.
        val stMa = snapshot.get("startMap") as ArrayList<HashMap<String, Any>>

        /** Nested functions */
        fun getFieldList(list: ArrayList<HashMap<String, Any>>) : MutableList<FieldData> {
            // The list needs at least two entries, because the check below reads index 1. Each
            // call overwrites the outer isEncrypted, so the last list parsed (the last overlay
            // map, if any) decides how additional and mapName are read.
            val fieldList = ArrayList<FieldData>()

            // the map is encrypted when the second field's title is not the plain base title
            isEncrypted = list[1]["title"] != "LeftBase"

            for (item in list) {
                // The cipher is passed only when the list was judged encrypted. Otherwise null
                // tells the loader to read plain values.
                fieldList.add(loadFieldDataFromHashMap(item, if (isEncrypted) cipherD else null))
            }

            return fieldList
        }

        val startMapFields = getFieldList(stMa)

        // Overlay maps are parsed in stored order, each with its own margin and field list.
        val oMa = mutableListOf<OverlayMap>()

        /* parse each overlay map */
        for (item in (snapshot.get("overlayMaps") as ArrayList<HashMap<String, Any>>)) {
            // Margins are stored as whole numbers and narrowed to Int. A missing side throws on
            // !!.
            val margin = item["margin"] as HashMap<String, Long>
            val left = margin["left"]!!.toInt()

            val top = margin["top"]!!.toInt()

            val right = margin["right"]!!.toInt()
            val bottom = margin["bottom"]!!.toInt()

            val marginMap = FieldMargin(left, top, right, bottom)

            // Reuses the nested parser, which also re-evaluates isEncrypted for this overlay.
            val list = getFieldList(item["map"] as ArrayList<HashMap<String, Any>>)

            oMa.add(OverlayMap(list, marginMap))
        }

        /* parse rest of the details or encrypted details */
        val additional = loadAdditionalFromList(snapshot.get("additional") as MutableList<Any?>, if (isEncrypted) cipherD else null)

        // The replacement time stays a Long here and is turned into a String when the MindMap is
        // built.
        val lastRepTi = snapshot.get("lastReplacementTime") as Long
        val prefSto = (snapshot.get("preferStorage") as Long).toInt()
        // When the map is encrypted, cipherD must be non-null, or the !! throws and the task
        // fails.
        val mapName = if (isEncrypted) {
            (snapshot.get("mapName") as String).decryptedBy(cipherD!!)
        } else {
            snapshot.get("mapName") as String
        }
        //** ------------- parsing full online map from the snapshot has finished ------------- */

        val map = OnlineMapFile(
            fabPosition,
            mapFieldDesign,
            startMapFields,
            bgCo,
            additional,
            oMa,
            lastRepTi,
            prefSto,
            mapName,
            if(isEncrypted) cipherD else null
        )

        // The map carries the cipher only when it was encrypted, so later code can tell from this
        // field which kind of map it holds.
        return map
    }

    /**
     * Updates the dialog's status line. If setting the text throws, the same update is retried on
     * the UI thread.
     */
    override fun onProgressUpdate(vararg values: String?) {
        try {
            if (values[0] != null) statusText.text = values[0]
        } catch (e: Exception) {
            activity.runOnUiThread {
                if (values[0] != null) statusText.text = values[0]
            }
        }
    }

    /**
     * Mirrors the cleanup in onPostExecute: it re-enables touches and closes the dialog, but opens
     * no map.
     */
    override fun onCancelled() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        dialog.dismiss()
    }

    /**
     * Runs on the UI thread before doInBackground and creates the views that the later callbacks
     * use.
     */
    override fun onPreExecute() {
        /* Get the dialog design ready*/
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(string.text_read_from_cloud))
        builder.setMessage(context.getString(string.text_please_wait_a_moment))

        progressBar = ProgressBar(context.applicationContext)
        // Layout sizes and margins are raw pixels, not density-independent units.
        val firstParams = RelativeLayout.LayoutParams(100, 100)
        val secondParams = RelativeLayout.LayoutParams(500, 100)

        firstParams.setMargins(0, 25, 0, 0)

        val parentLayout: LinearLayout = LinearLayout(context)
        parentLayout.orientation = LinearLayout.HORIZONTAL

        statusText = TextView(context)
        statusText.textAlignment = TextView.TEXT_ALIGNMENT_CENTER

        /* party layout together */
        parentLayout.addView(progressBar, firstParams)
        parentLayout.addView(statusText, secondParams)
        builder.setView(parentLayout)

        // The dialog's only way out is this button. It cancels with interruption, which leads to
        // onCancelled.
        builder.setNegativeButton(
            context.getString(string.word_cancel)
        ) { _, _ ->
            this@LoadFullOnlineMap.cancel(true)
        }

        dialog = builder.create()

        /* forbid user to cancel the operation by touching outside of the dialog and block touches on the activity*/
        dialog.setCancelable(false)
        // Together with setCancelable(false), the dialog can be closed only by the button or by
        // code.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        // Blocks all touches on the activity window until onCancelled or onPostExecute clears the
        // flag.
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }

    /**
     * Runs on the UI thread with the parsed map. The null branch is never taken because
     * doInBackground never returns null.
     */
    override fun onPostExecute(map: OnlineMapFile?) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        dialog.dismiss()

        // These globals are how the map is handed to the activity launched below.
        if (map != null) {
            wasLoadedByMenuActivity = true
            currentOnlineMap = map
            val mapNameCloud = map.mapName
            val startMap = map.getStartMap()
            // For type 11 this is empty until the Realtime Database read below replaces it.
            val fileParam = getFileName(this, map)
            val fabPosition = map.getFabPosition()
            val mapFieldDesign = map.getMapFieldDesign()
            val backgroundColor = map.getBackgroundColorInt()

            /* parse map id */
            val mapIdStart = mapToken.lastIndexOf('@') + 1
            // If the token has no '@', lastIndexOf gives -1 and mapIdStart is 0, so the whole token is
            // used. For example, "abc@xyz" gives "xyz".
            val mapId = mapToken.substring(mapIdStart)

            // MindMap takes the last replacement time as a String.
            val lTime = map.lastReplacementTime.toString()
            val prefStorage = map.preferStorage

            val overlayMap = map.overlayMaps
            val additional = map.additional

            // Most numeric slots are zero and two are null. The server values kept are name,
            // fields, design, background, extras, storage preference, token, id, type and
            // overlays.
            val mapToLoad = MindMap(
                mapNameCloud,
                startMap,
                fileParam, 0f,
                0f,
                0f,
                backgroundColor,
                null,
                0,
                lTime,
                0,
                fabPosition,
                0,
                mapFieldDesign,
                additional,
                prefStorage,
                null,
                mapToken,
                mapId,
                numberOfVisitors = 0,
                mapTyp,
                false,
                overlayMap
            )

            // Replaces the shared current map that the rest of the app reads.
            currentMap = mapToLoad

            // reset preview image if available
            if (currentMap.additional.lastIndex >= MAIndex.PreviewImage.index) {
                // The preview image is cleared to an empty array only when additional is long
                // enough to hold that index.
                currentMap.additional[MAIndex.PreviewImage.index] = ByteArray(0)
            }

            // firebaseAnalytics may be null, in which case no event is logged.
            firebaseAnalytics?.logEvent("EnterExistedTeamMap", null)


            /** ---------------------- OPEN Mind Map ----------------------*/
            val userMap: HashMap<String, Any?> = HashMap()

            // save the name depending on the own access level
            when (ownPs) {
                // Among the matched levels, only level 1 stores an empty name. Every other level,
                // including unmatched ones, stores the account display name and throws if it is
                // null.
                0L -> {
                    userMap["name"] = mAuth!!.currentUser!!.displayName!!
                }

                1L -> {
                    userMap["name"] = ""
                }

                2L -> {
                    userMap["name"] = mAuth!!.currentUser!!.displayName!!
                }

                else -> {
                    userMap["name"] = mAuth!!.currentUser!!.displayName!!
                }
            }

            // just the non public maps needs the email
            userMap["email"] =
                if (ownPs in 2L..3L) "" else mAuth!!.currentUser!!.email!!

            // add this user online status
            userMap["online"] = true

            // The extra put below tells MainActivity the user limit of this map.
            val intent = Intent(activity, MainActivity::class.java)

            /* pass over the max map user value */
            intent.putExtra("max_team_map_user", maxUserInTeamMap)

            // Writes the user's presence document under the map token. The write is not awaited
            // before MainActivity launches, and a failure only shows a Toast.
            FirebaseFirestore.getInstance()
                .document("TeamMaps/${mapToken}/Users/${mAuth!!.uid}")
                .set(userMap)
                .addOnFailureListener { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
                .addOnSuccessListener {
                }

            // The creator name is set after currentMap is assigned, so it only appears on the map
            // object built here.
            currentMap.publicName = creatorName

            // Only team maps of type 11 need their local file name looked up.
            when (mapTyp) {
                11 -> {
                    FirebaseDatabase.getInstance()
                        .getReference("/Users/${mAuth!!.uid}/TeamMaps/$mapToken")
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                // The stored file name is taken as is. A String creationTime marks
                                // it as RSA-encrypted, so it is then decrypted.
                                currentMap.fileName = snapshot.child("file").value as String
                                if (snapshot.child("creationTime").value is String) {
                                    // decrypt the stored file name
                                    currentMap.fileName = decryptOwnRSA(currentMap.fileName)
                                }
                            }

                            override fun onCancelled(error: DatabaseError) {
                                Toast.makeText(
                                    activity,
                                    error.message,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        })

                    // The launch happens right after the read is started, so currentMap.fileName
                    // may still be empty when MainActivity starts.
                    resultLauncher.launch(intent)
                }

                else -> {
                    // Other map types already got their file name from getFileName, so they launch
                    // directly.
                    resultLauncher.launch(intent)
                }
            }
        }
    }
}
