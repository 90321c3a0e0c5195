/*
 * Wraps a call to OnlineMenuFragment's static spinner-selection handler as a Runnable, so the call
 * can run later with the spinner, text views, layouts, lists and drawable fixed at construction.
 */
package com.fenletec.toschit.mindmappingtool.menu

import android.graphics.drawable.Drawable
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenletec.toschit.mindmappingtool.MindMap
import kotlin.jvm.internal.Ref

/** Runs OnlineMenuFragment's handler with the captured views and state. */
class OnUploadPublicMapSpinnerSelectedRunnable(
	val spinner: Spinner,
	val selection: Ref.ObjectRef<MindMap>,
	val items: MutableList<String>,
	val fragment: OnlineMenuFragment,
	val current: Ref.ObjectRef<AlertDialog>,
	val layout: LinearLayout,
	val nameView: TextView,
	val sizeView: TextView,
	val typeView: TextView,
	val selected: Ref.ObjectRef<String>,
	val countView: TextView,
	val labels: MutableList<String>,
	val footer: LinearLayout,
	val drawable: Drawable,
) : Runnable {

    override fun run() {
        // The three Ref.ObjectRef holders are shared mutable cells. The handler reads their
        // contents when run() executes, and anything it writes into them is seen by every other
        // holder of the same refs.
        OnlineMenuFragment.onUploadPublicMapSpinnerSelected(spinner, selection, items, fragment, current, layout, nameView, sizeView, typeView, selected, countView, labels, footer, drawable)
    }
}
