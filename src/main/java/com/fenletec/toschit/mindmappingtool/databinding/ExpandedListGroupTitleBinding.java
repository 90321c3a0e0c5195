/*
 * Binds a layout whose whole tree is a single TextView, exposed as groupTitle. bind requires a
 * non-null root, casts it once and stores the same object as both rootView and groupTitle, so no
 * child lookup can fail. The only possible failures are a null root or a root that is not a
 * TextView.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;

import java.util.Objects;

public final class ExpandedListGroupTitleBinding implements ViewBinding {
    public final TextView groupTitle;
    private final TextView rootView;

    private ExpandedListGroupTitleBinding(TextView rootView, TextView groupTitle) {
        this.rootView = rootView;
        this.groupTitle = groupTitle;
    }

    @Override // androidx.viewbinding.ViewBinding
    public TextView getRoot() {
        return this.rootView;
    }

    public static ExpandedListGroupTitleBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ExpandedListGroupTitleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching, so bind always receives the TextView itself. When
        // attachToParent is true, parent must be non-null for the addView call below.
        View root = inflater.inflate(R.layout.expanded_list_group_title, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ExpandedListGroupTitleBinding bind(View rootView) {
        // Without this check a null root would pass the cast below, since casting null succeeds,
        // and the binding would hold two null fields.
        Objects.requireNonNull(rootView, "rootView");
        TextView groupTitle = (TextView) rootView;
        return new ExpandedListGroupTitleBinding((TextView) rootView, groupTitle);
    }
}
