/*
 * Connects the sheet_device_switcher layout to typed fields for its LinearLayout root and nine
 * views under it. Those views include a RecyclerView, a nested LinearLayout, a ProgressBar and
 * several TextViews. Either inflate overload builds the tree and passes it to bind, which finds
 * each view by ID and passes them all, with the root, to the private constructor. Fields are final
 * and set only there, so an instance keeps the views found at bind time.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetDeviceSwitcherBinding implements ViewBinding {
  /**
   * Private, and exposed through getRoot() as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addDevice;

  @NonNull
  public final TextView close;

  @NonNull
  public final RecyclerView deviceList;

  @NonNull
  public final TextView manageDevices;

  /**
   * Found by its own ID as a separate field from rootView, even though both are LinearLayouts.
   */
  @NonNull
  public final LinearLayout rosterStatus;

  @NonNull
  public final ProgressBar rosterStatusProgress;

  @NonNull
  public final TextView rosterStatusRetry;

  @NonNull
  public final TextView rosterStatusText;

  @NonNull
  public final TextView sheetTitle;

  private SheetDeviceSwitcherBinding(@NonNull LinearLayout rootView,
      @NonNull TextView addDevice, @NonNull TextView close, @NonNull RecyclerView deviceList,
      @NonNull TextView manageDevices, @NonNull LinearLayout rosterStatus,
      @NonNull ProgressBar rosterStatusProgress, @NonNull TextView rosterStatusRetry,
      @NonNull TextView rosterStatusText, @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.addDevice = addDevice;
    this.close = close;
    this.deviceList = deviceList;
    this.manageDevices = manageDevices;
    this.rosterStatus = rosterStatus;
    this.rosterStatusProgress = rosterStatusProgress;
    this.rosterStatusRetry = rosterStatusRetry;
    this.rosterStatusText = rosterStatusText;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetDeviceSwitcherBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the result is unattached and the root's layout_ attributes are not
    // resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDeviceSwitcherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only for layout parameters, and addView does the attaching. A true
    // attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_device_switcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetDeviceSwitcherBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // Assigning id before each lookup means that after a break, id is the ID that failed. The
    // order runs from add_device to sheet_title, so the earliest missing view in that order is
    // reported.
    missingId: {
      id = R.id.add_device;
      TextView addDevice = ViewBindings.findChildViewById(rootView, id);
      if (addDevice == null) {
        break missingId;
      }

      id = R.id.close;
      TextView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.device_list;
      RecyclerView deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.manage_devices;
      TextView manageDevices = ViewBindings.findChildViewById(rootView, id);
      if (manageDevices == null) {
        break missingId;
      }

      id = R.id.roster_status;
      LinearLayout rosterStatus = ViewBindings.findChildViewById(rootView, id);
      if (rosterStatus == null) {
        break missingId;
      }

      id = R.id.roster_status_progress;
      ProgressBar rosterStatusProgress = ViewBindings.findChildViewById(rootView, id);
      if (rosterStatusProgress == null) {
        break missingId;
      }

      id = R.id.roster_status_retry;
      TextView rosterStatusRetry = ViewBindings.findChildViewById(rootView, id);
      if (rosterStatusRetry == null) {
        break missingId;
      }

      id = R.id.roster_status_text;
      TextView rosterStatusText = ViewBindings.findChildViewById(rootView, id);
      if (rosterStatusText == null) {
        break missingId;
      }

      id = R.id.sheet_title;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      // The cast needs the layout's top-level view to be a LinearLayout; otherwise a
      // ClassCastException is thrown here instead.
      return new SheetDeviceSwitcherBinding((LinearLayout) rootView, addDevice, close, deviceList,
          manageDevices, rosterStatus, rosterStatusProgress, rosterStatusRetry, rosterStatusText,
          sheetTitle);
    }
    // The message uses the resource name, not the number. A missing list, for example, gives a
    // name ending in id/device_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
