/*
 * Maps the fragment_online_map_explorer layout to fourteen public typed view fields plus a private
 * root. The inflate overloads create the tree and feed its root to bind. bind looks up thirteen
 * ids in a fixed order and fills explorerRoot from the root itself rather than by id. The
 * constructor is private, so bind is the only way to get an instance, and every field has passed
 * its null check.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentOnlineMapExplorerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView ExploreOrSearchConst;

  @NonNull
  public final TextInputEditText KeywordFilterInputText;

  @NonNull
  public final TextInputEditText KeywordFilterInputText1;

  @NonNull
  public final TextInputLayout NameFilterInputLayout;

  @NonNull
  public final TextInputLayout NameFilterInputLayout1;

  @NonNull
  public final TextInputLayout NameFilterInputLayout2;

  @NonNull
  public final LinearLayout ResultLinearLayout;

  @NonNull
  public final ScrollView ResultsLayout;

  @NonNull
  public final ImageButton SearchButton;

  @NonNull
  public final TextView SearchInfoText;

  @NonNull
  public final LinearLayout SearchLinearLayout;

  /**
   * Holds the same object as rootView, since bind fills both from one cast of the root, so either
   * reference reaches the top ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout explorerRoot;

  @NonNull
  public final Button startNewSearchButton;

  @NonNull
  public final TextInputEditText textInputField;

  private FragmentOnlineMapExplorerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView ExploreOrSearchConst,
      @NonNull TextInputEditText KeywordFilterInputText,
      @NonNull TextInputEditText KeywordFilterInputText1,
      @NonNull TextInputLayout NameFilterInputLayout,
      @NonNull TextInputLayout NameFilterInputLayout1,
      @NonNull TextInputLayout NameFilterInputLayout2,
      @NonNull LinearLayout ResultLinearLayout, @NonNull ScrollView ResultsLayout,
      @NonNull ImageButton SearchButton, @NonNull TextView SearchInfoText,
      @NonNull LinearLayout SearchLinearLayout, @NonNull ConstraintLayout explorerRoot,
      @NonNull Button startNewSearchButton, @NonNull TextInputEditText textInputField) {
    this.rootView = rootView;
    this.ExploreOrSearchConst = ExploreOrSearchConst;
    this.KeywordFilterInputText = KeywordFilterInputText;
    this.KeywordFilterInputText1 = KeywordFilterInputText1;
    this.NameFilterInputLayout = NameFilterInputLayout;
    this.NameFilterInputLayout1 = NameFilterInputLayout1;
    this.NameFilterInputLayout2 = NameFilterInputLayout2;
    this.ResultLinearLayout = ResultLinearLayout;
    this.ResultsLayout = ResultsLayout;
    this.SearchButton = SearchButton;
    this.SearchInfoText = SearchInfoText;
    this.SearchLinearLayout = SearchLinearLayout;
    this.explorerRoot = explorerRoot;
    this.startNewSearchButton = startNewSearchButton;
    this.textInputField = textInputField;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnlineMapExplorerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnlineMapExplorerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the root its layout params without attaching it. Attaching happens on the
    // next lines, so a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_online_map_explorer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnlineMapExplorerBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view; id then names that view.
    int id;
    // The order of the lookups decides which id is reported when several views are missing: the
    // first one in this sequence is named.
    missingId: {
      id = R.id.ExploreOrSearchConst;
      TextView ExploreOrSearchConst = rootView.findViewById(id);
      if (ExploreOrSearchConst == null) {
        break missingId;
      }

      id = R.id.KeywordFilterInputText;
      // findViewById is generic, so the cast to TextInputEditText happens at this assignment. A
      // view with this id but of another type throws ClassCastException instead of reaching the
      // null check.
      TextInputEditText KeywordFilterInputText = rootView.findViewById(id);
      if (KeywordFilterInputText == null) {
        break missingId;
      }

      id = R.id.KeywordFilterInputText1;
      TextInputEditText KeywordFilterInputText1 = rootView.findViewById(id);
      if (KeywordFilterInputText1 == null) {
        break missingId;
      }

      id = R.id.NameFilterInputLayout;
      TextInputLayout NameFilterInputLayout = rootView.findViewById(id);
      if (NameFilterInputLayout == null) {
        break missingId;
      }

      id = R.id.NameFilterInputLayout1;
      TextInputLayout NameFilterInputLayout1 = rootView.findViewById(id);
      if (NameFilterInputLayout1 == null) {
        break missingId;
      }

      id = R.id.NameFilterInputLayout2;
      TextInputLayout NameFilterInputLayout2 = rootView.findViewById(id);
      if (NameFilterInputLayout2 == null) {
        break missingId;
      }

      id = R.id.ResultLinearLayout;
      LinearLayout ResultLinearLayout = rootView.findViewById(id);
      if (ResultLinearLayout == null) {
        break missingId;
      }

      id = R.id.ResultsLayout;
      ScrollView ResultsLayout = rootView.findViewById(id);
      if (ResultsLayout == null) {
        break missingId;
      }

      id = R.id.SearchButton;
      ImageButton SearchButton = rootView.findViewById(id);
      if (SearchButton == null) {
        break missingId;
      }

      id = R.id.SearchInfoText;
      TextView SearchInfoText = rootView.findViewById(id);
      if (SearchInfoText == null) {
        break missingId;
      }

      id = R.id.SearchLinearLayout;
      LinearLayout SearchLinearLayout = rootView.findViewById(id);
      if (SearchLinearLayout == null) {
        break missingId;
      }

      // The root is cast here, partway through the lookups. A root that is not a ConstraintLayout
      // therefore throws ClassCastException before startNewSearchButton and textInputField are
      // checked, and if one of those is also missing it is never reported.
      ConstraintLayout explorerRoot = (ConstraintLayout) rootView;

      id = R.id.startNewSearchButton;
      Button startNewSearchButton = rootView.findViewById(id);
      if (startNewSearchButton == null) {
        break missingId;
      }

      id = R.id.textInputField;
      TextInputEditText textInputField = rootView.findViewById(id);
      if (textInputField == null) {
        break missingId;
      }

      // The first argument and explorerRoot are the same view, cast twice.
      return new FragmentOnlineMapExplorerBinding((ConstraintLayout) rootView,
          ExploreOrSearchConst, KeywordFilterInputText, KeywordFilterInputText1,
          NameFilterInputLayout, NameFilterInputLayout1, NameFilterInputLayout2,
          ResultLinearLayout, ResultsLayout, SearchButton, SearchInfoText, SearchLinearLayout,
          explorerRoot, startNewSearchButton, textInputField);
    }
    // For example, if every view up to SearchInfoText exists but SearchLinearLayout is absent, id
    // was last set to R.id.SearchLinearLayout. getResourceName then turns it into the name carried
    // by the NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
