/*
 * Binds the sheet_share_actions layout, whose root is a NestedScrollView, to nine required
 * children: two ImageViews, two LinearLayout groups and five TextViews. Both inflate overloads end
 * in bind, which resolves the ids one by one and stops at the first absent view with a
 * NullPointerException naming it. A binding exists only when all nine were found, so its public
 * final fields can be read without null checks.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetShareActionsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * shareSheetBack and shareSheetClose are both ImageViews and are bound separately, so each can
   * be shown, hidden or given its own listener.
   */
  @NonNull
  public final ImageView shareSheetBack;

  @NonNull
  public final TextView shareSheetCancel;

  @NonNull
  public final ImageView shareSheetClose;

  /**
   * The link and more groups are LinearLayout containers, each paired with its own label TextView
   * bound below.
   */
  @NonNull
  public final LinearLayout shareSheetLinkGroup;

  @NonNull
  public final TextView shareSheetLinkLabel;

  @NonNull
  public final LinearLayout shareSheetMoreGroup;

  @NonNull
  public final TextView shareSheetMoreLabel;

  @NonNull
  public final TextView shareSheetSubtitle;

  @NonNull
  public final TextView shareSheetTitle;

  /**
   * Only bind calls this, and only once all nine lookups succeeded, so every field is non-null.
   */
  private SheetShareActionsBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageView shareSheetBack, @NonNull TextView shareSheetCancel,
      @NonNull ImageView shareSheetClose, @NonNull LinearLayout shareSheetLinkGroup,
      @NonNull TextView shareSheetLinkLabel, @NonNull LinearLayout shareSheetMoreGroup,
      @NonNull TextView shareSheetMoreLabel, @NonNull TextView shareSheetSubtitle,
      @NonNull TextView shareSheetTitle) {
    this.rootView = rootView;
    this.shareSheetBack = shareSheetBack;
    this.shareSheetCancel = shareSheetCancel;
    this.shareSheetClose = shareSheetClose;
    this.shareSheetLinkGroup = shareSheetLinkGroup;
    this.shareSheetLinkLabel = shareSheetLinkLabel;
    this.shareSheetMoreGroup = shareSheetMoreGroup;
    this.shareSheetMoreLabel = shareSheetMoreLabel;
    this.shareSheetSubtitle = shareSheetSubtitle;
    this.shareSheetTitle = shareSheetTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * A null parent leaves the root unattached and without parent-generated layout params.
   */
  @NonNull
  public static SheetShareActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetShareActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the sheet root. When attachToParent is
    // true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.sheet_share_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a view inflated from sheet_share_actions by any means. It performs only lookups and
   * does not inflate.
   */
  @NonNull
  public static SheetShareActionsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so the first missing view can be reported.
    int id;
    // Lookups follow the field names alphabetically, so the reported view is the alphabetically
    // first absent one, which need not come first in the layout. For example, with both
    // shareSheetCancel and shareSheetTitle absent, id is R.id.shareSheetCancel at the break and
    // only that id is reported.
    missingId: {
      id = R.id.shareSheetBack;
      ImageView shareSheetBack = ViewBindings.findChildViewById(rootView, id);
      if (shareSheetBack == null) {
        break missingId;
      }

      id = R.id.shareSheetCancel;
      TextView shareSheetCancel = ViewBindings.findChildViewById(rootView, id);
      if (shareSheetCancel == null) {
        break missingId;
      }

      id = R.id.shareSheetClose;
      ImageView shareSheetClose = ViewBindings.findChildViewById(rootView, id);
      if (shareSheetClose == null) {
        break missingId;
      }

      id = R.id.shareSheetLinkGroup;
      LinearLayout shareSheetLinkGroup = ViewBindings.findChildViewById(rootView, id);
      if (shareSheetLinkGroup == null) {
        break missingId;
      }

      id = R.id.shareSheetLinkLabel;
      TextView shareSheetLinkLabel = ViewBindings.findChildViewById(rootView, id);
      if (shareSheetLinkLabel == null) {
        break missingId;
      }

      id = R.id.shareSheetMoreGroup;
      LinearLayout shareSheetMoreGroup = ViewBindings.findChildViewById(rootView, id);
      if (shareSheetMoreGroup == null) {
        break missingId;
      }

      id = R.id.shareSheetMoreLabel;
      TextView shareSheetMoreLabel = ViewBindings.findChildViewById(rootView, id);
      if (shareSheetMoreLabel == null) {
        break missingId;
      }

      id = R.id.shareSheetSubtitle;
      TextView shareSheetSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (shareSheetSubtitle == null) {
        break missingId;
      }

      id = R.id.shareSheetTitle;
      TextView shareSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (shareSheetTitle == null) {
        break missingId;
      }

      // The cast requires bind's argument to be a NestedScrollView. A different root type throws
      // ClassCastException even when all children are present.
      return new SheetShareActionsBinding((NestedScrollView) rootView, shareSheetBack,
          shareSheetCancel, shareSheetClose, shareSheetLinkGroup, shareSheetLinkLabel,
          shareSheetMoreGroup, shareSheetMoreLabel, shareSheetSubtitle, shareSheetTitle);
    }
    // Reached only by a break; getResourceName converts the saved id into its package:id/name
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
