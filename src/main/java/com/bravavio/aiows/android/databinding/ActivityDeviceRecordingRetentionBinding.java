/*
 * Binds the activity_device_recording_retention layout, whose root is a LinearLayout, into final
 * fields for its six children and the root itself. inflate builds the tree and delegates to bind.
 * bind checks each child ID in order and builds the object only when all are present. Otherwise it
 * throws a NullPointerException naming the first missing ID.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.box.device.RecordingImportSettingsView;

/**
 * Instances come only from bind, so every field is set and the object never changes.
 */
public final class ActivityDeviceRecordingRetentionBinding implements ViewBinding {
  /**
   * Unlike the ConstraintLayout roots of the other device screens, this root is a LinearLayout,
   * and getRoot is typed to match.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backBtn;

  @NonNull
  public final ScrollView contentScroll;

  /**
   * Same object as rootView, exposed under the layout's root ID name.
   */
  @NonNull
  public final LinearLayout main;

  @NonNull
  public final LinearLayout saveActions;

  @NonNull
  public final MaterialButton saveSettings;

  @NonNull
  public final RecordingImportSettingsView settingsFields;

  @NonNull
  public final LinearLayout toolbar;

  private ActivityDeviceRecordingRetentionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton backBtn, @NonNull ScrollView contentScroll, @NonNull LinearLayout main,
      @NonNull LinearLayout saveActions, @NonNull MaterialButton saveSettings,
      @NonNull RecordingImportSettingsView settingsFields, @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.contentScroll = contentScroll;
    this.main = main;
    this.saveActions = saveActions;
    this.saveSettings = saveSettings;
    this.settingsFields = settingsFields;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The root gets no parent layout params and is not attached; the caller adds it to a container.
   */
  @NonNull
  public static ActivityDeviceRecordingRetentionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent is required, because addView is called on it directly.
   */
  @NonNull
  public static ActivityDeviceRecordingRetentionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_device_recording_retention, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Because id is reassigned before each lookup, a break leaves it at the first missing child. If
   * save_settings is absent, backBtn, content_scroll and save_actions resolve first, and
   * settings_fields and toolbar are never searched.
   */
  @NonNull
  public static ActivityDeviceRecordingRetentionBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block and reports its ID.
    int id;
    missingId: {
      id = R.id.backBtn;
      ImageButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.content_scroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      // main is obtained by casting the root, not by a child lookup; a root that is not a
      // LinearLayout fails here with ClassCastException.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.save_actions;
      LinearLayout saveActions = ViewBindings.findChildViewById(rootView, id);
      if (saveActions == null) {
        break missingId;
      }

      id = R.id.save_settings;
      MaterialButton saveSettings = ViewBindings.findChildViewById(rootView, id);
      if (saveSettings == null) {
        break missingId;
      }

      id = R.id.settings_fields;
      RecordingImportSettingsView settingsFields = ViewBindings.findChildViewById(rootView, id);
      if (settingsFields == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityDeviceRecordingRetentionBinding((LinearLayout) rootView, backBtn,
          contentScroll, main, saveActions, saveSettings, settingsFields, toolbar);
    }
    // The resource name of the ID that was not found goes into the thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
