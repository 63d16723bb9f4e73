/*
 * Connects the sheet_fig_action_menu layout to typed fields for its NestedScrollView root, one
 * LinearLayout and one TextView. inflate builds the tree and passes it to bind, which finds both
 * children by ID and hands them, with the root, to the private constructor.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetFigActionMenuBinding implements ViewBinding {
  /**
   * Private, and returned by getRoot() as a NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout figActionSheetList;

  @NonNull
  public final TextView figActionSheetTitle;

  private SheetFigActionMenuBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout figActionSheetList, @NonNull TextView figActionSheetTitle) {
    this.rootView = rootView;
    this.figActionSheetList = figActionSheetList;
    this.figActionSheetTitle = figActionSheetTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetFigActionMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetFigActionMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is given only so layout parameters fit it. The attach happens next and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_fig_action_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetFigActionMenuBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id is set before each lookup, so after a break it names the missing view. If both are
    // missing, figActionSheetList is reported because it is checked first.
    missingId: {
      id = R.id.figActionSheetList;
      LinearLayout figActionSheetList = ViewBindings.findChildViewById(rootView, id);
      if (figActionSheetList == null) {
        break missingId;
      }

      id = R.id.figActionSheetTitle;
      TextView figActionSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (figActionSheetTitle == null) {
        break missingId;
      }

      // A root that is not a NestedScrollView throws ClassCastException at this cast.
      return new SheetFigActionMenuBinding((NestedScrollView) rootView, figActionSheetList,
          figActionSheetTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
