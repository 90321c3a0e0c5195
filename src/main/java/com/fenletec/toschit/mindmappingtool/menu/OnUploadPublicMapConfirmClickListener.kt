/*
 * Forwards a dialog button click to OnlineMenuFragment's static handler, passing along the views,
 * list, drawable and dialog reference captured at construction, plus the clicked dialog and button
 * index.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Hands the dialog's click and the captured views and state to OnlineMenuFragment. */
class OnUploadPublicMapConfirmClickListener(
	val text: EditText,
	val fragment: OnlineMenuFragment,
	val list: MutableList<String>,
	val drawable: Drawable,
	val layout: LinearLayout,
	val view: TextView,
	val ref: Ref.ObjectRef<AlertDialog>,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The handler reads the Ref.ObjectRef when the click happens, so it gets a dialog stored
        // there after this listener was built.
        OnlineMenuFragment.onUploadPublicMapConfirmClick(text, fragment, list, drawable, layout, view, ref, dialog, which)
    }
}
