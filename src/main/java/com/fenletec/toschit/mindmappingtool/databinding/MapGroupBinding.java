/*
 * Inflates or wraps the map_group layout and resolves its child views into final typed fields, so
 * callers reach them without repeated lookups. Both inflate overloads end in bind, which checks
 * every required child by id in a fixed order and throws on the first one absent, so a returned
 * instance always holds non-null views. The root must be a LinearLayout, since bind casts it.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;

public final class MapGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView expandAbleIcon;

  @NonNull
  public final TextView fileNameText;

  @NonNull
  public final TextView lastChangeText;

  @NonNull
  public final ConstraintLayout mapButton;

  /**
   * Holds the very LinearLayout passed to bind as root, not a child, so getRoot returns the same
   * object.
   */
  @NonNull
  public final LinearLayout mapGroupFrame;

  @NonNull
  public final TextView mapNameText;

  @NonNull
  public final ImageView mapPreviewImg;

  @NonNull
  public final LinearLayout mapVersionsLL;

  private MapGroupBinding(@NonNull LinearLayout rootView, @NonNull ImageView expandAbleIcon,
      @NonNull TextView fileNameText, @NonNull TextView lastChangeText,
      @NonNull ConstraintLayout mapButton, @NonNull LinearLayout mapGroupFrame,
      @NonNull TextView mapNameText, @NonNull ImageView mapPreviewImg,
      @NonNull LinearLayout mapVersionsLL) {
    this.rootView = rootView;
    this.expandAbleIcon = expandAbleIcon;
    this.fileNameText = fileNameText;
    this.lastChangeText = lastChangeText;
    this.mapButton = mapButton;
    this.mapGroupFrame = mapGroupFrame;
    this.mapNameText = mapNameText;
    this.mapPreviewImg = mapPreviewImg;
    this.mapVersionsLL = mapVersionsLL;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only lets the inflater build layout params for the root; attaching
    // happens through addView below, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.map_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapGroupBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, the exception names exactly the view that was
    // not found.
    int id;
    missingId: {
      id = R.id.expandAbleIcon;
      ImageView expandAbleIcon = rootView.findViewById(id);
      if (expandAbleIcon == null) {
        break missingId;
      }

      id = R.id.file_name_text;
      TextView fileNameText = rootView.findViewById(id);
      if (fileNameText == null) {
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

      // No lookup here, so id still names the last checked view; a root that is not a LinearLayout
      // throws ClassCastException.
      LinearLayout mapGroupFrame = (LinearLayout) rootView;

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

      id = R.id.map_versionsLL;
      LinearLayout mapVersionsLL = rootView.findViewById(id);
      if (mapVersionsLL == null) {
        break missingId;
      }

      return new MapGroupBinding((LinearLayout) rootView, expandAbleIcon, fileNameText,
          lastChangeText, mapButton, mapGroupFrame, mapNameText, mapPreviewImg, mapVersionsLL);
    }
    // For example, if map_preview_img is absent, id equals R.id.map_preview_img and
    // getResourceName gives a name of the form package:id/map_preview_img for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
