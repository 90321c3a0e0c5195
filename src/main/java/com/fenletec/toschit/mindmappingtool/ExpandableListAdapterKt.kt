/*
 * Shared helpers for expandable lists: store MainActivity.expansionState in shared preferences,
 * size a list so every visible row fits without scrolling, and reopen groups whose stored state is
 * true. expandAllGroupsOfExpandableList expands groups first and then posts the height pass, so
 * the measurement includes the expanded rows.
 */
@file:JvmName("ExpandableListAdapterKt")

package com.fenletec.toschit.mindmappingtool

import android.content.Context
import android.view.View
import android.widget.ExpandableListView

fun saveExpansionState(context: Context) {
    val sp = context.getSharedPreferences(applicationSettingsKey, Context.MODE_PRIVATE)
    val editor = sp.edit()
    // The whole boolean list is packed into one int by convertBooleanListToInt, and apply writes
    // it asynchronously.
    editor.putInt(expansionStateKey, convertBooleanListToInt(MainActivity.expansionState))
    editor.apply()
}

// Sets the list height to the summed height of its items plus dividers
fun setDynamicHeightExp(mListView: ExpandableListView)
{
    val listAdapter = mListView.adapter
    var totalHeight = 0
    val desiredWidth = View.MeasureSpec.makeMeasureSpec(
        mListView.width,
        View.MeasureSpec.AT_MOST
    )

    // count covers every visible row, meaning the groups plus the children of expanded groups.
    val count = mListView.count
    if (count > 0) {

        for (i in 0 until count) {
            val listItem = listAdapter!!.getView(i, null, mListView)
            listItem!!.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            totalHeight += listItem.measuredHeight
        }
    }

    val params = mListView.layoutParams
    // For example, three rows of 40 px with 2 px dividers give 120 + 2 × 2 = 124.
    params.height = totalHeight + mListView.dividerHeight * (listAdapter!!.count - 1)
    mListView.layoutParams = params
    mListView.requestLayout()
}

fun expandAllGroupsOfExpandableList(expandableListView: ExpandableListView, expansionIndex: List<Int>)
{
    val count = expandableListView.expandableListAdapter.groupCount
    if (count > 0) {
        var i = 0
        while (i < count)
        {
            // Each group's stored slot is found through expansionIndex, not by the group's
            // position.
            if (MainActivity.expansionState[expansionIndex[i]])
            {
                expandableListView.expandGroup(i)
            }
            i++
        }
    }
    // Posted so the rows are measured at the list's width, which it has once laid out
    expandableListView.post { setDynamicHeightExp(expandableListView) }
}
