/*
 * Binds the device status layout and exposes its twenty-three required child views as typed fields
 * on one object. A caller either inflates through one of the inflate overloads or passes an
 * existing LinearLayout-rooted view to bind; both routes end in bind. bind resolves each ID in a
 * fixed order and builds the binding only when every view exists, so once an instance exists none
 * of its fields is null. A missing view surfaces as a NullPointerException naming the first absent
 * ID.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ViewDeviceStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View bleBatteryFill;

  @NonNull
  public final TextView bleBatteryText;

  @NonNull
  public final FrameLayout bleBatteryTrack;

  @NonNull
  public final ImageView bleBluetoothIcon;

  @NonNull
  public final ImageView bleDeviceIcon;

  @NonNull
  public final TextView bleDeviceName;

  @NonNull
  public final LinearLayout blePairButtonContainer;

  @NonNull
  public final ImageView blePairIcon;

  @NonNull
  public final TextView blePairText;

  @NonNull
  public final ImageView bleReconnectIcon;

  @NonNull
  public final TextView bleRecordingMode;

  @NonNull
  public final ImageView bleStatusDot;

  @NonNull
  public final LinearLayout capsuleIdleGroup;

  @NonNull
  public final TextView capsuleRecordingDuration;

  @NonNull
  public final LinearLayout capsuleRecordingGroup;

  @NonNull
  public final ImageView capsuleRecordingPause;

  @NonNull
  public final ImageView capsuleRecordingStop;

  @NonNull
  public final LinearLayout deviceCapsule;

  @NonNull
  public final TextView deviceStatusPill;

  @NonNull
  public final LinearLayout deviceStripContainer;

  /**
   * A plain View like bleBatteryFill. bind finds it only by its ID, so its place in the layout
   * tree is not checked.
   */
  @NonNull
  public final View firmwareUpdateDot;

  /**
   * Its resource ID is homeProHeadsetIcon in camel case, unlike the snake_case IDs behind most
   * other fields. A change to the layout must keep that exact ID or bind will fail to find it.
   */
  @NonNull
  public final ImageView homeProHeadsetIcon;

  @NonNull
  public final ImageView homeRecordingProHeadsetIcon;

  /**
   * Only bind calls this, after every argument has been checked against null, so the constructor
   * stores the references without checks of its own.
   */
  private ViewDeviceStatusBinding(@NonNull LinearLayout rootView, @NonNull View bleBatteryFill,
      @NonNull TextView bleBatteryText, @NonNull FrameLayout bleBatteryTrack,
      @NonNull ImageView bleBluetoothIcon, @NonNull ImageView bleDeviceIcon,
      @NonNull TextView bleDeviceName, @NonNull LinearLayout blePairButtonContainer,
      @NonNull ImageView blePairIcon, @NonNull TextView blePairText,
      @NonNull ImageView bleReconnectIcon, @NonNull TextView bleRecordingMode,
      @NonNull ImageView bleStatusDot, @NonNull LinearLayout capsuleIdleGroup,
      @NonNull TextView capsuleRecordingDuration, @NonNull LinearLayout capsuleRecordingGroup,
      @NonNull ImageView capsuleRecordingPause, @NonNull ImageView capsuleRecordingStop,
      @NonNull LinearLayout deviceCapsule, @NonNull TextView deviceStatusPill,
      @NonNull LinearLayout deviceStripContainer, @NonNull View firmwareUpdateDot,
      @NonNull ImageView homeProHeadsetIcon, @NonNull ImageView homeRecordingProHeadsetIcon) {
    this.rootView = rootView;
    this.bleBatteryFill = bleBatteryFill;
    this.bleBatteryText = bleBatteryText;
    this.bleBatteryTrack = bleBatteryTrack;
    this.bleBluetoothIcon = bleBluetoothIcon;
    this.bleDeviceIcon = bleDeviceIcon;
    this.bleDeviceName = bleDeviceName;
    this.blePairButtonContainer = blePairButtonContainer;
    this.blePairIcon = blePairIcon;
    this.blePairText = blePairText;
    this.bleReconnectIcon = bleReconnectIcon;
    this.bleRecordingMode = bleRecordingMode;
    this.bleStatusDot = bleStatusDot;
    this.capsuleIdleGroup = capsuleIdleGroup;
    this.capsuleRecordingDuration = capsuleRecordingDuration;
    this.capsuleRecordingGroup = capsuleRecordingGroup;
    this.capsuleRecordingPause = capsuleRecordingPause;
    this.capsuleRecordingStop = capsuleRecordingStop;
    this.deviceCapsule = deviceCapsule;
    this.deviceStatusPill = deviceStatusPill;
    this.deviceStripContainer = deviceStripContainer;
    this.firmwareUpdateDot = firmwareUpdateDot;
    this.homeProHeadsetIcon = homeProHeadsetIcon;
    this.homeRecordingProHeadsetIcon = homeRecordingProHeadsetIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root that bind cast to LinearLayout; the covariant return type spares callers a
    // cast.
    return rootView;
  }

  @NonNull
  public static ViewDeviceStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without container layout parameters and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDeviceStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater. The root is created unattached and, when
    // attachment is requested, added by addView below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_device_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding the inflated root rather than parent limits the lookups to views beneath this
    // layout's root.
    return bind(root);
  }

  @NonNull
  public static ViewDeviceStatusBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Twenty-three lookups follow, each setting id first. A null result breaks out with id naming
    // that view, and every later lookup is skipped.
    missingId: {
      id = R.id.ble_battery_fill;
      // Because the local is typed as View, this lookup accepts a view of any class carrying the
      // ID. The typed lookups further down instead throw ClassCastException on a class mismatch.
      View bleBatteryFill = ViewBindings.findChildViewById(rootView, id);
      if (bleBatteryFill == null) {
        break missingId;
      }

      id = R.id.ble_battery_text;
      TextView bleBatteryText = ViewBindings.findChildViewById(rootView, id);
      if (bleBatteryText == null) {
        break missingId;
      }

      id = R.id.ble_battery_track;
      FrameLayout bleBatteryTrack = ViewBindings.findChildViewById(rootView, id);
      if (bleBatteryTrack == null) {
        break missingId;
      }

      id = R.id.ble_bluetooth_icon;
      ImageView bleBluetoothIcon = ViewBindings.findChildViewById(rootView, id);
      if (bleBluetoothIcon == null) {
        break missingId;
      }

      id = R.id.ble_device_icon;
      ImageView bleDeviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (bleDeviceIcon == null) {
        break missingId;
      }

      id = R.id.ble_device_name;
      TextView bleDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (bleDeviceName == null) {
        break missingId;
      }

      id = R.id.ble_pair_button_container;
      LinearLayout blePairButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (blePairButtonContainer == null) {
        break missingId;
      }

      id = R.id.ble_pair_icon;
      ImageView blePairIcon = ViewBindings.findChildViewById(rootView, id);
      if (blePairIcon == null) {
        break missingId;
      }

      id = R.id.ble_pair_text;
      TextView blePairText = ViewBindings.findChildViewById(rootView, id);
      if (blePairText == null) {
        break missingId;
      }

      id = R.id.ble_reconnect_icon;
      ImageView bleReconnectIcon = ViewBindings.findChildViewById(rootView, id);
      if (bleReconnectIcon == null) {
        break missingId;
      }

      id = R.id.ble_recording_mode;
      TextView bleRecordingMode = ViewBindings.findChildViewById(rootView, id);
      if (bleRecordingMode == null) {
        break missingId;
      }

      id = R.id.ble_status_dot;
      ImageView bleStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (bleStatusDot == null) {
        break missingId;
      }

      id = R.id.capsule_idle_group;
      LinearLayout capsuleIdleGroup = ViewBindings.findChildViewById(rootView, id);
      if (capsuleIdleGroup == null) {
        break missingId;
      }

      id = R.id.capsule_recording_duration;
      TextView capsuleRecordingDuration = ViewBindings.findChildViewById(rootView, id);
      if (capsuleRecordingDuration == null) {
        break missingId;
      }

      id = R.id.capsule_recording_group;
      LinearLayout capsuleRecordingGroup = ViewBindings.findChildViewById(rootView, id);
      if (capsuleRecordingGroup == null) {
        break missingId;
      }

      id = R.id.capsule_recording_pause;
      ImageView capsuleRecordingPause = ViewBindings.findChildViewById(rootView, id);
      if (capsuleRecordingPause == null) {
        break missingId;
      }

      id = R.id.capsule_recording_stop;
      ImageView capsuleRecordingStop = ViewBindings.findChildViewById(rootView, id);
      if (capsuleRecordingStop == null) {
        break missingId;
      }

      id = R.id.device_capsule;
      LinearLayout deviceCapsule = ViewBindings.findChildViewById(rootView, id);
      if (deviceCapsule == null) {
        break missingId;
      }

      id = R.id.device_status_pill;
      TextView deviceStatusPill = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatusPill == null) {
        break missingId;
      }

      id = R.id.device_strip_container;
      LinearLayout deviceStripContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceStripContainer == null) {
        break missingId;
      }

      id = R.id.firmware_update_dot;
      View firmwareUpdateDot = ViewBindings.findChildViewById(rootView, id);
      if (firmwareUpdateDot == null) {
        break missingId;
      }

      // Its position in the sequence, like every step's, decides which ID is reported when several
      // views are missing.
      id = R.id.homeProHeadsetIcon;
      ImageView homeProHeadsetIcon = ViewBindings.findChildViewById(rootView, id);
      if (homeProHeadsetIcon == null) {
        break missingId;
      }

      id = R.id.homeRecordingProHeadsetIcon;
      ImageView homeRecordingProHeadsetIcon = ViewBindings.findChildViewById(rootView, id);
      if (homeRecordingProHeadsetIcon == null) {
        break missingId;
      }

      // The cast of rootView happens only after all lookups succeed. A root that is not a
      // LinearLayout but lacks a child reports the missing ID, while one with every child present
      // throws ClassCastException.
      return new ViewDeviceStatusBinding((LinearLayout) rootView, bleBatteryFill, bleBatteryText,
          bleBatteryTrack, bleBluetoothIcon, bleDeviceIcon, bleDeviceName, blePairButtonContainer,
          blePairIcon, blePairText, bleReconnectIcon, bleRecordingMode, bleStatusDot,
          capsuleIdleGroup, capsuleRecordingDuration, capsuleRecordingGroup, capsuleRecordingPause,
          capsuleRecordingStop, deviceCapsule, deviceStatusPill, deviceStripContainer,
          firmwareUpdateDot, homeProHeadsetIcon, homeRecordingProHeadsetIcon);
    }
    // Example: if ble_pair_icon alone is absent, the walk stops right after
    // ble_pair_button_container with id equal to R.id.ble_pair_icon. getResourceName then yields a
    // package:id/ble_pair_icon style name, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
