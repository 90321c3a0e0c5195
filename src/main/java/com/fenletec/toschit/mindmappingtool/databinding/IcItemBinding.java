/*
 * Binds the ic_item layout: three TextViews, an ImageButton, a plain View and a nested
 * ConstraintLayout. The inflate helpers inflate ic_item and pass its root to bind, which resolves
 * six ids in order and throws on the first one missing.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;

public final class IcItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView conText;

  /**
   * Found by id like the other views, whereas the root is only cast. If the root itself carries
   * this id, findViewById returns the root, so both fields would then point at one view.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ImageButton deleteBut;

  @NonNull
  public final TextView fromText;

  /**
   * Typed as plain View, so a view of any class with this id passes the assignment without a cast
   * failure.
   */
  @NonNull
  public final View icLine;

  @NonNull
  public final TextView toText;

  private IcItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView conText,
      @NonNull ConstraintLayout constraintLayout, @NonNull ImageButton deleteBut,
      @NonNull TextView fromText, @NonNull View icLine, @NonNull TextView toText) {
    this.rootView = rootView;
    this.conText = conText;
    this.constraintLayout = constraintLayout;
    this.deleteBut = deleteBut;
    this.fromText = fromText;
    this.icLine = icLine;
    this.toText = toText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IcItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IcItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // With attachToParent true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.ic_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IcItemBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.conText;
      TextView conText = rootView.findViewById(id);
      if (conText == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = rootView.findViewById(id);
      if (constraintLayout == null) {
        break missingId;
      }

      // The field is deleteBut but the id looked up is delete_but, so renaming one does not rename
      // the other.
      id = R.id.delete_but;
      ImageButton deleteBut = rootView.findViewById(id);
      if (deleteBut == null) {
        break missingId;
      }

      id = R.id.fromText;
      TextView fromText = rootView.findViewById(id);
      if (fromText == null) {
        break missingId;
      }

      id = R.id.icLine;
      View icLine = rootView.findViewById(id);
      if (icLine == null) {
        break missingId;
      }

      id = R.id.toText;
      TextView toText = rootView.findViewById(id);
      if (toText == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only at this point, after all six lookups.
      return new IcItemBinding((ConstraintLayout) rootView, conText, constraintLayout, deleteBut,
          fromText, icLine, toText);
    }
    // For example, if conText and constraintLayout resolve but delete_but does not, id holds
    // R.id.delete_but, and the exception message ends with that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
