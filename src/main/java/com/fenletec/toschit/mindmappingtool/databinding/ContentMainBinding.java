/*
 * Binds the main content layout, rooted at a ConstraintLayout, to a debug TextView, the
 * ParentRelativeLayout that holds the map, an ImageView and a second TextView. The root is cast
 * once and stored both as rootView and as mapBackgroundCL. bind checks the four children in order
 * and throws, naming the first one that is missing. AppBarMainBinding.bind calls it for its
 * included content view.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.ParentRelativeLayout;
import com.fenletec.toschit.mindmappingtool.R;

public final class ContentMainBinding implements ViewBinding {
    public final TextView debugInfoText;
    /**
     * The same object as rootView, that is, the layout's own root, not a separate child view.
     */
    public final ConstraintLayout mapBackgroundCL;
    public final ParentRelativeLayout mapLayout;
    private final ConstraintLayout rootView;
    public final ImageView translatedByGoogleInfo;
    public final TextView translationAdditionInfo;

    private ContentMainBinding(ConstraintLayout rootView, TextView debugInfoText, ConstraintLayout mapBackgroundCL, ParentRelativeLayout mapLayout, ImageView translatedByGoogleInfo, TextView translationAdditionInfo) {
        this.rootView = rootView;
        this.debugInfoText = debugInfoText;
        this.mapBackgroundCL = mapBackgroundCL;
        this.mapLayout = mapLayout;
        this.translatedByGoogleInfo = translatedByGoogleInfo;
        this.translationAdditionInfo = translationAdditionInfo;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ContentMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ContentMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.content_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ContentMainBinding bind(View rootView) {
        int id = R.id.debugInfoText;
        TextView debugInfoText = rootView.findViewById(R.id.debugInfoText);
        if (debugInfoText != null) {
            // The root cast happens here, after only debugInfoText has been found. A root of the
            // wrong type therefore throws ClassCastException before the later three views are
            // checked.
            ConstraintLayout mapBackgroundCL = (ConstraintLayout) rootView;
            id = R.id.mapLayout;
            // Typed as the app's ParentRelativeLayout. The generic findViewById result is cast to
            // that type on assignment, so a view of another class under this ID fails with
            // ClassCastException, not with the missing-view message.
            ParentRelativeLayout mapLayout = rootView.findViewById(R.id.mapLayout);
            if (mapLayout != null) {
                id = R.id.translatedByGoogle_info;
                ImageView translatedByGoogleInfo = rootView.findViewById(R.id.translatedByGoogle_info);
                if (translatedByGoogleInfo != null) {
                    id = R.id.translationAdditionInfo;
                    TextView translationAdditionInfo = rootView.findViewById(R.id.translationAdditionInfo);
                    if (translationAdditionInfo != null) {
                        return new ContentMainBinding((ConstraintLayout) rootView, debugInfoText, mapBackgroundCL, mapLayout, translatedByGoogleInfo, translationAdditionInfo);
                    }
                }
            }
        }
        // id names whichever of the four lookups failed first. For example, if mapLayout is
        // absent, the message names mapLayout and the two translation views are never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
