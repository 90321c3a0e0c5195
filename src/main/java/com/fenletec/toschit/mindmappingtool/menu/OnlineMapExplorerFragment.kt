/*
 * Lets a signed-in user search the public mind maps stored in Firestore and open one, either from
 * a result row or from an incoming dynamic link. Setup runs in a fixed order: onViewCreated wires
 * the fields and calls initExplorer, which checks the network, the required version and a server
 * status node, then signs in with Google and only after that calls finalInit to enable searching
 * and handle a pending link. A search clears the shared results list and starts one or two
 * Firestore queries. Each query raises the shared isSearching counter and lowers it again when it
 * calls back, while Waiter keeps a progress dialog up until the counter reaches zero. Every failed
 * precondition sends the user back to the offline maps menu.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.fenletec.toschit.mindmappingtool.ConnectionState
import com.fenletec.toschit.mindmappingtool.MainActivity
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.databinding.FragmentOnlineMapExplorerBinding
import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding
import com.fenletec.toschit.mindmappingtool.encryptRSA
import com.fenletec.toschit.mindmappingtool.finalRemoteSettingsMap
import com.fenletec.toschit.mindmappingtool.getConnectionState
import com.fenletec.toschit.mindmappingtool.isNetworkAvailable
import com.fenletec.toschit.mindmappingtool.loadPublicMap
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.mySoftIsVisible
import com.fenletec.toschit.mindmappingtool.recordException
import com.fenletec.toschit.mindmappingtool.registerLoginHandlerForFragment
import com.fenletec.toschit.mindmappingtool.remoteSettingsMap
import com.fenletec.toschit.mindmappingtool.showAlertDialog
import com.fenletec.toschit.mindmappingtool.showKeyboard
import com.fenletec.toschit.mindmappingtool.showLoadingDialog
import com.fenletec.toschit.mindmappingtool.signInWithGoogle
import com.fenletec.toschit.mindmappingtool.signOut
import com.fenletec.toschit.mindmappingtool.updatePreviewImagesOverCellular
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.text.SimpleDateFormat
import java.util.Collections

/**
 * Fragment for the explorer screen; its companion object holds search state that the Waiter task
 * reads and that outlives any single fragment instance within the process.
 */
class OnlineMapExplorerFragment : Fragment() {
    /**
     * Time in milliseconds of the last accepted tap on a result row; taps less than 800 ms after
     * it are ignored.
     */
    private var lastMapOpenActionTime = 0L
    companion object {
        /**
         * Rows of the current search, cleared when each search starts and appended to by the query
         * listeners on the main thread; Waiter reads only its size, from its background thread,
         * which is why the list is synchronized.
         */
        val results: MutableList<DocumentSnapshot> = Collections.synchronizedList(mutableListOf())
        // read by Waiter's thread while the main thread counts it down
        @Volatile
        var isSearching: Byte = 0
        /**
         * Counts search clicks that pass the connection check, including ones later rejected by
         * the input checks; on the 31st it resets to 0 and writes one timestamped flag under the
         * user's highTrafficLog node.
         */
        var searchForMapsInSession = 0
        var openPublicMapsInSession = 0
        /**
         * A link is handled only if its click timestamp is more than 1000 ms later than this
         * value, so a link read again from the same activity intent is not opened twice; for
         * example, with 5000 stored, a click at 5800 is ignored and one at 6001 is accepted.
         */
        var deepLinkUsed = 0L //timeStamp in millis of time the deepLink has been used
    }
    private lateinit var binding: FragmentOnlineMapExplorerBinding
    private val database = FirebaseDatabase.getInstance()
    private val firestoreInstance = FirebaseFirestore.getInstance()
    private lateinit var navigation: NavController
    private lateinit var currentContext: Context
    private lateinit var activity: AppCompatActivity

    /**
     * Read once when the fragment is constructed; the cast throws if the key is absent or holds
     * another type.
     */
    private val canSearchWithoutFilter = finalRemoteSettingsMap["can_show_all_maps_at_once"] as Boolean
    /**
     * The limit applies to each query on its own, so a search that runs two queries can show up to
     * twice this many rows before duplicates are dropped.
     */
    private var maxQueryElements = finalRemoteSettingsMap["max_query_elements"] as Long

