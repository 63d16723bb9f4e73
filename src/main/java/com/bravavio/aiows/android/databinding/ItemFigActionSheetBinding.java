/*
 * Binds one row of the item_fig_action_sheet layout: a LinearLayout holding a TextView for the row
 * label and a plain View used as a divider. The inflate overloads produce the tree and delegate to
 * bind, which resolves both children by id. bind returns a binding only when both are found, and
 * otherwise throws a NullPointerException naming the missing id.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemFigActionSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared only as View, so it offers no widget-specific methods without a cast.
   */
  @NonNull
  public final View figActionSheetDivider;

  @NonNull
  public final TextView figActionSheetRow;

  private ItemFigActionSheetBinding(@NonNull LinearLayout rootView,
      @NonNull View figActionSheetDivider, @NonNull TextView figActionSheetRow) {
    this.rootView = rootView;
    this.figActionSheetDivider = figActionSheetDivider;
    this.figActionSheetRow = figActionSheetRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigActionSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigActionSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with parent for layout params but unattached; attaching happens only through the
    // addView below when attachToParent is true.
    View root = inflater.inflate(R.layout.item_fig_action_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigActionSheetBinding bind(@NonNull View rootView) {
    int id;
    // The divider is looked up first, so if both children are absent the error reports
    // figActionSheetDivider.
    missingId: {
      id = R.id.figActionSheetDivider;
      View figActionSheetDivider = ViewBindings.findChildViewById(rootView, id);
      if (figActionSheetDivider == null) {
        break missingId;
      }

      id = R.id.figActionSheetRow;
      TextView figActionSheetRow = ViewBindings.findChildViewById(rootView, id);
      if (figActionSheetRow == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after both lookups succeed and throws ClassCastException
      // for a root of another type.
      return new ItemFigActionSheetBinding((LinearLayout) rootView, figActionSheetDivider,
          figActionSheetRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
