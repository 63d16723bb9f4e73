/*
 * Wraps the sheet_bind_device_required layout. inflate builds the view tree, bind looks up three
 * child views by id, and the private constructor stores them beside the root. Both inflate
 * overloads end in bind, which either returns a binding that holds all three views or throws.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetBindDeviceRequiredBinding implements ViewBinding {
  /**
   * Private root returned by getRoot. bind casts the passed view to NestedScrollView, so a layout
   * with another root type fails there with ClassCastException.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView bindSheetClose;

  @NonNull
  public final TextView bindSheetPrimary;

  @NonNull
  public final TextView bindSheetSecondary;

  private SheetBindDeviceRequiredBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageView bindSheetClose, @NonNull TextView bindSheetPrimary,
      @NonNull TextView bindSheetSecondary) {
    this.rootView = rootView;
    this.bindSheetClose = bindSheetClose;
    this.bindSheetPrimary = bindSheetPrimary;
    this.bindSheetSecondary = bindSheetSecondary;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetBindDeviceRequiredBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetBindDeviceRequiredBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so the returned view is the layout root rather
    // than parent, while parent can still supply layout params. Attaching is done by hand below,
    // which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_bind_device_required, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetBindDeviceRequiredBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    // For example, if bind_sheet_primary is absent, the search stops there, the close view already
    // found is dropped, and bind_sheet_secondary is never looked up.
    missingId: {
      id = R.id.bind_sheet_close;
      ImageView bindSheetClose = ViewBindings.findChildViewById(rootView, id);
      if (bindSheetClose == null) {
        break missingId;
      }

      id = R.id.bind_sheet_primary;
      TextView bindSheetPrimary = ViewBindings.findChildViewById(rootView, id);
      if (bindSheetPrimary == null) {
        break missingId;
      }

      id = R.id.bind_sheet_secondary;
      TextView bindSheetSecondary = ViewBindings.findChildViewById(rootView, id);
      if (bindSheetSecondary == null) {
        break missingId;
      }

      return new SheetBindDeviceRequiredBinding((NestedScrollView) rootView, bindSheetClose,
          bindSheetPrimary, bindSheetSecondary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