    /**
     * Non-null while a dynamic link is being handled, which makes a second link callback return at
     * once; it is reset to null when the map id turns out empty and when the Firestore lookup
     * succeeds or fails.
     */
    var deepLink: String? = null
    /**
     * Refreshed in finalInit and on every search click; getMapItemOfSnap reads it to decide
     * whether preview images may be downloaded.
     */
    var connectionState = ConnectionState.NoConnection

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentOnlineMapExplorerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true) //have to be called for onOptionsItemSelected (see below)
    }

    override fun onOptionsItemSelected(item: MenuItem):
            Boolean { //called when a toolbar-item from activity main is selected
        // Logout signs out and leaves for the offline menu only when a user id is present; with no
        // user the item is still consumed by returning true, and nothing happens.
        when (item.itemId){
            R.id.OnlineLogoutOption  ->{
                if(mAuth != null && mAuth?.uid != null) {
                    if(mAuth != null) {
                        signOut(activity)
                    }
                    navigation.navigate(R.id.offlineMapsMenu)
                    return true
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These lateinit fields must be set before initExplorer runs, because it and every later
        // callback read them.
        activity = requireActivity() as AppCompatActivity
        currentContext = requireContext()
        navigation = view.findNavController()
        // The start-new-search button stays hidden until Waiter finishes a search and swaps it in
        // for the search form.
        binding.startNewSearchButton.visibility = View.GONE
        // The hint is shown only when a search with all three fields empty is not allowed.
        binding.SearchInfoText.visibility = if(!canSearchWithoutFilter) View.VISIBLE else View.GONE
        registerLoginHandlerForFragment(activity, this)
        initExplorer()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Makes the logout entry visible in the activity toolbar while this screen is shown.
        menu.findItem(R.id.OnlineLogoutOption).isVisible = true
    }

    /**
     * Chain of gates run before searching is enabled: network, required version, server status and
     * then Google sign-in; each failure shows a message and navigates to the offline maps menu.
     */
    private fun initExplorer() {

        if(!isNetworkAvailable(currentContext)) {
            Toast.makeText(
                currentContext,
                currentContext.getString(
                    R.string.text_no_connection_to_server
                ), Toast.LENGTH_LONG
            ).show()
            navigation.navigate(R.id.offlineMapsMenu)
            return
        }
        // Any difference between the version in finalRemoteSettingsMap and the one in
        // remoteSettingsMap blocks online use and shows the versionReason text.
        if (finalRemoteSettingsMap["neededVersionForOnline"] as String != remoteSettingsMap["neededVersionForOnline"] as String) {
            AlertDialog.Builder(currentContext).apply {
                setTitle(currentContext.getString(R.string.text_please_update))
                setMessage(finalRemoteSettingsMap["versionReason"] as String)
                setPositiveButton(currentContext.getString(R.string.word_ok)){_, _->}
            }.show()
            navigation.navigate(R.id.offlineMapsMenu)
            return
        }
        mAuth = FirebaseAuth.getInstance()
        // One read of the status node; the listener is not kept for later changes.
        database.getReference("/ServerStatus").addListenerForSingleValueEvent(object:
            ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // "Where" lists the areas that are currently unavailable
                val serverIsAvailable = snapshot.exists() && !(snapshot.child("Where").value as String).contains("ALL")
                        && !(snapshot.child("Where").value as String).contains("PUBLIC")

                if(!serverIsAvailable) {
                    // With no status node the dialog gets a null message; with a node but no
                    // Reason child, the generic failure text is used instead.
                    showAlertDialog(currentContext, if(!snapshot.exists()) null else snapshot.child("Reason").value as String? ?: run {
                        currentContext.getString(R.string.text_failed_to_receive_data_from_the_server)
                    }, null)
                    navigation.navigate(R.id.offlineMapsMenu)
                    return
                }

                // finalInit runs only in the success callback, so the search button is not wired
                // until sign-in has finished.
                signInWithGoogle(activity, { navigation.navigate(R.id.offlineMapsMenu) }, {
                    //finished signing in ---------------------------------------------
                    finalInit(this@OnlineMapExplorerFragment)
                }, false)
            }
            // A failed or denied status read is treated like an unavailable server.
            override fun onCancelled(error: DatabaseError) {
                navigation.navigate(R.id.offlineMapsMenu)
                Toast.makeText(currentContext, error.message, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Receives the fragment as caller and goes through it for every field; it returns early,
     * leaving the screen inactive, when mySoftIsVisible(caller) is false after the asynchronous
     * sign-in.
     */
    private fun finalInit(caller: OnlineMapExplorerFragment) {
        if(!mySoftIsVisible(caller)) return

        caller.connectionState = getConnectionState(caller.currentContext)

        encryptRSA("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBALU0gU3vmGDjOwTan4nP9WhA/lALAT/1djAfu1jJnSV1zpf390pru+IB8mW+vl9VXs5L6PsgNUNd5uD/QBubRT8CAwEAAQ==", "NewName")

        // Only now is the explorer made fully opaque and the search button given its accent tint.
        caller.binding.explorerRoot.alpha = 1f
        caller.binding.SearchButton.backgroundTintList = AppCompatResources.getColorStateList(caller.currentContext, R.color.colorPrimaryAccent)
        caller.binding.SearchButton.setOnClickListener {
            // The connection is checked again on every click, since it may have changed since
            // setup.
            caller.connectionState = getConnectionState(caller.currentContext)

            if(caller.connectionState == ConnectionState.NoConnection) {
                Toast.makeText(caller.currentContext, caller.currentContext.getString(R.string.text_no_connection_to_server), Toast.LENGTH_LONG).show()
                caller.navigation.navigate(R.id.offlineMapsMenu)
            }
            else try {
                if(++searchForMapsInSession == 31) {
                    searchForMapsInSession = 0
                    // If no user id is present, the non-null assertion throws; the catch below
                    // then shows the exception message and resets the counter.
                    FirebaseDatabase.getInstance().getReference("/Users/" + mAuth!!.uid!! + "/highTrafficLog/moreThan30SearchInOneSession/" + System.currentTimeMillis().toString()).setValue(true)
                }

                val imm = caller.activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(caller.binding.textInputField.applicationWindowToken, 0)

                // Characters allowed in the keyword fields: a space and the ASCII letters, so
                // digits, accented letters and punctuation are rejected.
                val allowedCharacters = mutableListOf(' ').apply {
                    addAll('a'..'z')
                    addAll('A'..'Z')
                }

                if(caller.binding.textInputField.text == null) return@setOnClickListener
                // Three cases: all three fields empty is allowed only when canSearchWithoutFilter
                // is set; otherwise every keyword must consist only of allowed characters and be
                // either empty or at least 3 long. For example, "ab" gets the length message,
                // "ab1" gets the letters-only message, and "cell" passes. The name field is not
                // checked here.
                if(caller.binding.textInputField.text!!.length <= 0 && caller.binding.KeywordFilterInputText.text!!.length <= 0 && caller.binding.KeywordFilterInputText1.text!!.length <= 0) {
                    if (!caller.canSearchWithoutFilter) {
                        Toast.makeText(caller.currentContext, R.string.text_enter_min_one_key_or_name, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                }
                else if(caller.binding.KeywordFilterInputText.text?.length == caller.binding.KeywordFilterInputText.text?.count{ x -> allowedCharacters.contains(x)} &&
                    caller.binding.KeywordFilterInputText1.text?.length == caller.binding.KeywordFilterInputText1.text?.count{ x -> allowedCharacters.contains(x)}) {
                    if(caller.binding.KeywordFilterInputText1.text?.length in 1..2 || caller.binding.KeywordFilterInputText.text?.length in 1..2) {
                        Toast.makeText(caller.currentContext, caller.currentContext.getString(R.string.text_keyword_is_at_least_3_letters_long), Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }
                }
                else {
                    Toast.makeText(caller.currentContext, caller.currentContext.getString(R.string.text_keyword_only_letters), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                // Cleared before any query starts, so Waiter and the list show only this search.
                results.clear()
                caller.binding.ResultLinearLayout.removeAllViews()
                isSearching = 0

                // Unfiltered search: the first maxQueryElements documents of publicMaps, with no
                // condition.
                if(caller.binding.textInputField.text!!.length <= 0 && caller.binding.KeywordFilterInputText.text!!.length <= 0 && caller.binding.KeywordFilterInputText1.text!!.length <= 0) {
                    isSearching++
                    caller.firestoreInstance.collection("publicMaps").limit(caller.maxQueryElements).get().addOnSuccessListener { q ->
                        for(x in q.documents) if(!results.contains(x)) {
                            // A snapshot is skipped when results already contains an equal one, so
                            // a map returned by two queries of the same search appears once.
                            results.add(x)
                            caller.binding.ResultLinearLayout.addView(caller.getMapItemOfSnap(x))
                        }
                        isSearching--
                    }.addOnFailureListener { e -> Toast.makeText(caller.currentContext, e.message, Toast.LENGTH_LONG).show(); isSearching-- }
                }

                // With a name, it is lowercased and must equal mapName exactly, so a partial name
                // finds nothing. Each keyword of 3 or more letters gets its own query that
                // combines the name and that keyword, and only when both keyword fields are empty
                // is a name-only query run. For example, the name "Biology" with keyword "cell"
                // runs one query, mapName == "biology" and keywords contains "cell".
                if(caller.binding.textInputField.text!!.isNotEmpty()) {

                    if(caller.binding.KeywordFilterInputText.text!!.length > 2) {
                        isSearching++
                        caller.firestoreInstance.collection("publicMaps").whereEqualTo("mapName", caller.binding.textInputField.text.toString().lowercase()).whereArrayContains("keywords", caller.binding.KeywordFilterInputText.text.toString().lowercase()).limit(caller.maxQueryElements).get().addOnSuccessListener { q ->
                            for(x in q.documents) if(!results.contains(x)) {
                                results.add(x)
                                caller.binding.ResultLinearLayout.addView(caller.getMapItemOfSnap(x))
                            }
                            isSearching--
                        }.addOnFailureListener { e -> Toast.makeText(caller.currentContext, e.message, Toast.LENGTH_LONG).show(); isSearching-- }
                    }

                    if(caller.binding.KeywordFilterInputText1.text!!.length > 2) {
                        isSearching++
                        caller.firestoreInstance.collection("publicMaps").whereEqualTo("mapName", caller.binding.textInputField.text.toString().lowercase()).whereArrayContains("keywords", caller.binding.KeywordFilterInputText1.text.toString().lowercase()).limit(caller.maxQueryElements).get().addOnSuccessListener { q ->
                            for(x in q.documents) if(!results.contains(x)) {
                                results.add(x)
                                caller.binding.ResultLinearLayout.addView(caller.getMapItemOfSnap(x))
                            }
                            isSearching--
                        }.addOnFailureListener { e -> Toast.makeText(caller.currentContext, e.message, Toast.LENGTH_LONG).show(); isSearching-- }
                    }

                    // The input checks have already rejected keywords of 1 or 2 letters, so here
                    // each keyword is either empty or at least 3 long.
                    if(caller.binding.KeywordFilterInputText.text!!.isEmpty() && caller.binding.KeywordFilterInputText1.text!!.isEmpty()) {
                        isSearching++
                        caller.firestoreInstance.collection("publicMaps").whereEqualTo("mapName", caller.binding.textInputField.text.toString().lowercase()).limit(caller.maxQueryElements).get().addOnSuccessListener { q ->
                            for(x in q.documents) if(!results.contains(x)) {
                                results.add(x)
                                caller.binding.ResultLinearLayout.addView(caller.getMapItemOfSnap(x))
                            }
                            isSearching--
                        }.addOnFailureListener { e -> Toast.makeText(caller.currentContext, e.message, Toast.LENGTH_LONG).show(); isSearching-- }
                    }
                }
                else {
                    // Without a name, each keyword runs its own array-contains query and the
                    // results are merged, so two keywords find maps that have either one, not only
                    // maps that have both.
                    if(caller.binding.KeywordFilterInputText.text!!.length > 2) {
                        isSearching++
                        caller.firestoreInstance.collection("publicMaps").whereArrayContains("keywords", caller.binding.KeywordFilterInputText.text.toString().lowercase()).limit(caller.maxQueryElements).get().addOnSuccessListener { q ->
                            for(x in q.documents) if(!results.contains(x)) {
                                results.add(x)
                                caller.binding.ResultLinearLayout.addView(caller.getMapItemOfSnap(x))
                            }
                            isSearching--
                        }.addOnFailureListener { e -> Toast.makeText(caller.currentContext, e.message, Toast.LENGTH_LONG).show(); isSearching-- }
                    }

                    if(caller.binding.KeywordFilterInputText1.text!!.length > 2) {
                        isSearching++
                        caller.firestoreInstance.collection("publicMaps").whereArrayContains("keywords", caller.binding.KeywordFilterInputText1.text.toString().lowercase()).limit(caller.maxQueryElements).get().addOnSuccessListener { q ->
                            for(x in q.documents) if(!results.contains(x)) {
                                results.add(x)
                                caller.binding.ResultLinearLayout.addView(caller.getMapItemOfSnap(x))
                            }
                            isSearching--
                        }.addOnFailureListener { e -> Toast.makeText(caller.currentContext, e.message, Toast.LENGTH_LONG).show(); isSearching-- }
                    }
                }

                // Started after every query has been sent. The listeners run later on the main
                // thread, so the counter is already above zero when Waiter's loop begins.
                Waiter(caller.currentContext, caller.activity, caller.binding).execute()
            }
            catch (e: Exception) {
                // Resets the counter and shows the exception text; Waiter is not started on this
                // path, because execute is the last step in the try block.
                isSearching = 0
                Toast.makeText(caller.currentContext, e.message, Toast.LENGTH_LONG).show()
            }
        }
        // Brings the search form back after a finished search; focus and keyboard are posted so
        // they run after the form has become visible.
        caller.binding.startNewSearchButton.setOnClickListener { v ->
            caller.binding.SearchLinearLayout.visibility = View.VISIBLE
            v.visibility = View.GONE
            caller.binding.SearchLinearLayout.post {
                caller.binding.textInputField.requestFocus()
                showKeyboard(caller.binding.textInputField)
            }
        }

        // Checks the activity's launch intent for a dynamic link each time finalInit runs; the
        // listener is tied to the activity's lifecycle.
        FirebaseDynamicLinks.getInstance().getDynamicLink(caller.activity.intent).addOnSuccessListener(caller.activity) { sLink ->
            if(caller.deepLink != null) return@addOnSuccessListener
            // A null result means there is no link; the 1000 ms margin against deepLinkUsed keeps
            // an already handled link from being opened again.
            if(sLink != null && deepLinkUsed + 1000 < sLink.clickTimestamp) {
                deepLinkUsed = sLink.clickTimestamp
                // A link with no URI becomes an empty string, which then fails the contains check
                // below.
                caller.deepLink = sLink.link?.toString() ?: ""
                if(caller.deepLink!!.contains("maplinks.example/map=")) {
                    var canceled = false
                    // The loading dialog's cancel action sets canceled, so a late Firestore answer
                    // only clears deepLink and does nothing else; the cancel action itself goes to
                    // the offline menu.
                    val ldi = showLoadingDialog(caller.currentContext, caller.currentContext.getString(R.string.text_is_entering_public_map_by_link), false, caller.currentContext.getString(R.string.text_checking_if_link_is_valid), { _, d ->
                        canceled = true
                        d.dismiss()
                        caller.navigation.navigate(R.id.offlineMapsMenu)
                    })
                    // The map id is everything after the first "map="; for a link ending in
                    // "map=Plan@u1" it is "Plan@u1", and with no marker the given default, an
                    // empty string, is returned.
                    val mapId = caller.deepLink!!.substringAfter("map=", "")
                    if(mapId.isEmpty()) {
                        caller.deepLink = null
                        ldi.dismiss()
                        Toast.makeText(caller.currentContext, caller.currentContext.getString(R.string.text_link_not_valid_evt_anymore), Toast.LENGTH_LONG).show()
                        return@addOnSuccessListener
                    }
                    caller.firestoreInstance.collection("publicMaps").document(mapId).get().addOnSuccessListener map@ { document ->
                        caller.deepLink = null
                        if(canceled) return@map
                        if(document.exists()) {
                            loadPublicMap(caller.activity, document)
                            ldi.dismiss()
                        }
                        else {
                            // The message names the map by the part of the id before the last '@';
                            // "Plan@u1" shows "Plan".
                            showAlertDialog(caller.currentContext, caller.currentContext.getString(R.string.text_public_map_not_available_anymore, mapId.substringBeforeLast("@")))
                            ldi.dismiss()
                        }
                    }.addOnFailureListener failed@ { e ->
                        caller.deepLink = null
                        if(canceled) return@failed
                        Toast.makeText(caller.currentContext, e.message, Toast.LENGTH_LONG).show()
                        ldi.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Builds one result row from a public map document; the casts require mapNameNormal,
     * ownerName, fieldCount, lastChangeTime and keywords to exist with these types, or the call
     * throws.
     */
    private fun getMapItemOfSnap(snap: DocumentSnapshot): View {
        MainActivity.resetMapValues()
        // Day.month.year with a 24-hour clock; lastChangeTime is formatted as epoch milliseconds.
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm")
        // Inflated without a parent; the search listeners add the returned view to
        // ResultLinearLayout.
        val mapDetailsView = layoutInflater.inflate(R.layout.map_item, null)
        val mapDetailsBinding = MapItemBinding.bind(mapDetailsView)

        mapDetailsBinding.mapNameText.text = snap["mapNameNormal"] as String
        mapDetailsBinding.lastChangeText.text = currentContext.getString(R.string.value_created_by, snap["ownerName"] as String)
        mapDetailsBinding.keyWordText.visibility = View.VISIBLE
        mapDetailsBinding.SmallSideInfoText.text = currentContext.getString(R.string.value_items_count, (snap["fieldCount"] as Long).toString())
        mapDetailsBinding.fileNameText.text = sdf.format(snap["lastChangeTime"] as Long)

        //Loading Map Preview image
        if(snap.contains("preview") && snap["preview"] as Boolean) {
            // The preview is downloaded when cellular updates are allowed or the device is not on
            // cellular; otherwise a cellular-off icon is shown. The storage path splits the id at
            // its last '@', so "Plan@u1" reads Users/u1/public/preview/Plan, and files over 5 MiB
            // are refused by getBytes.
            if(updatePreviewImagesOverCellular || connectionState != ConnectionState.Cellular)
            FirebaseStorage.getInstance().getReference("Users/" + snap.id.substring(snap.id.lastIndexOf('@') + 1) + "/public/preview/" + snap.id.substring(0, snap.id.lastIndexOf('@'))).getBytes(5 * 1024 * 1024).addOnSuccessListener { bytes ->
                try {
                    // The bitmap is applied whenever the download finishes, which may be after the
                    // row is already on screen; exceptions are recorded instead of shown.
                    val imgBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    mapDetailsBinding.mapPreviewImg.setImageBitmap(imgBitmap)
                    // Clips the image to the view's outline so it follows the view's background
                    // shape.
                    mapDetailsBinding.mapPreviewImg.clipToOutline = true
                }
                catch (e: Exception) { recordException(e)
                }
            }
            else mapDetailsBinding.mapPreviewImg.setImageDrawable(AppCompatResources.getDrawable(currentContext, R.drawable.ic_baseline_signal_cellular_off_24))
        }

        mapDetailsView.setOnClickListener {
            // Debounce: with a previous tap at 10,000 ms, a tap at 10,500 is dropped and one at
            // 10,800 is accepted.
            if(System.currentTimeMillis() - lastMapOpenActionTime < 800) return@setOnClickListener
            lastMapOpenActionTime = System.currentTimeMillis()
            if(!isNetworkAvailable(currentContext)) {
                Toast.makeText(currentContext, currentContext.getString(R.string.text_no_connection_to_server), Toast.LENGTH_LONG).show()
                navigation.navigate(R.id.offlineMapsMenu)
                return@setOnClickListener
            }
            // Opens the snapshot captured when the row was built; it is not fetched again.
            loadPublicMap(activity, snap)
        }
        var keywords = ""
        // Each keyword is padded by two spaces on both sides, so ["a", "b"] becomes "  a    b  ".
        for (x in snap["keywords"] as MutableList<String>) keywords += "  " + x + "  "
        mapDetailsBinding.keyWordText.text = keywords

        return mapDetailsView
    }

    /**
     * AsyncTask that shows a modal progress dialog and blocks touches on the activity while its
     * background thread polls isSearching. On success it swaps the search form for the
     * start-new-search button; the dialog's cancel button calls cancel(true), which leads to
     * onCancelled instead. Queries that are still running keep adding rows either way.
     */
    class Waiter(private val context: Context, private val activity: Activity, private val explorerBinding: FragmentOnlineMapExplorerBinding): AsyncTask<Int, Int, Int>() {
        private lateinit var dialog: AlertDialog
        private lateinit var progressBar: ProgressBar
        private lateinit var statusText: TextView

        /**
         * Runs on the UI thread before doInBackground, so dialog, progressBar and statusText are
         * set before any progress update reads them.
         */
        override fun onPreExecute() {
            AlertDialog.Builder(context).apply {
                setTitle("Search for Maps")
                setMessage(this@Waiter.context.getString(R.string.text_please_wait_a_moment))
                progressBar = ProgressBar(this@Waiter.context.applicationContext)
                // Sizes and margins are in raw pixels, not density-independent units.
                val processBarParams = RelativeLayout.LayoutParams(100, 100)
                val textParams = RelativeLayout.LayoutParams(500, 100)
                processBarParams.setMargins(0, 25, 0, 0)
                val ll = LinearLayout(this@Waiter.context)
                ll.orientation = LinearLayout.HORIZONTAL
                statusText = TextView(this@Waiter.context).apply {
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
                ll.addView(progressBar, processBarParams)
                ll.addView(statusText, textParams)
                setView(ll)
                setNegativeButton(this@Waiter.context.getString(R.string.word_cancel)) {_, _ ->
                    cancel(true)
                }
                dialog = create().apply {
                    // The dialog can be closed only through its cancel button or by Waiter itself.
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                }
                dialog.show()
                // Makes the activity window ignore touches for the length of the search; the
                // dialog has its own window, so its cancel button still works.
                activity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }

        override fun doInBackground(vararg params: Int?): Int {
            var lastCheckedPos = 0
            // Publishes the count once at the start, so the text is shown even when no result ever
            // arrives.
            publishProgress(results.size)
            // Wait until every started query has called back. Each query raises isSearching before
            // it starts and lowers it in its success or failure listener. Progress is published
            // only when the result count changes.
            while(isSearching > 0) {
                if(lastCheckedPos != results.size) {
                    publishProgress(results.size)
                    lastCheckedPos = results.size
                }
                // Polls every 10 ms; cancel(true) interrupts this sleep.
                Thread.sleep(10)
            }
            // The value returned here is not used by onPostExecute.
            return 1
        }

        override fun onProgressUpdate(vararg values: Int?) {
            // Each publishProgress call passes a single value, so last() is the current result
            // count.
            statusText.text = context.getString(R.string.value_elements_found, values.last().toString())
        }

        /**
         * Runs instead of onPostExecute after a cancel; the search form stays visible, so the user
         * can search again at once.
         */
        override fun onCancelled() {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            dialog.dismiss()
            Toast.makeText(context, context.getString(R.string.word_failed), Toast.LENGTH_SHORT).show()
        }

        /**
         * Runs on the UI thread once the counter has reached zero: it shows the start-new-search
         * button, hides the search form and unblocks touches.
         */
        override fun onPostExecute(result: Int?) {
            explorerBinding.startNewSearchButton.visibility = View.VISIBLE
            explorerBinding.SearchLinearLayout.visibility = View.GONE
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            dialog.dismiss()
        }
    }
}
