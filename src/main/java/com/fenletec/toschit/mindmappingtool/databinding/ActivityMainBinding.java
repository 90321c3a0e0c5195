/*
 * Binds the main screen layout, rooted at a DrawerLayout, to typed fields: the drawer itself, a
 * nested AppBarMainBinding for the included app bar, and the NavigationView. bind looks up each
 * required child by ID and throws as soon as one is missing, so a returned binding has no null
 * fields. The drawer root is stored twice, as rootView and as drawerLayout.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;
import com.google.android.material.navigation.NavigationView;

public final class ActivityMainBinding implements ViewBinding {
    public final DrawerLayout drawerLayout;
    public final AppBarMainBinding mainAppBar;
    public final NavigationView navView;
    private final DrawerLayout rootView;

    private ActivityMainBinding(DrawerLayout rootView, DrawerLayout drawerLayout, AppBarMainBinding mainAppBar, NavigationView navView) {
        this.rootView = rootView;
        this.drawerLayout = drawerLayout;
        this.mainAppBar = mainAppBar;
        this.navView = navView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public DrawerLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        DrawerLayout drawerLayout = (DrawerLayout) rootView;
        // id records which lookup is in progress so the error can name the missing view; it starts
        // at the app bar and moves to nav_view only after the app bar is found but the navigation
        // view is not.
        int id = R.id.main_app_bar;
        View mainAppBar = rootView.findViewById(R.id.main_app_bar);
        if (mainAppBar != null) {
            // Binding the app bar cascades into AppBarMainBinding.bind, which throws with its own
            // missing ID before nav_view is ever looked up.
            AppBarMainBinding mainAppBarBinding = AppBarMainBinding.bind(mainAppBar);
            NavigationView navView = rootView.findViewById(R.id.nav_view);
            if (navView != null) {
                return new ActivityMainBinding((DrawerLayout) rootView, drawerLayout, mainAppBarBinding, navView);
            }
            id = R.id.nav_view;
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
