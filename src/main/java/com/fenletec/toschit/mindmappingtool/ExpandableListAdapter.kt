/*
 * Adapts string group titles and prebuilt child views to an ExpandableListView. Child rows return
 * the stored views unchanged, while group rows inflate a title layout that is bold unless the
 * title starts with "_". Tapping a title toggles that group, records the new state in
 * MainActivity.expansionState at the slot expansionIndex gives for the group, saves it when
 * keepExpansionState is set, and resizes the list through setDynamicHeightExp. Group count comes
 * from header, so body and expansionIndex need at least as many entries as header.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView

/**
 * expansionIndex maps each group position to its slot in the shared MainActivity.expansionState
 * list.
 */
class ExpandableListAdapter(
    var context: Context, var expandableListView: ExpandableListView,
    var header: List<String>, var body: List<List<View>>, val expansionIndex: List<Int>)
    : BaseExpandableListAdapter()
{

    override fun getChild(groupPosition: Int, childPosition: Int): View?
    {
        return body[groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long
    {
        // Ids are just positions, which is why hasStableIds reports false.
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int,
                    isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View?
    {
        // convertView is ignored, so each call hands back the same view object held in body.
        return getChild(groupPosition, childPosition)
    }

    override fun getChildrenCount(groupPosition: Int): Int
    {
        return body[groupPosition].size
    }

    override fun getGroup(groupPosition: Int): String
    {
        return header[groupPosition]
    }

    override fun getGroupCount(): Int
    {
        return header.size
    }

    override fun getGroupId(groupPosition: Int): Long
    {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean,
                     convertView: View?, parent: ViewGroup?): View
    {
        var localConvertView = convertView
        if (localConvertView == null)
        {
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // A view is inflated only when none is offered for reuse, so the non-null assertion on
            // return cannot fail.
            localConvertView = layoutInflater.inflate(R.layout.expanded_list_group_title, null)
        }
        var headerTitle: String = getGroup(groupPosition)
        val lblListHeader: TextView? = localConvertView?.findViewById(R.id.group_title)
        // A leading "_" marks a title shown in normal weight instead of bold
        if (headerTitle.startsWith("_"))
        {
            lblListHeader?.setTypeface(null, Typeface.NORMAL)
            headerTitle = headerTitle.substring(1)
        }
        else
        {
            lblListHeader?.setTypeface(null, Typeface.BOLD)
        }
        lblListHeader?.text = headerTitle
        lblListHeader?.setOnClickListener {
            if (expandableListView.isGroupExpanded(groupPosition))
            {
                expandableListView.collapseGroup(groupPosition)
                // For example, with expansionIndex [3, 5], tapping group 1 writes slot 5.
                MainActivity.expansionState[expansionIndex[groupPosition]] = false
                if (keepExpansionState)
                    saveExpansionState(context)
            }
            else
            {
                expandableListView.expandGroup(groupPosition)
                MainActivity.expansionState[expansionIndex[groupPosition]] = true
                if (keepExpansionState)
                    saveExpansionState(context)
            }
            // Expanding or collapsing changes how many rows are shown, so the fixed height is
            // recalculated.
            setDynamicHeightExp(expandableListView)
        }
        return localConvertView!!
    }

    override fun hasStableIds(): Boolean
    {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean
    {
        return true
    }
}
