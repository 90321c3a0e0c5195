/*
 * Binds the settings screen layout, rooted at a ConstraintLayout, to fourteen typed child views:
 * five TextView labels, three SwitchMaterial toggles, two Spinners, an EditText for the map name,
 * two Buttons and an ImageButton. inflate builds the tree without attaching it, optionally adds it
 * to the parent, then delegates to bind. bind looks up every child by ID in one fixed order and
 * builds the object only when all fourteen are present, so callers can use each public field
 * without null checks. Any missing view ends the chain with an exception that names it.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ActivitySettingsBinding implements ViewBinding {
    /**
     * An ImageButton, not a Button, so code written against the Button type cannot be reused for
     * it.
     */
    public final ImageButton analyticsInfoBut;
    public final TextView constGlobalText;
    public final TextView constLocalText;
    public final TextView constMapName;
    public final TextView constOnLongClickText;
    public final SwitchMaterial disableAnalytic;
    public final SwitchMaterial downloadViaCellular;
    public final Spinner longClickActionSpinner;
    public final EditText mapNameInput;
    public final Button okBut;
    public final SwitchMaterial saveExpansionStateSwitch;
    public final TextView textView3;
    public final Spinner themeSpinner;
    public final Button translationModelsBut;
    /**
     * Private, and exposed only through getRoot, which returns it typed as ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    /**
     * Only bind calls this constructor, and it does so after every lookup has succeeded; that is
     * what guarantees none of the fields is null.
     */
    private ActivitySettingsBinding(ConstraintLayout rootView, ImageButton analyticsInfoBut, TextView constGlobalText, TextView constLocalText, TextView constMapName, TextView constOnLongClickText, SwitchMaterial disableAnalytic, SwitchMaterial downloadViaCellular, Spinner longClickActionSpinner, EditText mapNameInput, Button okBut, SwitchMaterial saveExpansionStateSwitch, TextView textView3, Spinner themeSpinner, Button translationModelsBut) {
        this.rootView = rootView;
        this.analyticsInfoBut = analyticsInfoBut;
        this.constGlobalText = constGlobalText;
        this.constLocalText = constLocalText;
        this.constMapName = constMapName;
        this.constOnLongClickText = constOnLongClickText;
        this.disableAnalytic = disableAnalytic;
        this.downloadViaCellular = downloadViaCellular;
        this.longClickActionSpinner = longClickActionSpinner;
        this.mapNameInput = mapNameInput;
        this.okBut = okBut;
        this.saveExpansionStateSwitch = saveExpansionStateSwitch;
        this.textView3 = textView3;
        this.themeSpinner = themeSpinner;
        this.translationModelsBut = translationModelsBut;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Convenience form with no parent. The root is therefore inflated without a parent to resolve
     * its layout parameters against, and is not attached anywhere.
     */
    public static ActivitySettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passes false for attach even when attachToParent is true. The root is added by hand on
        // the next lines, so bind receives the inflated root itself rather than the parent that
        // LayoutInflater returns when it attaches.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySettingsBinding bind(View rootView) {
        // The nested checks walk the views in declaration order, and id is reassigned just before
        // each lookup. If, say, every view up to mapNameInput is found but ok_but is absent, id
        // still holds ok_but when control falls through to the throw, and no later view is
        // searched.
        int id = R.id.analyticsInfo_But;
        ImageButton analyticsInfoBut = rootView.findViewById(R.id.analyticsInfo_But);
        if (analyticsInfoBut != null) {
            id = R.id.const_Global_text;
            TextView constGlobalText = rootView.findViewById(R.id.const_Global_text);
            if (constGlobalText != null) {
                id = R.id.const_local_text;
                TextView constLocalText = rootView.findViewById(R.id.const_local_text);
                if (constLocalText != null) {
                    id = R.id.constMapName;
                    TextView constMapName = rootView.findViewById(R.id.constMapName);
                    if (constMapName != null) {
                        id = R.id.const_OnLongClick_text;
                        TextView constOnLongClickText = rootView.findViewById(R.id.const_OnLongClick_text);
                        if (constOnLongClickText != null) {
                            id = R.id.disableAnalytic;
                            SwitchMaterial disableAnalytic = rootView.findViewById(R.id.disableAnalytic);
                            if (disableAnalytic != null) {
                                id = R.id.downloadViaCellular;
                                SwitchMaterial downloadViaCellular = rootView.findViewById(R.id.downloadViaCellular);
                                if (downloadViaCellular != null) {
                                    id = R.id.longClickActionSpinner;
                                    Spinner longClickActionSpinner = rootView.findViewById(R.id.longClickActionSpinner);
                                    if (longClickActionSpinner != null) {
                                        id = R.id.mapNameInput;
                                        EditText mapNameInput = rootView.findViewById(R.id.mapNameInput);
                                        if (mapNameInput != null) {
                                            id = R.id.ok_but;
                                            Button okBut = rootView.findViewById(R.id.ok_but);
                                            if (okBut != null) {
                                                id = R.id.saveExpansionStateSwitch;
                                                SwitchMaterial saveExpansionStateSwitch = rootView.findViewById(R.id.saveExpansionStateSwitch);
                                                if (saveExpansionStateSwitch != null) {
                                                    id = R.id.textView3;
                                                    TextView textView3 = rootView.findViewById(R.id.textView3);
                                                    if (textView3 != null) {
                                                        id = R.id.themeSpinner;
                                                        Spinner themeSpinner = rootView.findViewById(R.id.themeSpinner);
                                                        if (themeSpinner != null) {
                                                            id = R.id.translationModels_but;
                                                            Button translationModelsBut = rootView.findViewById(R.id.translationModels_but);
                                                            if (translationModelsBut != null) {
                                                                // The cast of the root to ConstraintLayout runs only
                                                                // after all fourteen lookups succeed. A root of
                                                                // another type then fails with ClassCastException
                                                                // rather than with the missing-view message.
                                                                return new ActivitySettingsBinding((ConstraintLayout) rootView, analyticsInfoBut, constGlobalText, constLocalText, constMapName, constOnLongClickText, disableAnalytic, downloadViaCellular, longClickActionSpinner, mapNameInput, okBut, saveExpansionStateSwitch, textView3, themeSpinner, translationModelsBut);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached from any failed check in the chain. The resource name of the last assigned id
        // becomes part of the NullPointerException text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
