package com.fenletec.toschit.mindmappingtool.menu

import android.content.Context
import android.graphics.Paint
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.convertDpToPixel
import com.fenletec.toschit.mindmappingtool.loadMap
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.ownPs
import kotlin.jvm.internal.Ref

// Members of this class used here and declared with the rest of it:
//
// private fun logoutSaveToast(message: String, length: Int)
// private fun logoutSaveToast(message: Int, length: Int)
// private fun showAddMemberInputFocus(ref: Ref.ObjectRef<EditText>, addUserDialog: Ref.ObjectRef<AlertDialog>)
// private fun onAddMemberConfirmed(ref: Ref.ObjectRef<EditText>, fragment: OnlineMenuFragment, memberDataList: List<UserAddingData?>, spinner: Spinner, memberListLL: LinearLayout, di: DialogInterface, which: Int)
// private fun onAddMemberCancelled(di: DialogInterface, which: Int)
// private fun onAddMemberDialogDismissed(fragment: OnlineMenuFragment, ref: Ref.ObjectRef<EditText>, di: DialogInterface)
// private fun onAddMemberDialogCancelled(fragment: OnlineMenuFragment, ref: Ref.ObjectRef<EditText>, di: DialogInterface)
// private fun selectMapForSpinner(spinner: Spinner, selectedMindMap: Ref.ObjectRef<Any?>, fileNameList: List<String>, fragment: OnlineMenuFragment)
// private fun onCreateTeamRoomConfirmed(fragment: OnlineMenuFragment, selectedMindMap: Ref.ObjectRef<Any?>, memberDataList: List<UserAddingData?>, di: DialogInterface, which: Int)
// private fun onCreateTeamRoomCancelled(di: DialogInterface, which: Int)
// class UserAddingData(uid: String, name: String, email: String, level: Long, extraCode: String)
class OnlineMenuFragment : Fragment() {

    private lateinit var currentContext: Context
    private lateinit var activity: AppCompatActivity
    /**
     * This counts every member of the room, including the user who creates it.
     */
    var maxUserInTeamMap = 1
    private var allOfflineMaps = arrayListOf<String>()

    private fun showStartDialog(fragment: OnlineMenuFragment) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(fragment.currentContext)
        builder.create()
        builder.setTitle(fragment.currentContext.getString(R.string.text_start_a_private_team_room))
        val mainLayout = LinearLayout(fragment.currentContext)
        mainLayout.orientation = LinearLayout.VERTICAL
        val prompt = TextView(fragment.currentContext)
        prompt.text = fragment.currentContext.getString(R.string.text_create_room_to_create_access_link)
        val memberTitle = TextView(fragment.currentContext)
        memberTitle.text = fragment.currentContext.getString(R.string.header_members)
        memberTitle.paintFlags = Paint.UNDERLINE_TEXT_FLAG

