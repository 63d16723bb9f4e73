/*
 * Gives typed, final references to the views of the activity_device_settings layout, so callers
 * reach each row, label, icon and divider through a field instead of searching the tree
 * themselves. A caller gets an instance through one of the inflate overloads, which inflate the
 * layout and pass its root to bind, or by calling bind directly on a root it already holds. bind
 * looks up each required id under that root in a fixed order, stops at the first absent one and
 * throws with that id's resource name. When every lookup succeeds, bind passes the views to the
 * private constructor. The instance is not changed after construction, and getRoot hands back the
 * layout root.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.box.device.Mr20RecordingNoticeView;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * Implements ViewBinding, whose contract is getRoot; beyond the view references it holds no
 * listeners or state, and while a caller keeps an instance, every view it references stays
 * reachable.
 */
public final class ActivityDeviceSettingsBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot; it is the same object as the public field main, because
   * bind casts the one root view for each of them.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout automaticImportRow;

  /**
   * A LinearLayout, not a Button; bind checks only that a LinearLayout exists under the backBtn
   * id, so click handling must be attached to that container.
   */
  @NonNull
  public final LinearLayout backBtn;

  /**
   * Typed with an app-defined view class; if the layout puts some other class under this id, the
   * assignment in bind fails with ClassCastException rather than with the missing-view error.
   */
  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final Mr20RecordingNoticeView bondRecordingNotice;

  /**
   * Like every btn-prefixed field except the retry button, this is a LinearLayout, so a layout
   * that turns one of these rows into a different widget class breaks bind with a cast failure.
   */
  @NonNull
  public final LinearLayout btnCellularUpload;

  @NonNull
  public final LinearLayout btnDeviceFileManager;

  @NonNull
  public final LinearLayout btnDeviceGuide;

  @NonNull
  public final LinearLayout btnFirmwareUpdate;

  @NonNull
  public final LinearLayout btnProControls;

  @NonNull
  public final LinearLayout btnProHeadset;

  @NonNull
  public final LinearLayout btnProHeadsetVolume;

  @NonNull
  public final LinearLayout btnProManus;

  @NonNull
  public final LinearLayout btnProVoice;

  @NonNull
  public final LinearLayout btnRecordingRetention;

  @NonNull
  public final LinearLayout btnResetDevice;

  @NonNull
  public final LinearLayout btnUnbindDevice;

  @NonNull
  public final LinearLayout btnUsbFileRead;

  @NonNull
  public final CardView dangerCard;

  @NonNull
  public final LinearLayout detailsHeaderBattery;

  @NonNull
  public final LinearLayout detailsHeaderConnection;

  @NonNull
  public final ImageView detailsProHeadsetIcon;

  @NonNull
  public final ProgressBar deviceFilesProgress;

  @NonNull
  public final View deviceHeroDivider;

  @NonNull
  public final LinearLayout deviceIdentityFields;

  @NonNull
  public final ImageView deviceStatusDot;

  /**
   * Divider fields are typed as plain View, so any view class under their ids satisfies bind; only
   * their presence is checked.
   */
  @NonNull
  public final View dividerFeatureAfterAutomaticImport;

  @NonNull
  public final View dividerFeatureAfterCellular;

  @NonNull
  public final View dividerFeatureAfterFiles;

  @NonNull
  public final View dividerFeatureAfterFirmware;

  @NonNull
  public final View dividerFeatureAfterMode;

  @NonNull
  public final View dividerFeatureAfterRetention;

  @NonNull
  public final View dividerFeatureAfterUsb;

  @NonNull
  public final View dividerUnbindDevice;

  @NonNull
  public final CardView featureCard;

  @NonNull
  public final TextView featureSectionTitle;

  @NonNull
  public final ImageView ivDeviceBattery;

  @NonNull
  public final ImageView ivDeviceProduct;

  @NonNull
  public final ImageView ivFirmwareEntryChevron;

  /**
   * Filled in bind by casting the root rather than by a child lookup, so it is the same object as
   * rootView and can never be the view reported missing.
   */
  @NonNull
  public final ConstraintLayout main;

  /**
   * The one field typed as Button; replacing it in the layout with another widget class makes bind
   * throw ClassCastException at its assignment.
   */
  @NonNull
  public final Button mr20DefaultSettingsRetry;

  @NonNull
  public final LinearLayout mr20ModePreview;

  @NonNull
  public final TextView mr20ModePreviewValue;

  @NonNull
  public final TextView proHeadsetStatus;

  /**
   * Not a view but the binding object of a nested layout, built in bind from the view found under
   * the proMode id; the nested layout's views are reached through the members of that class.
   */
  @NonNull
  public final ViewProDeviceModeBinding proMode;

  @NonNull
  public final NestedScrollView settingsScroll;

  @NonNull
  public final TextView titleText;

  /**
   * Its children are not looked up from here: bind searches from the root for every field, and
   * that search covers descendants at any depth.
   */
  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvAutomaticImportState;

  @NonNull
  public final TextView tvAutomaticImportTitle;

  @NonNull
  public final TextView tvDeviceBattery;

  @NonNull
  public final TextView tvDeviceConnection;

  @NonNull
  public final TextView tvDeviceCurrentMode;

  @NonNull
  public final TextView tvDeviceFilesBadge;

  @NonNull
  public final TextView tvDeviceFilesPrimary;

  @NonNull
  public final TextView tvDeviceFilesSecondary;

  @NonNull
  public final TextView tvDeviceGuideDesc;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvDeviceSn;

  @NonNull
  public final TextView tvFirmwareEntryTitle;

  @NonNull
  public final TextView tvFirmwareUpdateDesc;

  @NonNull
  public final TextView tvRecordingRetentionValue;

  @NonNull
  public final TextView tvResetDeviceDescription;

  @NonNull
  public final TextView tvResetDeviceTitle;

  @NonNull
  public final TextView tvUnbindDeviceTitle;

  @NonNull
  public final TextView tvUsbStatus;

  /**
   * Private, so bind is the only way to create an instance. The argument order must match both
   * this field list and the call at the end of bind. Many neighbours share a type such as
   * LinearLayout, TextView or View, so a swapped pair still compiles but wires the wrong view to a
   * field.
   */
  private ActivityDeviceSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout automaticImportRow, @NonNull LinearLayout backBtn,
      @NonNull FigBackdropView backdrop, @NonNull Mr20RecordingNoticeView bondRecordingNotice,
      @NonNull LinearLayout btnCellularUpload, @NonNull LinearLayout btnDeviceFileManager,
      @NonNull LinearLayout btnDeviceGuide, @NonNull LinearLayout btnFirmwareUpdate,
      @NonNull LinearLayout btnProControls, @NonNull LinearLayout btnProHeadset,
      @NonNull LinearLayout btnProHeadsetVolume, @NonNull LinearLayout btnProManus,
      @NonNull LinearLayout btnProVoice, @NonNull LinearLayout btnRecordingRetention,
      @NonNull LinearLayout btnResetDevice, @NonNull LinearLayout btnUnbindDevice,
      @NonNull LinearLayout btnUsbFileRead, @NonNull CardView dangerCard,
      @NonNull LinearLayout detailsHeaderBattery, @NonNull LinearLayout detailsHeaderConnection,
      @NonNull ImageView detailsProHeadsetIcon, @NonNull ProgressBar deviceFilesProgress,
      @NonNull View deviceHeroDivider, @NonNull LinearLayout deviceIdentityFields,
      @NonNull ImageView deviceStatusDot, @NonNull View dividerFeatureAfterAutomaticImport,
      @NonNull View dividerFeatureAfterCellular, @NonNull View dividerFeatureAfterFiles,
      @NonNull View dividerFeatureAfterFirmware, @NonNull View dividerFeatureAfterMode,
      @NonNull View dividerFeatureAfterRetention, @NonNull View dividerFeatureAfterUsb,
      @NonNull View dividerUnbindDevice, @NonNull CardView featureCard,
      @NonNull TextView featureSectionTitle, @NonNull ImageView ivDeviceBattery,
      @NonNull ImageView ivDeviceProduct, @NonNull ImageView ivFirmwareEntryChevron,
      @NonNull ConstraintLayout main, @NonNull Button mr20DefaultSettingsRetry,
      @NonNull LinearLayout mr20ModePreview, @NonNull TextView mr20ModePreviewValue,
      @NonNull TextView proHeadsetStatus, @NonNull ViewProDeviceModeBinding proMode,
      @NonNull NestedScrollView settingsScroll, @NonNull TextView titleText,
      @NonNull ConstraintLayout toolbar, @NonNull TextView tvAutomaticImportState,
      @NonNull TextView tvAutomaticImportTitle, @NonNull TextView tvDeviceBattery,
      @NonNull TextView tvDeviceConnection, @NonNull TextView tvDeviceCurrentMode,
      @NonNull TextView tvDeviceFilesBadge, @NonNull TextView tvDeviceFilesPrimary,
      @NonNull TextView tvDeviceFilesSecondary, @NonNull TextView tvDeviceGuideDesc,
      @NonNull TextView tvDeviceName, @NonNull TextView tvDeviceSn,
      @NonNull TextView tvFirmwareEntryTitle, @NonNull TextView tvFirmwareUpdateDesc,
      @NonNull TextView tvRecordingRetentionValue, @NonNull TextView tvResetDeviceDescription,
      @NonNull TextView tvResetDeviceTitle, @NonNull TextView tvUnbindDeviceTitle,
      @NonNull TextView tvUsbStatus) {
    // @NonNull is a static-analysis hint with no runtime check here; the guarantee comes from
    // bind, which calls this constructor only after each of its null checks has passed.
    this.rootView = rootView;
    this.automaticImportRow = automaticImportRow;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.bondRecordingNotice = bondRecordingNotice;
    this.btnCellularUpload = btnCellularUpload;
    this.btnDeviceFileManager = btnDeviceFileManager;
    this.btnDeviceGuide = btnDeviceGuide;
    this.btnFirmwareUpdate = btnFirmwareUpdate;
    this.btnProControls = btnProControls;
    this.btnProHeadset = btnProHeadset;
    this.btnProHeadsetVolume = btnProHeadsetVolume;
    this.btnProManus = btnProManus;
    this.btnProVoice = btnProVoice;
    this.btnRecordingRetention = btnRecordingRetention;
    this.btnResetDevice = btnResetDevice;
    this.btnUnbindDevice = btnUnbindDevice;
    this.btnUsbFileRead = btnUsbFileRead;
    this.dangerCard = dangerCard;
    this.detailsHeaderBattery = detailsHeaderBattery;
    this.detailsHeaderConnection = detailsHeaderConnection;
    this.detailsProHeadsetIcon = detailsProHeadsetIcon;
    this.deviceFilesProgress = deviceFilesProgress;
    this.deviceHeroDivider = deviceHeroDivider;
    this.deviceIdentityFields = deviceIdentityFields;
    this.deviceStatusDot = deviceStatusDot;
    this.dividerFeatureAfterAutomaticImport = dividerFeatureAfterAutomaticImport;
    this.dividerFeatureAfterCellular = dividerFeatureAfterCellular;
    this.dividerFeatureAfterFiles = dividerFeatureAfterFiles;
    this.dividerFeatureAfterFirmware = dividerFeatureAfterFirmware;
    this.dividerFeatureAfterMode = dividerFeatureAfterMode;
    this.dividerFeatureAfterRetention = dividerFeatureAfterRetention;
    this.dividerFeatureAfterUsb = dividerFeatureAfterUsb;
    this.dividerUnbindDevice = dividerUnbindDevice;
    this.featureCard = featureCard;
    this.featureSectionTitle = featureSectionTitle;
    this.ivDeviceBattery = ivDeviceBattery;
    this.ivDeviceProduct = ivDeviceProduct;
    this.ivFirmwareEntryChevron = ivFirmwareEntryChevron;
    this.main = main;
    this.mr20DefaultSettingsRetry = mr20DefaultSettingsRetry;
    this.mr20ModePreview = mr20ModePreview;
    this.mr20ModePreviewValue = mr20ModePreviewValue;
    this.proHeadsetStatus = proHeadsetStatus;
    this.proMode = proMode;
    this.settingsScroll = settingsScroll;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.tvAutomaticImportState = tvAutomaticImportState;
    this.tvAutomaticImportTitle = tvAutomaticImportTitle;
    this.tvDeviceBattery = tvDeviceBattery;
    this.tvDeviceConnection = tvDeviceConnection;
    this.tvDeviceCurrentMode = tvDeviceCurrentMode;
    this.tvDeviceFilesBadge = tvDeviceFilesBadge;
    this.tvDeviceFilesPrimary = tvDeviceFilesPrimary;
    this.tvDeviceFilesSecondary = tvDeviceFilesSecondary;
    this.tvDeviceGuideDesc = tvDeviceGuideDesc;
    this.tvDeviceName = tvDeviceName;
    this.tvDeviceSn = tvDeviceSn;
    this.tvFirmwareEntryTitle = tvFirmwareEntryTitle;
    this.tvFirmwareUpdateDesc = tvFirmwareUpdateDesc;
    this.tvRecordingRetentionValue = tvRecordingRetentionValue;
    this.tvResetDeviceDescription = tvResetDeviceDescription;
    this.tvResetDeviceTitle = tvResetDeviceTitle;
    this.tvUnbindDeviceTitle = tvUnbindDeviceTitle;
    this.tvUsbStatus = tvUsbStatus;
  }

  /**
   * Narrows the return to ConstraintLayout; the ViewBinding interface declares getRoot as
   * returning View, so the covariant type spares callers a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's own layout_ attributes get no LayoutParams from a
    // container; whichever code later adds the root to a hierarchy decides its sizing.
    return inflate(inflater, null, false);
  }

  /**
   * Requires parent to be non-null whenever attachToParent is true, because the attach step calls
   * parent.addView directly, and a null parent throws NullPointerException there.
   */
  @NonNull
  public static ActivityDeviceSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent but always false to the inflater, so parent only supplies LayoutParams for the
    // root. Attaching is done by hand below so that root is the inflated layout; with attachToRoot
    // true, LayoutInflater.inflate returns the parent instead.
    View root = inflater.inflate(R.layout.activity_device_settings, parent, false);
    if (attachToParent) {
      // Runs before bind, so if bind then throws for a missing view, root has already been added
      // to parent.
      parent.addView(root);
    }
    // Hands the fresh root to bind; with a freshly inflated layout, a failure there means the
    // layout resource lacks one of the ids bind requires, or holds one with a different view
    // class.
    return bind(root);
  }

  /**
   * Works on any view tree, not only one built by inflate. Once the lookups before it succeed, it
   * needs rootView itself to be a ConstraintLayout, or the cast for main throws
   * ClassCastException.
   */
  @NonNull
  public static ActivityDeviceSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // The label names a plain block, not a loop; a full pass ends in the return inside it, so
    // control reaches the code after the block only through a break.
    missingId: {
      // The lookups run in this fixed order and stop at the first absent view, so when several are
      // missing only the earliest is reported. For example, if both automatic_import_row and
      // backBtn were absent, the message would name automatic_import_row.
      id = R.id.automatic_import_row;
      // findChildViewById searches the root's descendants and returns its result with the caller's
      // type, so the cast to LinearLayout happens at this assignment. A view of another class
      // under this id throws ClassCastException instead of yielding null.
      LinearLayout automaticImportRow = ViewBindings.findChildViewById(rootView, id);
      if (automaticImportRow == null) {
        break missingId;
      }

      // Each step sets id before its lookup; if the two lines were reversed, a failure here would
      // report the previous view's id instead of this one.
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

      id = R.id.bond_recording_notice;
      Mr20RecordingNoticeView bondRecordingNotice = ViewBindings.findChildViewById(rootView, id);
      if (bondRecordingNotice == null) {
        break missingId;
      }

      id = R.id.btn_cellular_upload;
      LinearLayout btnCellularUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnCellularUpload == null) {
        break missingId;
      }

      id = R.id.btn_device_file_manager;
      LinearLayout btnDeviceFileManager = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceFileManager == null) {
        break missingId;
      }

      id = R.id.btn_device_guide;
      LinearLayout btnDeviceGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceGuide == null) {
        break missingId;
      }

      id = R.id.btn_firmware_update;
      LinearLayout btnFirmwareUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnFirmwareUpdate == null) {
        break missingId;
      }

      // Ids like btnProControls are camelCase while others are snake_case; each R.id constant must
      // match the layout's id exactly, so renaming an id in the layout breaks compilation here
      // until this reference follows.
      id = R.id.btnProControls;
      LinearLayout btnProControls = ViewBindings.findChildViewById(rootView, id);
      if (btnProControls == null) {
        break missingId;
      }

      id = R.id.btnProHeadset;
      LinearLayout btnProHeadset = ViewBindings.findChildViewById(rootView, id);
      if (btnProHeadset == null) {
        break missingId;
      }

      id = R.id.btnProHeadsetVolume;
      LinearLayout btnProHeadsetVolume = ViewBindings.findChildViewById(rootView, id);
      if (btnProHeadsetVolume == null) {
        break missingId;
      }

      id = R.id.btnProManus;
      LinearLayout btnProManus = ViewBindings.findChildViewById(rootView, id);
      if (btnProManus == null) {
        break missingId;
      }

      id = R.id.btnProVoice;
      LinearLayout btnProVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnProVoice == null) {
        break missingId;
      }

      id = R.id.btn_recording_retention;
      LinearLayout btnRecordingRetention = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordingRetention == null) {
        break missingId;
      }

      id = R.id.btn_reset_device;
      LinearLayout btnResetDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnResetDevice == null) {
        break missingId;
      }

      id = R.id.btn_unbind_device;
      LinearLayout btnUnbindDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnUnbindDevice == null) {
        break missingId;
      }

      id = R.id.btn_usb_file_read;
      LinearLayout btnUsbFileRead = ViewBindings.findChildViewById(rootView, id);
      if (btnUsbFileRead == null) {
        break missingId;
      }

      id = R.id.danger_card;
      CardView dangerCard = ViewBindings.findChildViewById(rootView, id);
      if (dangerCard == null) {
        break missingId;
      }

      id = R.id.detailsHeaderBattery;
      LinearLayout detailsHeaderBattery = ViewBindings.findChildViewById(rootView, id);
      if (detailsHeaderBattery == null) {
        break missingId;
      }

      id = R.id.detailsHeaderConnection;
      LinearLayout detailsHeaderConnection = ViewBindings.findChildViewById(rootView, id);
      if (detailsHeaderConnection == null) {
        break missingId;
      }

      id = R.id.detailsProHeadsetIcon;
      ImageView detailsProHeadsetIcon = ViewBindings.findChildViewById(rootView, id);
      if (detailsProHeadsetIcon == null) {
        break missingId;
      }

      id = R.id.device_files_progress;
      ProgressBar deviceFilesProgress = ViewBindings.findChildViewById(rootView, id);
      if (deviceFilesProgress == null) {
        break missingId;
      }

      id = R.id.device_hero_divider;
      View deviceHeroDivider = ViewBindings.findChildViewById(rootView, id);
      if (deviceHeroDivider == null) {
        break missingId;
      }

      id = R.id.device_identity_fields;
      LinearLayout deviceIdentityFields = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdentityFields == null) {
        break missingId;
      }

      id = R.id.device_status_dot;
      ImageView deviceStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatusDot == null) {
        break missingId;
      }

      // Typed as plain View, like the other dividers, so this lookup accepts any view class and
      // checks only that the id exists somewhere under the root.
      id = R.id.divider_feature_after_automatic_import;
      View dividerFeatureAfterAutomaticImport = ViewBindings.findChildViewById(rootView, id);
      if (dividerFeatureAfterAutomaticImport == null) {
        break missingId;
      }

      id = R.id.divider_feature_after_cellular;
      View dividerFeatureAfterCellular = ViewBindings.findChildViewById(rootView, id);
      if (dividerFeatureAfterCellular == null) {
        break missingId;
      }

      id = R.id.divider_feature_after_files;
      View dividerFeatureAfterFiles = ViewBindings.findChildViewById(rootView, id);
      if (dividerFeatureAfterFiles == null) {
        break missingId;
      }

      id = R.id.divider_feature_after_firmware;
      View dividerFeatureAfterFirmware = ViewBindings.findChildViewById(rootView, id);
      if (dividerFeatureAfterFirmware == null) {
        break missingId;
      }

      id = R.id.divider_feature_after_mode;
      View dividerFeatureAfterMode = ViewBindings.findChildViewById(rootView, id);
      if (dividerFeatureAfterMode == null) {
        break missingId;
      }

      id = R.id.divider_feature_after_retention;
      View dividerFeatureAfterRetention = ViewBindings.findChildViewById(rootView, id);
      if (dividerFeatureAfterRetention == null) {
        break missingId;
      }

      id = R.id.divider_feature_after_usb;
      View dividerFeatureAfterUsb = ViewBindings.findChildViewById(rootView, id);
      if (dividerFeatureAfterUsb == null) {
        break missingId;
      }

      id = R.id.divider_unbind_device;
      View dividerUnbindDevice = ViewBindings.findChildViewById(rootView, id);
      if (dividerUnbindDevice == null) {
        break missingId;
      }

      id = R.id.feature_card;
      CardView featureCard = ViewBindings.findChildViewById(rootView, id);
      if (featureCard == null) {
        break missingId;
      }

      id = R.id.feature_section_title;
      TextView featureSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (featureSectionTitle == null) {
        break missingId;
      }

      id = R.id.iv_device_battery;
      ImageView ivDeviceBattery = ViewBindings.findChildViewById(rootView, id);
      if (ivDeviceBattery == null) {
        break missingId;
      }

      id = R.id.iv_device_product;
      ImageView ivDeviceProduct = ViewBindings.findChildViewById(rootView, id);
      if (ivDeviceProduct == null) {
        break missingId;
      }

      id = R.id.iv_firmware_entry_chevron;
      ImageView ivFirmwareEntryChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivFirmwareEntryChevron == null) {
        break missingId;
      }

      // Unlike its neighbours, this step sets no id and cannot break out: main is the root itself,
      // taken by a cast that throws ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.mr20_default_settings_retry;
      Button mr20DefaultSettingsRetry = ViewBindings.findChildViewById(rootView, id);
      if (mr20DefaultSettingsRetry == null) {
        break missingId;
      }

      id = R.id.mr20_mode_preview;
      LinearLayout mr20ModePreview = ViewBindings.findChildViewById(rootView, id);
      if (mr20ModePreview == null) {
        break missingId;
      }

      id = R.id.mr20_mode_preview_value;
      TextView mr20ModePreviewValue = ViewBindings.findChildViewById(rootView, id);
      if (mr20ModePreviewValue == null) {
        break missingId;
      }

      id = R.id.proHeadsetStatus;
      TextView proHeadsetStatus = ViewBindings.findChildViewById(rootView, id);
      if (proHeadsetStatus == null) {
        break missingId;
      }

      // The included layout's top view is found as a plain View because only its binding is
      // stored; this null check covers the lookup, not anything inside the nested layout.
      id = R.id.proMode;
      View proModeView = ViewBindings.findChildViewById(rootView, id);
      if (proModeView == null) {
        break missingId;
      }
      // Built only after the null check, so ViewProDeviceModeBinding.bind never receives null from
      // here. Any exception it throws leaves this method unchanged and never reaches the
      // missing-view message below.
      ViewProDeviceModeBinding proMode = ViewProDeviceModeBinding.bind(proModeView);

      id = R.id.settings_scroll;
      NestedScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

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

      id = R.id.tv_automatic_import_state;
      TextView tvAutomaticImportState = ViewBindings.findChildViewById(rootView, id);
      if (tvAutomaticImportState == null) {
        break missingId;
      }

      id = R.id.tv_automatic_import_title;
      TextView tvAutomaticImportTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAutomaticImportTitle == null) {
        break missingId;
      }

      id = R.id.tv_device_battery;
      TextView tvDeviceBattery = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceBattery == null) {
        break missingId;
      }

      id = R.id.tv_device_connection;
      TextView tvDeviceConnection = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceConnection == null) {
        break missingId;
      }

      id = R.id.tv_device_current_mode;
      TextView tvDeviceCurrentMode = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceCurrentMode == null) {
        break missingId;
      }

      id = R.id.tv_device_files_badge;
      TextView tvDeviceFilesBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceFilesBadge == null) {
        break missingId;
      }

      id = R.id.tv_device_files_primary;
      TextView tvDeviceFilesPrimary = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceFilesPrimary == null) {
        break missingId;
      }

      id = R.id.tv_device_files_secondary;
      TextView tvDeviceFilesSecondary = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceFilesSecondary == null) {
        break missingId;
      }

      id = R.id.tv_device_guide_desc;
      TextView tvDeviceGuideDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceGuideDesc == null) {
        break missingId;
      }

      id = R.id.tv_device_name;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_device_sn;
      TextView tvDeviceSn = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceSn == null) {
        break missingId;
      }

      id = R.id.tv_firmware_entry_title;
      TextView tvFirmwareEntryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFirmwareEntryTitle == null) {
        break missingId;
      }

      id = R.id.tv_firmware_update_desc;
      TextView tvFirmwareUpdateDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvFirmwareUpdateDesc == null) {
        break missingId;
      }

      id = R.id.tv_recording_retention_value;
      TextView tvRecordingRetentionValue = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordingRetentionValue == null) {
        break missingId;
      }

      id = R.id.tv_reset_device_description;
      TextView tvResetDeviceDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvResetDeviceDescription == null) {
        break missingId;
      }

      id = R.id.tv_reset_device_title;
      TextView tvResetDeviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResetDeviceTitle == null) {
        break missingId;
      }

      id = R.id.tv_unbind_device_title;
      TextView tvUnbindDeviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUnbindDeviceTitle == null) {
        break missingId;
      }

      // Last lookup; once it passes, every required view is known to exist, and the block ends in
      // the return below instead of falling through to the error.
      id = R.id.tv_usb_status;
      TextView tvUsbStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUsbStatus == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument, so rootView and main end up as the same
      // object; the arguments follow the constructor's parameter order one for one.
      return new ActivityDeviceSettingsBinding((ConstraintLayout) rootView, automaticImportRow,
          backBtn, backdrop, bondRecordingNotice, btnCellularUpload, btnDeviceFileManager,
          btnDeviceGuide, btnFirmwareUpdate, btnProControls, btnProHeadset, btnProHeadsetVolume,
          btnProManus, btnProVoice, btnRecordingRetention, btnResetDevice, btnUnbindDevice,
          btnUsbFileRead, dangerCard, detailsHeaderBattery, detailsHeaderConnection,
          detailsProHeadsetIcon, deviceFilesProgress, deviceHeroDivider, deviceIdentityFields,
          deviceStatusDot, dividerFeatureAfterAutomaticImport, dividerFeatureAfterCellular,
          dividerFeatureAfterFiles, dividerFeatureAfterFirmware, dividerFeatureAfterMode,
          dividerFeatureAfterRetention, dividerFeatureAfterUsb, dividerUnbindDevice, featureCard,
          featureSectionTitle, ivDeviceBattery, ivDeviceProduct, ivFirmwareEntryChevron, main,
          mr20DefaultSettingsRetry, mr20ModePreview, mr20ModePreviewValue, proHeadsetStatus,
          proMode, settingsScroll, titleText, toolbar, tvAutomaticImportState,
          tvAutomaticImportTitle, tvDeviceBattery, tvDeviceConnection, tvDeviceCurrentMode,
          tvDeviceFilesBadge, tvDeviceFilesPrimary, tvDeviceFilesSecondary, tvDeviceGuideDesc,
          tvDeviceName, tvDeviceSn, tvFirmwareEntryTitle, tvFirmwareUpdateDesc,
          tvRecordingRetentionValue, tvResetDeviceDescription, tvResetDeviceTitle,
          tvUnbindDeviceTitle, tvUsbStatus);
    }
    // Reached only through a break, with id holding the failed lookup's id. getResourceName turns
    // that number into the package:type/entry form, so an absent backBtn yields a name ending in
    // id/backBtn.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with the resource name appended, e.g. a message ending in
    // ":id/backBtn". Code that catches it can tell which view was missing only from the message
    // text, since no dedicated exception type is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
