/*
 * Connects the sheet_device_file_actions layout to typed fields: a LinearLayout root and seven
 * TextViews found under it. inflate builds the tree from the layout and passes it to bind, which
 * can also be called on a tree the caller already has. bind finds each TextView by ID and gives
 * them, with the root, to the private constructor. The fields are final, so one instance always
 * refers to the same views.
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

public final class SheetDeviceFileActionsBinding implements ViewBinding {
  /**
   * Private, and returned by getRoot() typed as LinearLayout rather than plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionCancel;

  @NonNull
  public final TextView actionDelete;

  @NonNull
  public final TextView actionDismiss;

  @NonNull
  public final TextView actionImport;

  @NonNull
  public final TextView actionReimport;

  @NonNull
  public final TextView sheetSubtitle;

  @NonNull
  public final TextView sheetTitle;

  private SheetDeviceFileActionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView actionCancel, @NonNull TextView actionDelete,
      @NonNull TextView actionDismiss, @NonNull TextView actionImport,
      @NonNull TextView actionReimport, @NonNull TextView sheetSubtitle,
      @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.actionCancel = actionCancel;
    this.actionDelete = actionDelete;
    this.actionDismiss = actionDismiss;
    this.actionImport = actionImport;
    this.actionReimport = actionReimport;
    this.sheetSubtitle = sheetSubtitle;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetDeviceFileActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the view is left unattached, and the root's layout_ attributes have no
    // container to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDeviceFileActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used only to build layout parameters; the view is added in the next step.
    // attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_device_file_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetDeviceFileActionsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id is set before each lookup, so after a break it names the missing view. Lookups run from
    // actionCancel to sheetTitle, and the first missing one in that order is the one reported.
    missingId: {
      id = R.id.actionCancel;
      TextView actionCancel = ViewBindings.findChildViewById(rootView, id);
      if (actionCancel == null) {
        break missingId;
      }

      id = R.id.actionDelete;
      TextView actionDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionDelete == null) {
        break missingId;
      }

      id = R.id.actionDismiss;
      TextView actionDismiss = ViewBindings.findChildViewById(rootView, id);
      if (actionDismiss == null) {
        break missingId;
      }

      id = R.id.actionImport;
      TextView actionImport = ViewBindings.findChildViewById(rootView, id);
      if (actionImport == null) {
        break missingId;
      }

      id = R.id.actionReimport;
      TextView actionReimport = ViewBindings.findChildViewById(rootView, id);
      if (actionReimport == null) {
        break missingId;
      }

      id = R.id.sheetSubtitle;
      TextView sheetSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetSubtitle == null) {
        break missingId;
      }

      id = R.id.sheetTitle;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      // Requires the layout's top-level view to be a LinearLayout; another type throws
      // ClassCastException here.
      return new SheetDeviceFileActionsBinding((LinearLayout) rootView, actionCancel, actionDelete,
          actionDismiss, actionImport, actionReimport, sheetSubtitle, sheetTitle);
    }
    // Converts the ID to its resource name for the message, for example a name ending in
    // id/actionDelete.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
