/*
 * Binds the menu screen layout, rooted at a ConstraintLayout, to a divider view, a
 * FragmentContainerView and a BottomNavigationView held in the mapLocationView field. bind checks
 * the three children in a fixed order and stops at the first one not found. The root is cast to
 * ConstraintLayout and stored both as rootView and as menuConstraL.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityMenuBinding implements ViewBinding {
    public final View divider;
    public final FragmentContainerView fragmentContainerView;
    public final ConstraintLayout menuConstraL;
    public final BottomNavigationView mapLocationView;
    private final ConstraintLayout rootView;

    private ActivityMenuBinding(ConstraintLayout rootView, View divider, FragmentContainerView fragmentContainerView, BottomNavigationView mapLocationView, ConstraintLayout menuConstraL) {
        this.rootView = rootView;
        this.divider = divider;
        this.fragmentContainerView = fragmentContainerView;
        this.mapLocationView = mapLocationView;
        this.menuConstraL = menuConstraL;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMenuBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMenuBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMenuBinding bind(View rootView) {
        // id is updated just before each lookup, so on failure it holds the first missing view.
        // For example, if the divider exists but fragmentContainerView does not, the exception
        // names fragmentContainerView and mapLocationView is never searched.
        int id = R.id.divider;
        View divider = rootView.findViewById(R.id.divider);
        if (divider != null) {
            id = R.id.fragmentContainerView;
            FragmentContainerView fragmentContainerView = rootView.findViewById(R.id.fragmentContainerView);
            if (fragmentContainerView != null) {
                id = R.id.mapLocationView;
                BottomNavigationView mapLocationView = rootView.findViewById(R.id.mapLocationView);
                if (mapLocationView != null) {
                    ConstraintLayout menuConstraL = (ConstraintLayout) rootView;
                    return new ActivityMenuBinding((ConstraintLayout) rootView, divider, fragmentContainerView, mapLocationView, menuConstraL);
                }
            }
        }
        // getResourceName turns the numeric ID into its resource name for the message. A thrown
        // NullPointerException, rather than a null return, signals that the inflated layout lacks
        // a view this binding requires.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
