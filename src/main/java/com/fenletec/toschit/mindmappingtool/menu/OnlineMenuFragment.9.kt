package com.fenletec.toschit.mindmappingtool.menu

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fenletec.toschit.mindmappingtool.MindMap
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.convertAccessLevelStringToLong
import com.fenletec.toschit.mindmappingtool.generateSecurityCode
import com.fenletec.toschit.mindmappingtool.loadAESKeyAndInit
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.searchForUserCount
import com.fenletec.toschit.mindmappingtool.showKeyboard
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.dialog_create_team_map.view.*

class OnlineMenuFragment : Fragment() {

    var loadingState: Int = LOADING_STATE_WAIT
    private val existingOwnTeamMapKeys = mutableListOf<String>()
    private val firestoreInstance = FirebaseFirestore.getInstance()
    private lateinit var currentContext: Context
    private lateinit var activity: AppCompatActivity

    private fun showStartTeamRoomDialog(mindMapList: MutableList<MindMap>) {

        loadingState = LOADING_STATE_WAIT

        val dialogLayout = LayoutInflater.from(currentContext).inflate(R.layout.dialog_create_team_map, null)
        val inputET = dialogLayout.editTextET_Choose_Title
        val addNewUserB = dialogLayout.button_Add_New_User
        val memberListLL = dialogLayout.linearlayout_Member_List
        val accessLevelSpinner = dialogLayout.spinner_Access_Level
        val mapSpinner = dialogLayout.spinnerTeamMapAddUser

        // A Ref holder lets the spinner listener and the dialog button share the selection.
        val selectedMindMap = Ref.ObjectRef<MindMap?>()

        // This starts from the unfiltered list. The spinner listener replaces it on selection.
        selectedMindMap.element = mindMapList[0]

        // Maps with any value for fields "1" or "7" are left out of the share list.
        val mindMapFilteredList: MutableList<MindMap> = mindMapList.filter { mindMap -> dataBaseHelper!!.getMoreThanOneValueFromMap(mindMap.mapID, listOf("1", "7")).isEmpty() }.toMutableList()

        val fileNameList: List<String> = mindMapFilteredList.map { mindMap -> mindMap.mapName }

        mapSpinner.adapter = ArrayAdapter(currentContext, android.R.layout.simple_spinner_dropdown_item, fileNameList)

        setMapSpinnerListener(mapSpinner, selectedMindMap, fileNameList, this)

        // The filtered list must hold at least one map, or index 0 throws.
        inputET.setText(fileNameList[0])

        val accessLevelSpinnerList = getAccessLevelSpinnerList(currentContext, listOf("A", "E", "L", "S"))

        accessLevelSpinner.adapter = ArrayAdapter(currentContext, android.R.layout.simple_spinner_dropdown_item, accessLevelSpinnerList)

        val memberDataList = mutableListOf<UserAddingData>()

        addNewUserB.setOnClickListener {

            val input = Ref.ObjectRef<EditText>()
            val addUserDialog = Ref.ObjectRef<AlertDialog>()

            input.element = EditText(currentContext)

            addUserDialog.element = AlertDialog.Builder(currentContext)
                    .setTitle(R.string.title_add_user)
                    .setView(input.element)
                    .setPositiveButton(R.string.positive_Button, DialogInterface.OnClickListener { dialog, i ->
                        // Log users that search for others unusually often
                        if (searchForUserCount == 25) {
                            // This fires once each time the counter reaches exactly 25. It writes
                            // a timestamped flag and resets the counter. Only rejected lookups in
                            // addUser raise it, so plain misses at 107 never count.
                            val databaseReference = FirebaseDatabase.getInstance().getReference("/Users/" + mAuth!!.uid!! + "/highTrafficLog/moreThan25UserSearches/${System.currentTimeMillis()}")

                            databaseReference.setValue(true)

                            searchForUserCount = 0
                        }

                        // Input with '@' is used directly as the Users document id. Anything else
                        // is matched against the "key" field, and at most one document is taken.
                        if (input.element!!.text.contains('@')) {
                            firestoreInstance.document("/Users/" + input.element!!.text).get().addOnSuccessListener {
                                addUser(this, memberDataList, input, accessLevelSpinner, memberListLL, it, true)
                            }.addOnFailureListener {
                                logoutSaveToast(it.message, Toast.LENGTH_LONG)
                            }
                        } else {
                            firestoreInstance.collection("Users").whereEqualTo("key", input.element!!.text.toString()).limit(1).get().addOnSuccessListener {
                                if (it.documents.size > 0) {
                                    addUser(this, memberDataList, input, accessLevelSpinner, memberListLL, it.documents[0], false)
                                } else {
                                    logoutSaveToast(currentContext.getString(R.string.text_user_does_not_exist), Toast.LENGTH_LONG)
                                }
                            }.addOnFailureListener {
                                logoutSaveToast(it.message, Toast.LENGTH_LONG)
                            }
                        }
                    })
                    .setNegativeButton(R.string.negative_Button, DialogInterface.OnClickListener { dialog, i ->

                        val dialogInputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                        // The keyboard was shown for this input on show, so it is hidden again on
                        // cancel.
                        dialogInputManager.hideSoftInputFromWindow(input.element!!.windowToken, 0)

                    })
                    .create()

            addUserDialog.element!!.setOnShowListener {

                input.element!!.requestFocus()
                showKeyboard(input.element!!)

                // The button stays disabled until the TextWatcher sees non-empty text.
                addUserDialog.element!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false

            }

            input.element!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {

                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // IME Done goes through the positive button so both paths run the same
                        // lookup.
                        addUserDialog.element!!.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick()
                        return true
                    }
                    return false
                }
            })

            addUserDialog.element!!.setOnDismissListener {

                val dialogInputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                // Dismissal by any path also hides the keyboard.
                dialogInputManager.hideSoftInputFromWindow(input.element!!.windowToken, 0)

            }

            input.element!!.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {

                    addUserDialog.element!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = editable!!.isNotEmpty()

                }

                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })

            // Display the dialog
            addUserDialog.element!!.show()
        }


        // Type 11 is passed through to key loading and the upload callback.
        val shareTeamMapDialog = AlertDialog.Builder(currentContext)
                .setTitle(R.string.title_share_team_map)
                .setView(dialogLayout)
                .setPositiveButton(R.string.positive_Button, DialogInterface.OnClickListener { dialog, i ->

                    uploadTeamMap(selectedMindMap.element!!, 11, memberDataList)

                })
                .setNegativeButton(R.string.negative_Button, DialogInterface.OnClickListener { dialog, i ->

                    val dialogInputManager = this.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                    dialogInputManager.hideSoftInputFromWindow(inputET.windowToken, 0)

                })
                .create()

        shareTeamMapDialog.setOnShowListener {

            inputET.setOnEditorActionListener(object : TextView.OnEditorActionListener {

                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        shareTeamMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick()
                        return true
                    }
                    return false
                }
            })

            // The title starts as the first map name, so the button is disabled only if that name
            // is empty.
            if (inputET.text.isNullOrEmpty()) {
                shareTeamMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            }

            shareTeamMapDialog.setOnDismissListener {

                val dialogInputManager = this.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                dialogInputManager.hideSoftInputFromWindow(inputET.windowToken, 0)

            }

            inputET.requestFocus()
            inputET.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {

                    // The Enter key listener is installed again on every text change. Each time it
                    // replaces the previous one.
                    inputET.setOnKeyListener { v, keyCode, event ->

                        if ((event.action == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            shareTeamMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                            return@setOnKeyListener true
                        }
                        return@setOnKeyListener false
                    }

                    shareTeamMapDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = editable!!.isNotEmpty()

                }

                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })

            // The dialog takes 90% of the stored width and height, for example 1000 by 2000 gives
            // 900 by 1800.
            shareTeamMapDialog.window!!.setLayout((width * 0.9).toInt(), (height * 0.9).toInt())

        }

        shareTeamMapDialog.show()

        // The create-room fragment is removed after the dialog is shown, with "skipHideKeyboard"
        // passed along.
        if (currentFragment == CURRENT_FRAGMENT_CREATE_ROOM) {
            removeCurrentFragment("skipHideKeyboard")
        }

    }

    // Adds one member row and its UserAddingData. A missing "ps" counts as 3, so such users are
    // rejected on both paths. A rejected or absent document raises searchForUserCount.
    private fun addUser(fragment: OnlineMenuFragment, memberDataList: MutableList<UserAddingData>, input: Ref.ObjectRef<EditText>, accessLevelSpinner: Spinner, memberListLL: LinearLayout, it: DocumentSnapshot, byEMail: Boolean) {
        // Users found by e-mail must not hide their e-mail (ps < 2), users found by key must show only their name (ps == 2)
        if (it.exists() && (((it.get("ps") as Long? ?: 3L) < 2 && byEMail) || (!byEMail && (it.get("ps") as Long? ?: 3L) == 2L))) {

            val currentContext = fragment.currentContext

            val tvUserSelected = TextView(currentContext)

            // The same uid is never added twice, whatever access level is chosen.
            if (memberDataList.count { userAddingData -> userAddingData.uid == it.get("uid") } == 0) {

                // "ps" 0 shows the name plus the typed e-mail, 1 only the e-mail, and 2 only the
                // name. The else branch covers values the guard lets through outside 0 to 2, such
                // as negatives.
                val nameKeyValue = when (it.get("ps") as Long) {
                    0L -> "${it.get("name") as String} (${input.element!!.text})"
                    1L -> input.element!!.text.toString()
                    2L -> it.get("name") as String
                    else -> "Error: 002"
                }

                tvUserSelected.text = nameKeyValue /* user name */

                tvUserSelected.text = (tvUserSelected.text as String) + " [" +

                        when (convertAccessLevelStringToLong(accessLevelSpinner.selectedItem as String)) {

                            0L -> "A"
                            1L -> "E"
                            2L -> "L"
                            3L -> "S"
                            else -> "-1"
                        } + "]"

                // The stored name is empty for ps 1. The typed text is stored only when ps is not
                // 2, so a search key is never kept. A missing public RSA key becomes "".
                val newUserAddingData = UserAddingData(it.get("uid") as String,

                        /* name of user */
                        when (it.get("ps") as Long) {
                            0L -> it.get("name") as String
                            1L -> ""
                            2L -> it.get("name") as String
                            else -> "Error: 002"
                        },

                        if ((it.get("ps") as Long) != 2L) {
                            input.element!!.text.toString()
                        } else {
                            ""
                        },

                        convertAccessLevelStringToLong(accessLevelSpinner.selectedItem as String), it.get("publicRSAKey") as String? ?: "")

                memberDataList += newUserAddingData

                memberListLL.addView(tvUserSelected)
            } else {
                fragment.logoutSaveToast(fragment.currentContext.getString(R.string.text_already_added_user), Toast.LENGTH_LONG)
            }
        } else {
            // This feeds the 25-search check in the add-user dialog.
            searchForUserCount = searchForUserCount + 1
            if (byEMail) {
                val currentContext = fragment.currentContext

                fragment.logoutSaveToast(currentContext.getString(R.string.text_user_does_not_exist), Toast.LENGTH_LONG)
            } else {
                fragment.logoutSaveToast(R.string.info_by_key_only_only_name, Toast.LENGTH_LONG)
            }
        }
    }

    private fun setMapSpinnerListener(mapSpinner: Spinner, selectedMindMap: Ref.ObjectRef<MindMap?>, fileNameList: List<String>, onlineMenuFragment: OnlineMenuFragment) {
        mapSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selection is matched by name in mindMapsMainList. With duplicate names the first
                // match wins, and with no match the result is null.
                selectedMindMap.element = mindMapsMainList.find { mindMap -> mindMap.mapName == mapSpinner.selectedItem }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    private fun uploadTeamMap(map: MindMap, type: Int, members: List<UserAddingData>) {
        if (!ensureHasConnection()) {
            return
        }

        // The first 3 entries are not counted as fields. A map of size 1504 gives 1501 fields,
        // which is over 1500 and is refused with that count in the message.
        if (map.map.size - 3 > 1500) {
            Toast.makeText(currentContext, currentContext.getString(R.string.text_to_many_fields_for_real_time_online) + (map.map.size - 3), Toast.LENGTH_LONG).show()
        } else {
            var securityCode = generateSecurityCode(5)

            // Codes are redrawn only against keys made by this fragment instance.
            while (existingOwnTeamMapKeys.contains(securityCode)) {
                securityCode = generateSecurityCode(5)
            }

            existingOwnTeamMapKeys += securityCode

            // The key path is "code@uid", for example "AB12C@uid". A null current user puts "null"
            // after the @.
            val keyPath = "$securityCode@${mAuth!!.currentUser?.uid}"

            loadAESKeyAndInit(activity, keyPath, type, TeamMapUploadCallback(map, type, this, keyPath, members))
        }
    }

}
