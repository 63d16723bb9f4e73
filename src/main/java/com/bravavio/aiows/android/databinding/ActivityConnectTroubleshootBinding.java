/*
 * Gives typed access to the activity_connect_troubleshoot layout, including four check rows that
 * are each wrapped in their own ItemConnectCheckBinding. Both inflate methods end in bind. bind
 * looks up every required child by id in a fixed order and hands each check row's view to
 * ItemConnectCheckBinding.bind. It then either returns a complete binding or throws a
 * NullPointerException naming the first id that was absent.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityConnectTroubleshootBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final LinearLayout bottomActions;

  @NonNull
  public final TextView btnReconnect;

  /**
   * Holds the binding built from the check_bluetooth view, not the view itself; the other three
   * check fields are built the same way from their own ids.
   */
  @NonNull
  public final ItemConnectCheckBinding checkBluetooth;

  @NonNull
  public final ItemConnectCheckBinding checkNetwork;

  @NonNull
  public final ItemConnectCheckBinding checkPermission;

  @NonNull
  public final ItemConnectCheckBinding checkPower;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvTroubleshootHeading;

  @NonNull
  public final TextView tvTroubleshootSubtitle;

  /**
   * Private and called only from bind. The four ItemConnectCheckBinding parameters share a type,
   * so only the argument order in bind ties each one to its id.
   */
  private ActivityConnectTroubleshootBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull LinearLayout bottomActions, @NonNull TextView btnReconnect,
      @NonNull ItemConnectCheckBinding checkBluetooth, @NonNull ItemConnectCheckBinding checkNetwork,
      @NonNull ItemConnectCheckBinding checkPermission, @NonNull ItemConnectCheckBinding checkPower,
      @NonNull ConstraintLayout main, @NonNull TextView titleText,
      @NonNull ConstraintLayout toolbar, @NonNull TextView tvTroubleshootHeading,
      @NonNull TextView tvTroubleshootSubtitle) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.bottomActions = bottomActions;
    this.btnReconnect = btnReconnect;
    this.checkBluetooth = checkBluetooth;
    this.checkNetwork = checkNetwork;
    this.checkPermission = checkPermission;
    this.checkPower = checkPower;
    this.main = main;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.tvTroubleshootHeading = tvTroubleshootHeading;
    this.tvTroubleshootSubtitle = tvTroubleshootSubtitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConnectTroubleshootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConnectTroubleshootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching, so the inflated layout rather than the parent is
    // returned and bound, while the parent still supplies layout params. Attaching is done by hand
    // just after, where a true flag with a null parent fails.
    View root = inflater.inflate(R.layout.activity_connect_troubleshoot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConnectTroubleshootBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.backBtn;
      LinearLayout backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.backdrop;
      FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.bottom_actions;
      LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.btn_reconnect;
      TextView btnReconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnReconnect == null) {
        break missingId;
      }

      id = R.id.check_bluetooth;
      // Fetched as a plain View because the field holds the nested binding; this null check only
      // covers the row being absent.
      View checkBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (checkBluetooth == null) {
        break missingId;
      }
      // Bound only after the null check passes. The missing-id message below is reached only
      // through a break, so whatever this call throws propagates unchanged instead of being
      // reported with the id held here.
      ItemConnectCheckBinding binding_checkBluetooth = ItemConnectCheckBinding.bind(checkBluetooth);

      id = R.id.check_network;
      View checkNetwork = ViewBindings.findChildViewById(rootView, id);
      if (checkNetwork == null) {
        break missingId;
      }
      ItemConnectCheckBinding binding_checkNetwork = ItemConnectCheckBinding.bind(checkNetwork);

      id = R.id.check_permission;
      View checkPermission = ViewBindings.findChildViewById(rootView, id);
      if (checkPermission == null) {
        break missingId;
      }
      ItemConnectCheckBinding binding_checkPermission = ItemConnectCheckBinding.bind(checkPermission);

      id = R.id.check_power;
      View checkPower = ViewBindings.findChildViewById(rootView, id);
      if (checkPower == null) {
        break missingId;
      }
      ItemConnectCheckBinding binding_checkPower = ItemConnectCheckBinding.bind(checkPower);

      // The root itself, taken by cast with no lookup or null check; a root that is not a
      // ConstraintLayout throws ClassCastException.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_troubleshoot_heading;
      TextView tvTroubleshootHeading = ViewBindings.findChildViewById(rootView, id);
      if (tvTroubleshootHeading == null) {
        break missingId;
      }

      id = R.id.tv_troubleshoot_subtitle;
      TextView tvTroubleshootSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTroubleshootSubtitle == null) {
        break missingId;
      }

      // main and the rootView argument are the same cast of the root, so getRoot and main return
      // the same object.
      return new ActivityConnectTroubleshootBinding((ConstraintLayout) rootView, backBtn, backdrop,
          bottomActions, btnReconnect, binding_checkBluetooth, binding_checkNetwork,
          binding_checkPermission, binding_checkPower, main, titleText, toolbar,
          tvTroubleshootHeading, tvTroubleshootSubtitle);
    }
    // Example: if backBtn and backdrop are found but bottom_actions is absent, id still holds
    // R.id.bottom_actions, and that is the name in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
