/*
 * Binds the fragment_online_menu layout to nine typed fields: three TextViews, a LinearLayout, a
 * ScrollView, an ExpandableFab and three FabOption views from the efab widget library. The inflate
 * overloads create the view tree and hand its root to bind. bind finds each id in order and
 * constructs the binding only if all nine resolve; otherwise it throws with the missing id's name.
 * As in the other bindings here, the root must be a ConstraintLayout.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;
import com.nambimobile.widgets.efab.ExpandableFab;
import com.nambimobile.widgets.efab.FabOption;

public final class FragmentOnlineMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FabOption StartAPrivateTeamRoomOption;

  @NonNull
  public final TextView VisibilitiyStatusOut;

  @NonNull
  public final TextView YourOnlineMapsTitle;

  @NonNull
  public final LinearLayout mapsListLL;

  @NonNull
  public final ScrollView scrollView2;

  @NonNull
  public final TextView teamMapIsBetaText;

  @NonNull
  public final ExpandableFab uploadActionFab;

  @NonNull
  public final FabOption uploadPrivatesMapsOption;

  @NonNull
  public final FabOption uploadPublicMapOption;

  /**
   * Private and reached only from bind, so each argument has passed its null check and every
   * public field is set once and never reassigned.
   */
  private FragmentOnlineMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull FabOption StartAPrivateTeamRoomOption,
      @NonNull TextView VisibilitiyStatusOut, @NonNull TextView YourOnlineMapsTitle,
      @NonNull LinearLayout mapsListLL, @NonNull ScrollView scrollView2,
      @NonNull TextView teamMapIsBetaText, @NonNull ExpandableFab uploadActionFab,
      @NonNull FabOption uploadPrivatesMapsOption, @NonNull FabOption uploadPublicMapOption) {
    this.rootView = rootView;
    this.StartAPrivateTeamRoomOption = StartAPrivateTeamRoomOption;
    this.VisibilitiyStatusOut = VisibilitiyStatusOut;
    this.YourOnlineMapsTitle = YourOnlineMapsTitle;
    this.mapsListLL = mapsListLL;
    this.scrollView2 = scrollView2;
    this.teamMapIsBetaText = teamMapIsBetaText;
    this.uploadActionFab = uploadActionFab;
    this.uploadPrivatesMapsOption = uploadPrivatesMapsOption;
    this.uploadPublicMapOption = uploadPublicMapOption;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnlineMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnlineMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent but with false gives the root parent-based layout params without
    // attaching it. The manual addView below needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_online_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnlineMenuBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view; id then names that view.
    int id;
    // Lookups run in declaration order, so when several views are missing the exception names the
    // earliest one in this sequence.
    missingId: {
      id = R.id.StartAPrivateTeamRoomOption;
      // The generic findViewById result is cast to FabOption at this assignment. A view of another
      // class with this id throws ClassCastException rather than being treated as missing.
      FabOption StartAPrivateTeamRoomOption = rootView.findViewById(id);
      if (StartAPrivateTeamRoomOption == null) {
        break missingId;
      }

      id = R.id.VisibilitiyStatusOut;
      TextView VisibilitiyStatusOut = rootView.findViewById(id);
      if (VisibilitiyStatusOut == null) {
        break missingId;
      }

      id = R.id.YourOnlineMapsTitle;
      TextView YourOnlineMapsTitle = rootView.findViewById(id);
      if (YourOnlineMapsTitle == null) {
        break missingId;
      }

      id = R.id.mapsListLL;
      LinearLayout mapsListLL = rootView.findViewById(id);
      if (mapsListLL == null) {
        break missingId;
      }

      id = R.id.scrollView2;
      ScrollView scrollView2 = rootView.findViewById(id);
      if (scrollView2 == null) {
        break missingId;
      }

      id = R.id.teamMapIsBetaText;
      TextView teamMapIsBetaText = rootView.findViewById(id);
      if (teamMapIsBetaText == null) {
        break missingId;
      }

      id = R.id.uploadActionFab;
      ExpandableFab uploadActionFab = rootView.findViewById(id);
      if (uploadActionFab == null) {
        break missingId;
      }

      id = R.id.uploadPrivatesMapsOption;
      FabOption uploadPrivatesMapsOption = rootView.findViewById(id);
      if (uploadPrivatesMapsOption == null) {
        break missingId;
      }

      id = R.id.uploadPublicMapOption;
      FabOption uploadPublicMapOption = rootView.findViewById(id);
      if (uploadPublicMapOption == null) {
        break missingId;
      }

      // Casting the root here means a layout whose top view is not a ConstraintLayout fails with
      // ClassCastException only after all nine lookups succeed.
      return new FragmentOnlineMenuBinding((ConstraintLayout) rootView,
          StartAPrivateTeamRoomOption, VisibilitiyStatusOut, YourOnlineMapsTitle, mapsListLL,
          scrollView2, teamMapIsBetaText, uploadActionFab, uploadPrivatesMapsOption,
          uploadPublicMapOption);
    }
    // For example, if only teamMapIsBetaText is absent, the first five lookups succeed and the
    // sixth breaks out with id set to R.id.teamMapIsBetaText. The last three views are never
    // looked up, and the message names teamMapIsBetaText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
