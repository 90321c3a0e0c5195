/*
 * Binds the app bar layout, rooted at a CoordinatorLayout, to two FloatingActionButtons, a Toolbar
 * and a nested ContentMainBinding for the included main content. bind looks up the children in the
 * order cancelFab, fab, main_content, toolbar, and throws naming the first one that is absent.
 * ActivityMainBinding.bind also calls it, passing the app bar view it found inside the drawer
 * layout.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class AppBarMainBinding implements ViewBinding {
    public final FloatingActionButton cancelFab;
    public final FloatingActionButton fab;
    /**
     * A nested binding rather than a view, so the content's own children are reached as
     * mainContent.mapLayout and so on, not through this class.
     */
    public final ContentMainBinding mainContent;
    private final CoordinatorLayout rootView;
    public final Toolbar toolbar;

    private AppBarMainBinding(CoordinatorLayout rootView, FloatingActionButton cancelFab, FloatingActionButton fab, ContentMainBinding mainContent, Toolbar toolbar) {
        this.rootView = rootView;
        this.cancelFab = cancelFab;
        this.fab = fab;
        this.mainContent = mainContent;
        this.toolbar = toolbar;
    }

    @Override // androidx.viewbinding.ViewBinding
    public CoordinatorLayout getRoot() {
        return this.rootView;
    }

    public static AppBarMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static AppBarMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.app_bar_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AppBarMainBinding bind(View rootView) {
        int id = R.id.cancelFab;
        FloatingActionButton cancelFab = rootView.findViewById(R.id.cancelFab);
        if (cancelFab != null) {
            id = R.id.fab;
            FloatingActionButton fab = rootView.findViewById(R.id.fab);
            if (fab != null) {
                id = R.id.main_content;
                // The included layout is fetched as a plain View and handed to
                // ContentMainBinding.bind. That call validates its own children and throws its own
                // exception first if any is missing, before toolbar is looked up.
                View mainContent = rootView.findViewById(R.id.main_content);
                if (mainContent != null) {
                    ContentMainBinding mainContentBinding = ContentMainBinding.bind(mainContent);
                    id = R.id.toolbar;
                    Toolbar toolbar = rootView.findViewById(R.id.toolbar);
                    if (toolbar != null) {
                        // The cast of the root to CoordinatorLayout happens only after every
                        // child, including the nested content binding, has been found.
                        return new AppBarMainBinding((CoordinatorLayout) rootView, cancelFab, fab, mainContentBinding, toolbar);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
