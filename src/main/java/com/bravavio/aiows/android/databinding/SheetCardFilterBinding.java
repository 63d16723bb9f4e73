/*
 * Gives typed access to the sheet_card_filter layout. inflate builds it, bind pulls out six
 * children by id, and the private constructor keeps them as final fields beside the LinearLayout
 * root. Every path goes through bind, which either returns a binding with every view present or
 * throws NullPointerException naming the first absent id.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetCardFilterBinding implements ViewBinding {
  /**
   * The LinearLayout that bind received; getRoot hands it back unchanged, so a caller adding the
   * sheet to a container uses this view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView filterApply;

  @NonNull
  public final ImageView filterBack;

  @NonNull
  public final TextView filterCancel;

  @NonNull
  public final LinearLayout filterGroups;

  @NonNull
  public final TextView filterReset;

  @NonNull
  public final TextView filterTitle;

  private SheetCardFilterBinding(@NonNull LinearLayout rootView, @NonNull TextView filterApply,
      @NonNull ImageView filterBack, @NonNull TextView filterCancel,
      @NonNull LinearLayout filterGroups, @NonNull TextView filterReset,
      @NonNull TextView filterTitle) {
    this.rootView = rootView;
    this.filterApply = filterApply;
    this.filterBack = filterBack;
    this.filterCancel = filterCancel;
    this.filterGroups = filterGroups;
    this.filterReset = filterReset;
    this.filterTitle = filterTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetCardFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching, for callers that place the root themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetCardFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false yields the layout's own root. Had it been true, the
    // inflater would return parent and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.sheet_card_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetCardFilterBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    // Each step sets id first, so on a miss the labeled break carries out the id of the view that
    // failed, and the later lookups are skipped.
    missingId: {
      id = R.id.filter_apply;
      TextView filterApply = ViewBindings.findChildViewById(rootView, id);
      if (filterApply == null) {
        break missingId;
      }

      id = R.id.filter_back;
      ImageView filterBack = ViewBindings.findChildViewById(rootView, id);
      if (filterBack == null) {
        break missingId;
      }

      id = R.id.filter_cancel;
      TextView filterCancel = ViewBindings.findChildViewById(rootView, id);
      if (filterCancel == null) {
        break missingId;
      }

      id = R.id.filter_groups;
      LinearLayout filterGroups = ViewBindings.findChildViewById(rootView, id);
      if (filterGroups == null) {
        break missingId;
      }

      id = R.id.filter_reset;
      TextView filterReset = ViewBindings.findChildViewById(rootView, id);
      if (filterReset == null) {
        break missingId;
      }

      id = R.id.filter_title;
      TextView filterTitle = ViewBindings.findChildViewById(rootView, id);
      if (filterTitle == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if rootView has another type, even when
      // all six children were found.
      return new SheetCardFilterBinding((LinearLayout) rootView, filterApply, filterBack,
          filterCancel, filterGroups, filterReset, filterTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
