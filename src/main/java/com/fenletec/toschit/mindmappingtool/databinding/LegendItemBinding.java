/*
 * Gives typed access to three Buttons, an ImageButton, a TextInputLayout and a TextInputEditText
 * in the legend_item layout. The static inflate overloads create the tree and hand its root to
 * bind. bind checks each id in turn and casts the root to LinearLayout for the private field.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binds six views of legend_item. Its root is a LinearLayout, so getRoot returns that type.
 */
public final class LegendItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button backgroundBut;

  @NonNull
  public final Button connectionBut;

  @NonNull
  public final ImageButton deleteLegendItemBut;

  @NonNull
  public final TextInputLayout textInput;

  @NonNull
  public final TextInputEditText textInputField;

  @NonNull
  public final Button textbut;

  /**
   * Private and reached only through bind, so every argument has already passed its null check.
   */
  private LegendItemBinding(@NonNull LinearLayout rootView, @NonNull Button backgroundBut,
      @NonNull Button connectionBut, @NonNull ImageButton deleteLegendItemBut,
      @NonNull TextInputLayout textInput, @NonNull TextInputEditText textInputField,
      @NonNull Button textbut) {
    this.rootView = rootView;
    this.backgroundBut = backgroundBut;
    this.connectionBut = connectionBut;
    this.deleteLegendItemBut = deleteLegendItemBut;
    this.textInput = textInput;
    this.textInputField = textInputField;
    this.textbut = textbut;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LegendItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LegendItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here only shapes the root's layout params. Attaching is done by the addView
    // call below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.legend_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LegendItemBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view; id then names that view.
    int id;
    // Lookups run in declaration order, so when several views are missing only the earliest in
    // this sequence is reported.
    missingId: {
      id = R.id.backgroundBut;
      Button backgroundBut = rootView.findViewById(id);
      if (backgroundBut == null) {
        break missingId;
      }

      id = R.id.connectionBut;
      Button connectionBut = rootView.findViewById(id);
      if (connectionBut == null) {
        break missingId;
      }

      id = R.id.deleteLegendItemBut;
      ImageButton deleteLegendItemBut = rootView.findViewById(id);
      if (deleteLegendItemBut == null) {
        break missingId;
      }

      id = R.id.textInput;
      // findViewById is generic, so the cast to TextInputLayout happens at this assignment. A
      // differently typed view with this id throws ClassCastException rather than reaching the
      // null check.
      TextInputLayout textInput = rootView.findViewById(id);
      if (textInput == null) {
        break missingId;
      }

      id = R.id.textInputField;
      TextInputEditText textInputField = rootView.findViewById(id);
      if (textInputField == null) {
        break missingId;
      }

      id = R.id.textbut;
      Button textbut = rootView.findViewById(id);
      if (textbut == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, unlike the ConstraintLayout roots of the other
      // bindings. A view tree with any other root class throws ClassCastException after all six
      // lookups succeed.
      return new LegendItemBinding((LinearLayout) rootView, backgroundBut, connectionBut,
          deleteLegendItemBut, textInput, textInputField, textbut);
    }
    // For example, if the first five views resolve but textbut does not, id holds R.id.textbut,
    // and getResourceName turns it into the name in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
