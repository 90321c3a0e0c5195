/*
 * Binds the independent_connection_single layout to ten typed fields: a TextInputEditText, two
 * Spinner and Button pairs, a CheckBox, two LinearLayouts, an ExpandableListView and
 * iCSMainLayout. iCSMainLayout is taken from the root rather than looked up. Both inflate methods
 * end in bind, which walks nine ids in a fixed order and constructs the binding only when each one
 * resolves.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;
import com.google.android.material.textfield.TextInputEditText;

public final class IndependentConnectionSingleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText connectionText;

  @NonNull
  public final LinearLayout fieldsLL;

  @NonNull
  public final Spinner firstFieldSideSpinner;

  @NonNull
  public final Button firstFieldView;

  /**
   * Refers to the same object as rootView, since bind fills both from one cast of the root.
   */
  @NonNull
  public final ConstraintLayout iCSMainLayout;

  @NonNull
  public final CheckBox iCTextAboveLine;

  @NonNull
  public final LinearLayout optionsLL;

  @NonNull
  public final ExpandableListView optionsLayout;

  @NonNull
  public final Spinner secondFieldSideSpinner;

  @NonNull
  public final Button secondFieldView;

  /**
   * Only bind calls this private constructor, after each lookup has passed its null check, so
   * every field is non-null and set exactly once.
   */
  private IndependentConnectionSingleBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText connectionText, @NonNull LinearLayout fieldsLL,
      @NonNull Spinner firstFieldSideSpinner, @NonNull Button firstFieldView,
      @NonNull ConstraintLayout iCSMainLayout, @NonNull CheckBox iCTextAboveLine,
      @NonNull LinearLayout optionsLL, @NonNull ExpandableListView optionsLayout,
      @NonNull Spinner secondFieldSideSpinner, @NonNull Button secondFieldView) {
    this.rootView = rootView;
    this.connectionText = connectionText;
    this.fieldsLL = fieldsLL;
    this.firstFieldSideSpinner = firstFieldSideSpinner;
    this.firstFieldView = firstFieldView;
    this.iCSMainLayout = iCSMainLayout;
    this.iCTextAboveLine = iCTextAboveLine;
    this.optionsLL = optionsLL;
    this.optionsLayout = optionsLayout;
    this.secondFieldSideSpinner = secondFieldSideSpinner;
    this.secondFieldView = secondFieldView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IndependentConnectionSingleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IndependentConnectionSingleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params while false keeps the root detached. Attaching is done
    // below with addView, which throws if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.independent_connection_single, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IndependentConnectionSingleBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.connectionText;
      TextInputEditText connectionText = rootView.findViewById(id);
      if (connectionText == null) {
        break missingId;
      }

      id = R.id.fieldsLL;
      LinearLayout fieldsLL = rootView.findViewById(id);
      if (fieldsLL == null) {
        break missingId;
      }

      id = R.id.firstFieldSideSpinner;
      Spinner firstFieldSideSpinner = rootView.findViewById(id);
      if (firstFieldSideSpinner == null) {
        break missingId;
      }

      id = R.id.firstFieldView;
      // The generic result is cast to Button at this assignment, so a view of an unrelated class
      // with this id throws ClassCastException instead of breaking out.
      Button firstFieldView = rootView.findViewById(id);
      if (firstFieldView == null) {
        break missingId;
      }

      // The root is cast partway through the lookups. A root that is not a ConstraintLayout throws
      // ClassCastException here, before the last five ids are checked, so a missing view among
      // them is not reported.
      ConstraintLayout iCSMainLayout = (ConstraintLayout) rootView;

      id = R.id.iCTextAboveLine;
      CheckBox iCTextAboveLine = rootView.findViewById(id);
      if (iCTextAboveLine == null) {
        break missingId;
      }

      id = R.id.optionsLL;
      LinearLayout optionsLL = rootView.findViewById(id);
      if (optionsLL == null) {
        break missingId;
      }

      id = R.id.optionsLayout;
      ExpandableListView optionsLayout = rootView.findViewById(id);
      if (optionsLayout == null) {
        break missingId;
      }

      id = R.id.secondFieldSideSpinner;
      Spinner secondFieldSideSpinner = rootView.findViewById(id);
      if (secondFieldSideSpinner == null) {
        break missingId;
      }

      id = R.id.secondFieldView;
      Button secondFieldView = rootView.findViewById(id);
      if (secondFieldView == null) {
        break missingId;
      }

      // The root is cast again here, so the first and sixth arguments are the same
      // ConstraintLayout.
      return new IndependentConnectionSingleBinding((ConstraintLayout) rootView, connectionText,
          fieldsLL, firstFieldSideSpinner, firstFieldView, iCSMainLayout, iCTextAboveLine,
          optionsLL, optionsLayout, secondFieldSideSpinner, secondFieldView);
    }
    // For example, if only secondFieldView is missing, all eight earlier lookups and the root cast
    // succeed, id is left at R.id.secondFieldView, and the NullPointerException message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
