/*
 * Wraps the licenses layout, whose whole tree is a single WebView, in a binding object. inflate
 * builds the view and hands it to bind, which casts the root once and stores the same object as
 * both rootView and licensesWebView.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;

import java.util.Objects;

public final class ActivityLicensesBinding implements ViewBinding {
    public final WebView licensesWebView;
    private final WebView rootView;

    private ActivityLicensesBinding(WebView rootView, WebView licensesWebView) {
        this.rootView = rootView;
        this.licensesWebView = licensesWebView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public WebView getRoot() {
        return this.rootView;
    }

    public static ActivityLicensesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityLicensesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_licenses, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLicensesBinding bind(View rootView) {
        // Without this check a null root would pass the casts below, since casting null succeeds,
        // and the binding would hold two null fields.
        Objects.requireNonNull(rootView, "rootView");
        WebView licensesWebView = (WebView) rootView;
        return new ActivityLicensesBinding((WebView) rootView, licensesWebView);
    }
}