        // The list of data to be send to create room
        // Default member: the user themself
        val memberDataList = mutableListOf<UserAddingData?>(
            UserAddingData(
                mAuth!!.uid!!,
                if (ownPs == 0L) mAuth!!.currentUser!!.displayName!!
                else if (ownPs == 1L) ""
                else if (ownPs == 2L) mAuth!!.currentUser!!.displayName!!
                else mAuth!!.currentUser!!.displayName!!,
                if (ownPs < 2L) mAuth!!.currentUser!!.email!! else "",
                0L,
                ""))
        // Rows for added members are put here by onAddMemberConfirmed. The user's own row is added
        // first, below.
        val memberListLL = LinearLayout(fragment.currentContext)
        memberListLL.orientation = LinearLayout.VERTICAL
        val addMemberButton = Button(fragment.currentContext)
        addMemberButton.transformationMethod = null
        addMemberButton.background =
            AppCompatResources.getDrawable(fragment.currentContext, R.drawable.rounded_ui_button)
        addMemberButton.backgroundTintList = AppCompatResources.getColorStateList(
            fragment.currentContext,
            R.color.colorAccent)
        val scale = fragment.resources.displayMetrics.density
        // Converts 4 dp to pixels with 0.5 added for rounding. At density 2 this gives 8.5 px.
        addMemberButton.elevation = 4f*scale + 0.5f
        addMemberButton.text = fragment.currentContext.getString(R.string.text_add_member)
        val emailET = Ref.ObjectRef<EditText>()
        addMemberButton.setOnClickListener {
            // Add notice if exceed team room maximum number of users
            if (memberDataList.size == fragment.maxUserInTeamMap) {
                fragment.logoutSaveToast(
                    fragment.currentContext.getString(R.string.value_max_team_map_member,
                        fragment.maxUserInTeamMap.toString()),
                    Toast.LENGTH_LONG)
                return@setOnClickListener
            }

            val emailDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(fragment.currentContext)
            // A Ref is used because the text watcher and the focus call are created before the
            // dialog exists. They read element when they run, so they see the dialog assigned at
            // the later create().
            var emailDialog = Ref.ObjectRef<AlertDialog>()
            emailDialog.element = emailDialogBuilder.create()

            // Each click makes a new EditText, and the shared ref lets the dialog callbacks reach
            // the current one.
            emailET.element = EditText(fragment.currentContext)
            val addMemberLayout = LinearLayout(fragment.currentContext)
            addMemberLayout.addView(emailET.element)
            addMemberLayout.orientation = LinearLayout.VERTICAL
            val spinner = Spinner(fragment.currentContext)
            addMemberLayout.addView(spinner)
            val accessName = arrayOf(
                fragment.currentContext.getString(R.string.access_level_admin),
                fragment.currentContext.getString(R.string.access_level_editor),
                fragment.currentContext.getString(R.string.access_level_limited_editor),
                fragment.currentContext.getString(R.string.access_level_spectator))
            val accessNameList: MutableList<String> = accessName.toMutableList()
            val adapter: ArrayAdapter<String> = ArrayAdapter(fragment.currentContext,
                android.R.layout.simple_spinner_dropdown_item, accessNameList)
            spinner.adapter = adapter
            // default selection: Editor
            spinner.setSelection(1)
            val editorInfo = TextView(fragment.currentContext)
            editorInfo.text = fragment.currentContext.getString(R.string.info_editor)
            spinner.onItemSelectedListener = AccessLevelSelectedListener(editorInfo, spinner, fragment)
            addMemberLayout.addView(editorInfo)
            val padding = convertDpToPixel(8, fragment.currentContext)
            addMemberLayout.setPadding(padding, 0, padding, 0)
            emailDialogBuilder.setView(addMemberLayout)
            emailET.element!!.hint = fragment.currentContext.getString(R.string.text_enter_member_email)
            emailET.element!!.post { showAddMemberInputFocus(emailET, emailDialog) }
            emailET.element!!.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            emailET.element!!.addTextChangedListener(object: TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // getButton only returns the button after show(). This is reached only when
                    // the user edits text in the shown dialog.
                    val positiveButton: Button = emailDialog.element!!.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton.isEnabled = (emailET.element!!.text.contains('@')
                            && emailET.element!!.text.contains('.')) ||
                            emailET.element!!.text.length == 6
                }
            })
            emailDialogBuilder.setPositiveButton(fragment.currentContext.getString(R.string.word_add)) { di, which ->
                onAddMemberConfirmed(emailET, fragment, memberDataList, spinner, memberListLL, di, which)
            }
            emailDialogBuilder.setNegativeButton(fragment.currentContext.getString(R.string.word_cancel)) { di, which ->
                onAddMemberCancelled(di, which)
            }
            // This replaces the dialog created earlier, so the buttons and listeners set on the
            // builder apply to the one that is shown.
            emailDialog.element = emailDialogBuilder.create()
            emailDialog.element!!.setOnDismissListener { di ->
                onAddMemberDialogDismissed(fragment, emailET, di)
            }
            emailDialog.element!!.setOnCancelListener { di ->
                onAddMemberDialogCancelled(fragment, emailET, di)
            }
            emailDialog.element!!.show()
        }
        val selfLayout = TextView(fragment.currentContext)
        val name: String = mAuth!!.currentUser!!.displayName.toString()
        // The user's own row is labelled [A]. Their entry in memberDataList uses level 0, the same
        // index as admin in the access list.
        selfLayout.text = name + "(" + mAuth!!.currentUser!!.email + ") [A]"
        memberListLL.addView(selfLayout)

        val fileNameSpinner = Spinner(fragment.currentContext)

        // allOfflineMaps holds pairs: even indexes are names to display, odd indexes are the file
        // names to load. Six entries give three maps, and a trailing odd entry is ignored.
        val mapList = fragment.allOfflineMaps.size/2

        val fileNameListToDisplay: Array<String> = Array<String>(mapList){
            fragment.allOfflineMaps[it*2]
        }

        val fileNameList = mutableListOf<String>()
        for (i in 0 until mapList) {
            fileNameList.add(fragment.allOfflineMaps[i * 2 + 1])
        }

        // With no saved maps, the method returns before any dialog is built. Only the toast is
        // shown.
        if (mapList == 0) {
            fragment.logoutSaveToast(
                fragment.currentContext.getString(R.string.text_need_existing_map_for_team_room),
                Toast.LENGTH_LONG)
            return
        }

        val adapter: ArrayAdapter<String> = ArrayAdapter(fragment.currentContext,
            android.R.layout.simple_spinner_dropdown_item, fileNameListToDisplay)
        fileNameSpinner.adapter = adapter
        val selectedMindMap = Ref.ObjectRef<Any?>()
        // The first listed map is loaded before the dialog shows, so selectedMindMap is already
        // filled if the user never touches the spinner.
        val selectedMindMapName: String = fileNameList[fileNameSpinner.selectedItemPosition]
        selectedMindMap.element = loadMap(
            selectedMindMapName,
            fragment.activity,
            false)

        // Runs after the spinner is laid out and reads the current selection into selectedMindMap.
        fileNameSpinner.post { selectMapForSpinner(fileNameSpinner, selectedMindMap, fileNameList, fragment) }

        mainLayout.addView(prompt)
        mainLayout.addView(memberTitle)
        mainLayout.addView(memberListLL)
        mainLayout.addView(addMemberButton)
        mainLayout.addView(fileNameSpinner)
        val mapNameOverrideTV = TextView(fragment.currentContext)
        mapNameOverrideTV.text = fragment.currentContext.getString(R.string.text_team_map_override_offline)
        mainLayout.addView(mapNameOverrideTV)

        val createRoomLayout = ScrollView(fragment.currentContext)
        createRoomLayout.removeAllViews()
        createRoomLayout.addView(mainLayout)
        val padding = convertDpToPixel(8, fragment.currentContext)
        mainLayout.setPadding(padding, 0, padding, 0)
        builder.setView(createRoomLayout)
        builder.setPositiveButton(fragment.currentContext.getString(R.string.word_create)) { di, which ->
            onCreateTeamRoomConfirmed(fragment, selectedMindMap, memberDataList, di, which)
        }
        builder.setNegativeButton(fragment.currentContext.getString(R.string.word_cancel)) { di, which ->
            onCreateTeamRoomCancelled(di, which)
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Keeps the help text under the access-level spinner in step with the chosen level.
     */
    class AccessLevelSelectedListener(
        val editorInfo: TextView,
        val spinner: Spinner,
        val fragment: OnlineMenuFragment
    ): AdapterView.OnItemSelectedListener{
        override fun onNothingSelected(p0: AdapterView<*>?) { }

        // Positions follow the access level list: admin, editor, limited editor, spectator
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Reads the spinner's own selection, which is the same value as position. Index 2,
            // limited editor, falls to else along with any other index.
            editorInfo.text = when (spinner.selectedItemPosition) {
                0 -> {
                    fragment.currentContext.getString(R.string.info_admin)
                }
                1 -> {
                    fragment.currentContext.getString(R.string.info_editor)
                }
                3 -> {
                    fragment.currentContext.getString(R.string.info_spectator)
                }
                else -> {
                    fragment.currentContext.getString(R.string.info_limited_editor)
                }
            }
        }
    }
}
