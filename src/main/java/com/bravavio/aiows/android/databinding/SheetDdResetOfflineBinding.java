/*
 * Binds the sheet_dd_reset_offline layout. inflate builds it from R.layout.sheet_dd_reset_offline,
 * and bind finds four children by id, which the private constructor stores as final fields next to
 * the LinearLayout root. bind either returns a binding with all four views present or throws
 * NullPointerException naming the first missing id.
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

public final class SheetDdResetOfflineBinding implements ViewBinding {
  /**
   * LinearLayout root returned by getRoot; it is the view passed to bind, cast to this type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView offlineSheetClose;

  @NonNull
  public final TextView offlineSheetLater;

  @NonNull
  public final TextView offlineSheetReconnect;

  @NonNull
  public final TextView offlineSheetRemoveLink;

  private SheetDdResetOfflineBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView offlineSheetClose, @NonNull TextView offlineSheetLater,
      @NonNull TextView offlineSheetReconnect, @NonNull TextView offlineSheetRemoveLink) {
    this.rootView = rootView;
    this.offlineSheetClose = offlineSheetClose;
    this.offlineSheetLater = offlineSheetLater;
    this.offlineSheetReconnect = offlineSheetReconnect;
    this.offlineSheetRemoveLink = offlineSheetRemoveLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetDdResetOfflineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDdResetOfflineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the layout root comes back instead of parent. When attachToParent is
    // true, addView needs parent to be non-null.
    View root = inflater.inflate(R.layout.sheet_dd_reset_offline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetDdResetOfflineBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    // Checks run in the order close, later, reconnect, remove_link, and the first null breaks out.
    // A layout lacking both offline_sheet_later and offline_sheet_reconnect therefore reports
    // offline_sheet_later.
    missingId: {
      id = R.id.offline_sheet_close;
      ImageView offlineSheetClose = ViewBindings.findChildViewById(rootView, id);
      if (offlineSheetClose == null) {
        break missingId;
      }

      id = R.id.offline_sheet_later;
      TextView offlineSheetLater = ViewBindings.findChildViewById(rootView, id);
      if (offlineSheetLater == null) {
        break missingId;
      }

      id = R.id.offline_sheet_reconnect;
      TextView offlineSheetReconnect = ViewBindings.findChildViewById(rootView, id);
      if (offlineSheetReconnect == null) {
        break missingId;
      }

      id = R.id.offline_sheet_remove_link;
      TextView offlineSheetRemoveLink = ViewBindings.findChildViewById(rootView, id);
      if (offlineSheetRemoveLink == null) {
        break missingId;
      }

      // Only reached when all four views were found; a root of another type throws
      // ClassCastException at this cast.
      return new SheetDdResetOfflineBinding((LinearLayout) rootView, offlineSheetClose,
          offlineSheetLater, offlineSheetReconnect, offlineSheetRemoveLink);
    }
    // Turns the failed id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
