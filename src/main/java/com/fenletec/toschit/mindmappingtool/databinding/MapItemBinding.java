/*
 * Inflates or wraps the map_item layout, whose root must be a ConstraintLayout, and resolves its
 * ten required child views into final typed fields. The inflate overloads end in bind, which looks
 * up each child by id in a fixed order and throws on the first missing one, so a returned instance
 * never holds a null view.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;

public final class MapItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView SmallSideInfoText;

  @NonNull
  public final ImageButton copyBut;

  @NonNull
  public final ImageButton deleteBut;

  @NonNull
  public final TextView fileNameText;

  @NonNull
  public final TextView keyWordText;

  @NonNull
  public final TextView lastChangeAsInt;

  @NonNull
  public final TextView lastChangeText;

  @NonNull
  public final ConstraintLayout mapButton;

  @NonNull
  public final TextView mapNameText;

  @NonNull
  public final ImageView mapPreviewImg;

  private MapItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView SmallSideInfoText,
      @NonNull ImageButton copyBut, @NonNull ImageButton deleteBut,
      @NonNull TextView fileNameText, @NonNull TextView keyWordText,
      @NonNull TextView lastChangeAsInt, @NonNull TextView lastChangeText,
      @NonNull ConstraintLayout mapButton, @NonNull TextView mapNameText,
      @NonNull ImageView mapPreviewImg) {
    this.rootView = rootView;
    this.SmallSideInfoText = SmallSideInfoText;
    this.copyBut = copyBut;
    this.deleteBut = deleteBut;
    this.fileNameText = fileNameText;
    this.keyWordText = keyWordText;
    this.lastChangeAsInt = lastChangeAsInt;
    this.lastChangeText = lastChangeText;
    this.mapButton = mapButton;
    this.mapNameText = mapNameText;
    this.mapPreviewImg = mapPreviewImg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the view detached, with no parent to supply layout params for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, lets the inflater build layout params for the root without attaching
    // it; attachment happens only through addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.map_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapItemBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that the exception after the block reports the view that was
    // missing.
    int id;
    // A break out of this block skips the return and reaches the exception; a complete pass
    // constructs the binding.
    missingId: {
      // Lookups run in this order and stop at the first absent view; if both copy_but and
      // delete_but were missing, only copy_but would be reported.
      id = R.id.SmallSideInfoText;
      TextView SmallSideInfoText = rootView.findViewById(id);
      if (SmallSideInfoText == null) {
        break missingId;
      }

      id = R.id.copy_but;
      ImageButton copyBut = rootView.findViewById(id);
      if (copyBut == null) {
        break missingId;
      }

      id = R.id.delete_but;
      ImageButton deleteBut = rootView.findViewById(id);
      if (deleteBut == null) {
        break missingId;
      }

      id = R.id.file_name_text;
      TextView fileNameText = rootView.findViewById(id);
      if (fileNameText == null) {
        break missingId;
      }

      id = R.id.key_word_text;
      TextView keyWordText = rootView.findViewById(id);
      if (keyWordText == null) {
        break missingId;
      }

      id = R.id.lastChangeAsInt;
      TextView lastChangeAsInt = rootView.findViewById(id);
      if (lastChangeAsInt == null) {
        break missingId;
      }

      id = R.id.last_change_text;
      TextView lastChangeText = rootView.findViewById(id);
      if (lastChangeText == null) {
        break missingId;
      }

      id = R.id.map_button;
      ConstraintLayout mapButton = rootView.findViewById(id);
      if (mapButton == null) {
        break missingId;
      }

      id = R.id.map_name_text;
      TextView mapNameText = rootView.findViewById(id);
      if (mapNameText == null) {
        break missingId;
      }

      id = R.id.map_preview_img;
      ImageView mapPreviewImg = rootView.findViewById(id);
      if (mapPreviewImg == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if it is not a ConstraintLayout, even when all
      // children were found.
      return new MapItemBinding((ConstraintLayout) rootView, SmallSideInfoText, copyBut, deleteBut,
          fileNameText, keyWordText, lastChangeAsInt, lastChangeText, mapButton, mapNameText,
          mapPreviewImg);
    }
    // Reached only through a break; getResourceName turns the numeric id into a readable name such
    // as package:id/key_word_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
