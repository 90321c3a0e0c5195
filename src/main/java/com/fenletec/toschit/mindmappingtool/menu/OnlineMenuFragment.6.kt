package com.fenletec.toschit.mindmappingtool.menu

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fenletec.toschit.mindmappingtool.MindMap
import com.fenletec.toschit.mindmappingtool.R
import com.fenletec.toschit.mindmappingtool.convertDpToPixel
import com.fenletec.toschit.mindmappingtool.getStreamOfMap
import com.fenletec.toschit.mindmappingtool.mAuth
import com.fenletec.toschit.mindmappingtool.ownPs
import com.fenletec.toschit.mindmappingtool.ownPublicKey
import com.fenletec.toschit.mindmappingtool.showKeyboard
import com.google.firebase.storage.FirebaseStorage
import java.util.Locale
import kotlin.jvm.internal.Ref

class OnlineMenuFragment: Fragment() {
    private lateinit var currentContext: Context
    private lateinit var activity: AppCompatActivity

    /**
     * This appends the keyword and adds a row with a remove button. The upload dialog's positive
     * button stays enabled only while at least 2 keywords exist.
     */
    private fun showUploadPublicMapAddKeyword(fragment: OnlineMenuFragment, keywordList: MutableList<String>, drawable: Drawable, keywordListView: LinearLayout, add2KeywordsText: TextView, dialog: Ref.ObjectRef<AlertDialog>, s: String) {
        keywordList.add(s)
        val ll = LinearLayout(fragment.currentContext)
        ll.orientation = LinearLayout.HORIZONTAL
        val tw = TextView(fragment.currentContext)
        tw.text = s
        tw.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        )
        ll.addView(tw)
        val ib = ImageButton(fragment.currentContext)
        ib.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        val buttonBackground = ib.background
        // Alpha runs from 0 to 255, so 50 leaves the button background faint.
        buttonBackground.alpha = 50
        ib.background = buttonBackground
        ib.setImageDrawable(drawable)
        tw.gravity = Gravity.CENTER_VERTICAL
        ib.setOnClickListener {
            keywordListView.removeView(ll)
            // remove drops only the first equal entry, so a repeated keyword keeps its other
            // copies.
            keywordList.remove(s)
            // Falling below 2 keywords shows the hint again and blocks the upload.
            if (keywordList.size < 2) {
                add2KeywordsText.visibility = TextView.VISIBLE
                dialog.element.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            }
        }
        ll.addView(ib)
        keywordListView.addView(ll)
        if (keywordList.size >= 2) {
            add2KeywordsText.visibility = TextView.GONE
        }
        dialog.element.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
            keywordList.size > 1
    }

    private fun showUploadPublicMapLambda28(fragment: OnlineMenuFragment, keywordList: MutableList<String>, drawable: Drawable, keywordListView: LinearLayout, add2KeywordsText: TextView, dialog: Ref.ObjectRef<AlertDialog>, it: View) {
        val builderKeyword = AlertDialog.Builder(fragment.currentContext)
        // This placeholder is replaced at the later create() call. The TextWatcher captures the
        // variable rather than this instance, so it always acts on the dialog that is actually
        // shown.
        var addKeyword = builderKeyword.create()
        builderKeyword.setTitle(R.string.text_add_keyword)
        val tw = TextView(fragment.currentContext)
        tw.text = fragment.currentContext.getString(R.string.info_keyword)
        val input = EditText(fragment.currentContext)
        val ll = LinearLayout(fragment.currentContext)
        ll.orientation = LinearLayout.VERTICAL
        ll.addView(tw)
        ll.addView(input)
        input.hint = fragment.currentContext.getString(R.string.text_enter_keyword)
        input.setText("")
        val allowedChars: MutableList<Char> = mutableListOf(' ')
        allowedChars.addAll(('a'..'z').map { it })
        allowedChars.addAll(('A'..'Z').map { it })
        input.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A keyword is accepted only at 3 to 20 characters, using ASCII letters and spaces
                // only.
                if (input.text.toString().length in 3..20) {
                    addKeyword.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                        input.text.count { allowedChars.contains(it) } == input.text.length
                } else {
                    addKeyword.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                }
            }
        })
        // The keyboard is hidden on every close path (cancel, add, dismiss and back) so it does
        // not stay open over the upload dialog.
        builderKeyword.setNegativeButton(R.string.word_cancel) { _,_ ->
            val inputManager: InputMethodManager = fragment.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(input.windowToken, 0)
        }
        builderKeyword.setPositiveButton(R.string.word_add) { _,_ ->
            val s = input.text.toString().lowercase(Locale.getDefault())
            showUploadPublicMapAddKeyword(fragment, keywordList, drawable, keywordListView, add2KeywordsText, dialog, s)
            val inputManager: InputMethodManager = fragment.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(input.windowToken, 0)
        }
        val dpp = convertDpToPixel(8, fragment.currentContext)
        ll.setPadding(dpp, 0, convertDpToPixel(8, fragment.currentContext), 0)
        builderKeyword.setView(ll)
        builderKeyword.setOnDismissListener {
            val inputManager: InputMethodManager = fragment.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(input.windowToken, 0)
        }
        builderKeyword.setOnCancelListener {
            val inputManager: InputMethodManager = fragment.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(input.windowToken, 0)
        }
        addKeyword = builderKeyword.create()
        // getButton returns null until the dialog is shown, so posting delays the work until after
        // show(). Empty text never fires the watcher, so the button has to be disabled here.
        input.post {
            addKeyword.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            input.requestFocus()
            input.showKeyboard()
        }
        addKeyword.show()
    }

    private fun showUploadPublicMapLambda29(
        selectMapInput: Spinner,
        selectedMindMap: Ref.ObjectRef<MindMap>,
        mindMapDir: MutableList<String>,
        fragment: OnlineMenuFragment,
        dialog: Ref.ObjectRef<AlertDialog>,
        ll1: LinearLayout,
        needMin5Fields: TextView,
        mapNameIsNecessaryText: TextView,
        updateMapBefore: TextView,
        accessId: Ref.ObjectRef<String>,
        add2KeywordsText: TextView,
        keywordList: MutableList<String>,
        keywordListView: LinearLayout,
        drawable: Drawable
    ) {
        // This replaces any listener set earlier on the spinner.
        selectMapInput.onItemSelectedListener = ShowUploadPublicMapItemSelectedListener(
            selectedMindMap,
            mindMapDir,
            selectMapInput,
            fragment,
            dialog,
            ll1,
            needMin5Fields,
            mapNameIsNecessaryText,
            updateMapBefore,
            accessId,
            add2KeywordsText,
            keywordList,
            keywordListView,
            drawable
        )
    }

    private fun showUploadPublicMapLambda38(
        fragment: OnlineMenuFragment,
        accessId: Ref.ObjectRef<String>,
        keywordList: MutableList<String>,
        selectedMindMap: Ref.ObjectRef<MindMap>,
        di: DialogInterface,
        i: Int
    ) {
        // A blank access id ends the upload here without any message, before any data is gathered
        // or sent.
        if (accessId.element.isBlank()) {
            return
        }
        val toPublish = HashMap<String, Any>()
        toPublish["keywords"] = keywordList
        toPublish["preview"] = true
        toPublish["lastChangeTime"] = System.currentTimeMillis()
        // For example, a map with 10 entries gives a fieldCount of 7.
        toPublish["fieldCount"] = selectedMindMap.element.map.size - 3
        // The name is stored lowercased here, and mapNameNormal keeps the original case.
        toPublish["mapName"] = selectedMindMap.element.name.lowercase()
        toPublish["mapNameNormal"] = selectedMindMap.element.name
        // fileName keeps dots and only turns '/' into '.', so it differs from the storage path
        // segment built below.
        toPublish["fileName"] = selectedMindMap.element.name.replace('/','.')

        // Values 0 and 2 use the display name, 1 uses the email, and anything else uses the public
        // key. Each !! throws if there is no signed-in user or that field is null.
        when (ownPs) {
            0L -> {
                toPublish["ownerName"] = (mAuth?.currentUser!!.displayName)!!
            }
            1L -> {
                toPublish["ownerName"] = (mAuth?.currentUser!!.email)!!
            }
            2L -> {
                toPublish["ownerName"] = (mAuth?.currentUser!!.displayName)!!
            }
            else -> {
                toPublish["ownerName"] = "User#$ownPublicKey"
            }
        }
        val firebaseStorage = FirebaseStorage.getInstance()
        // Slashes and dots in the map name are swapped for marker tokens so the name stays one
        // path segment. For example, "a/b.c" becomes "a<<\slash\>>b<<\point\>>c".
        val firebaseReference = firebaseStorage
            .getReference("Users/"+mAuth!!.uid!!+"/public/"+
                    selectedMindMap.element.name.replace("/","<<\\slash\\>>").replace(".","<<\\point\\>>"))

        val publicMapByteArray = getStreamOfMap(fragment.activity, selectedMindMap.element.fileName)

        // The collected fields in toPublish are passed on only after the upload succeeds.
        firebaseReference.putStream(publicMapByteArray)
            .addOnSuccessListener {
                showUploadPublicMapLambda38Lambda36(toPublish, selectedMindMap, fragment, accessId, firebaseStorage, it)
            }
            .addOnFailureListener { exception ->
                showUploadPublicMapLambda38Lambda37(fragment, exception)
            }
    }
}
