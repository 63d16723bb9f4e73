/*
 * Wraps the views of the Wi-Fi import guide layout in typed fields so callers reach the close
 * icon, title and three text actions without repeated lookups. The inflate methods build the
 * layout and pass its root to bind, which finds each required child by ID and fails fast if any is
 * absent. The root is kept privately and exposed through getRoot.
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

public final class SheetImportWifiGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView wifiGuideClose;

  @NonNull
  public final TextView wifiGuideContinueBle;

  @NonNull
  public final TextView wifiGuideStart;

  @NonNull
  public final TextView wifiGuideSystemAction;

  @NonNull
  public final TextView wifiGuideTitle;

  /**
   * Private, so instances come only from bind, after every child has been found and is non-null.
   */
  private SheetImportWifiGuideBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView wifiGuideClose, @NonNull TextView wifiGuideContinueBle,
      @NonNull TextView wifiGuideStart, @NonNull TextView wifiGuideSystemAction,
      @NonNull TextView wifiGuideTitle) {
    this.rootView = rootView;
    this.wifiGuideClose = wifiGuideClose;
    this.wifiGuideContinueBle = wifiGuideContinueBle;
    this.wifiGuideStart = wifiGuideStart;
    this.wifiGuideSystemAction = wifiGuideSystemAction;
    this.wifiGuideTitle = wifiGuideTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetImportWifiGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetImportWifiGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root by hand, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_import_wifi_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetImportWifiGuideBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing ID is reported.
    int id;
    // Each step stores its ID before the lookup, so after a break the variable id still holds the
    // ID that failed.
    missingId: {
      id = R.id.wifi_guide_close;
      ImageView wifiGuideClose = ViewBindings.findChildViewById(rootView, id);
      if (wifiGuideClose == null) {
        break missingId;
      }

      id = R.id.wifi_guide_continue_ble;
      TextView wifiGuideContinueBle = ViewBindings.findChildViewById(rootView, id);
      if (wifiGuideContinueBle == null) {
        break missingId;
      }

      id = R.id.wifi_guide_start;
      TextView wifiGuideStart = ViewBindings.findChildViewById(rootView, id);
      if (wifiGuideStart == null) {
        break missingId;
      }

      id = R.id.wifi_guide_system_action;
      TextView wifiGuideSystemAction = ViewBindings.findChildViewById(rootView, id);
      if (wifiGuideSystemAction == null) {
        break missingId;
      }

      id = R.id.wifi_guide_title;
      TextView wifiGuideTitle = ViewBindings.findChildViewById(rootView, id);
      if (wifiGuideTitle == null) {
        break missingId;
      }

      // The cast expects the layout root to be a LinearLayout; any other root type raises
      // ClassCastException here.
      return new SheetImportWifiGuideBinding((LinearLayout) rootView, wifiGuideClose,
          wifiGuideContinueBle, wifiGuideStart, wifiGuideSystemAction, wifiGuideTitle);
    }
    // Turns the failing numeric ID into its full resource name so the exception message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
