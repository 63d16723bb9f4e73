/*
 * Binds the how-people-works bottom sheet layout, a NestedScrollView with a single got-it text
 * view, to a typed field after inflating or when given an existing root.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * A view binding for the {@code bottomsheet_fig_how_people_works.xml} layout.
 */
public final class BottomsheetFigHowPeopleWorksBinding implements ViewBinding {
  /**
   * Set from the root after a cast in bind, so the layout's top element must be a
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView figHowPeopleWorksGotIt;

  private BottomsheetFigHowPeopleWorksBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView figHowPeopleWorksGotIt) {
    this.rootView = rootView;
    this.figHowPeopleWorksGotIt = figHowPeopleWorksGotIt;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomsheetFigHowPeopleWorksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomsheetFigHowPeopleWorksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when present, shapes the root's layout parameters, while attaching is left to
    // the flag checked next.
    View root = inflater.inflate(R.layout.bottomsheet_fig_how_people_works, parent, false);
    // A true attachToParent with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomsheetFigHowPeopleWorksBinding bind(@NonNull View rootView) {
    int id;
    // With only one required view, the block is left only when figHowPeopleWorksGotIt is absent,
    // and that id is the one reported.
    missingId: {
      id = R.id.figHowPeopleWorksGotIt;
      TextView figHowPeopleWorksGotIt = ViewBindings.findChildViewById(rootView, id);
      if (figHowPeopleWorksGotIt == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a NestedScrollView.
      return new BottomsheetFigHowPeopleWorksBinding((NestedScrollView) rootView, figHowPeopleWorksGotIt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
