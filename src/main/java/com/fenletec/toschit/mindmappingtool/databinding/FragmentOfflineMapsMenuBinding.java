/*
 * Gives typed access to three views of the fragment_offline_maps_menu layout and to its
 * ConstraintLayout root. Both inflate overloads build the view tree and pass its root to bind,
 * which looks up each id in a fixed order and builds the binding only when every lookup succeeds.
 */
package com.fenletec.toschit.mindmappingtool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.fenletec.toschit.mindmappingtool.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FragmentOfflineMapsMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton createNewFab;

  @NonNull
  public final LinearLayout mapsListLL;

  @NonNull
  public final ScrollView scrollView2;

  private FragmentOfflineMapsMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton createNewFab, @NonNull LinearLayout mapsListLL,
      @NonNull ScrollView scrollView2) {
    this.rootView = rootView;
    this.createNewFab = createNewFab;
    this.mapsListLL = mapsListLL;
    this.scrollView2 = scrollView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOfflineMapsMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to take layout params from, and the root stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOfflineMapsMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's layout params, and false keeps it detached
    // because attaching is done by hand below. With attachToParent true and a null parent, the
    // addView call throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_offline_maps_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOfflineMapsMenuBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.createNewFab;
      FloatingActionButton createNewFab = rootView.findViewById(id);
      if (createNewFab == null) {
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

      // The root is cast, not looked up, so a root that is not a ConstraintLayout throws
      // ClassCastException here even after all three ids are found.
      return new FragmentOfflineMapsMenuBinding((ConstraintLayout) rootView, createNewFab,
          mapsListLL, scrollView2);
    }
    // For example, if createNewFab resolves but mapsListLL does not, id still holds
    // R.id.mapsListLL, and the message ends with that id's full name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
