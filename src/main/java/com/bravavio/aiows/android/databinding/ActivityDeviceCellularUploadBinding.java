/*
 * Maps the activity_device_cellular_upload layout onto public final view fields. Inflation through
 * either inflate overload ends in bind, which searches the root for thirteen required children in
 * order. The root is cast to ConstraintLayout to serve as both rootView and main. bind then builds
 * the object through the private constructor. The labeled block and the shared id variable let any
 * single failed lookup jump to one error path, which reports the missing view's resource name.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * Holds references only. It keeps no state of its own beyond the views found at bind time.
 */
public final class ActivityDeviceCellularUploadBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  /**
   * Named like a button but declared as a TextView, so the layout may use a TextView or any
   * subclass under this ID.
   */
  @NonNull
  public final TextView btnRetryDelivery;

  @NonNull
  public final TextView btnTestRecording;

  @NonNull
  public final ScrollView contentScroll;

  @NonNull
  public final ConstraintLayout main;

  /**
   * Declared as the framework ProgressBar, so any ProgressBar subclass in the layout binds here. A
   * widget that does not extend ProgressBar fails the assignment in bind.
   */
  @NonNull
  public final ProgressBar progressCellular;

  /**
   * MaterialSwitch from the Material library, unlike the AppCompat switch used elsewhere. The
   * declared class has to match what the layout inflates under switch_cellular_upload.
   */
  @NonNull
  public final MaterialSwitch switchCellularUpload;

  @NonNull
  public final TextView titleText;

  /**
   * A ConstraintLayout looked up under the root, separate from the root that main refers to.
   */
  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvDeviceNotice;

  @NonNull
  public final TextView tvServiceNotice;

  @NonNull
  public final TextView tvSyncState;

  @NonNull
  public final TextView tvSyncStateDetail;

  private ActivityDeviceCellularUploadBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull TextView btnRetryDelivery, @NonNull TextView btnTestRecording,
      @NonNull ScrollView contentScroll, @NonNull ConstraintLayout main,
      @NonNull ProgressBar progressCellular, @NonNull MaterialSwitch switchCellularUpload,
      @NonNull TextView titleText, @NonNull ConstraintLayout toolbar,
      @NonNull TextView tvDeviceNotice, @NonNull TextView tvServiceNotice,
      @NonNull TextView tvSyncState, @NonNull TextView tvSyncStateDetail) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.btnRetryDelivery = btnRetryDelivery;
    this.btnTestRecording = btnTestRecording;
    this.contentScroll = contentScroll;
    this.main = main;
    this.progressCellular = progressCellular;
    this.switchCellularUpload = switchCellularUpload;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.tvDeviceNotice = tvDeviceNotice;
    this.tvServiceNotice = tvServiceNotice;
    this.tvSyncState = tvSyncState;
    this.tvSyncStateDetail = tvSyncStateDetail;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceCellularUploadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceCellularUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the inflated root rather than parent.
    // Attachment, when requested, is done by the addView that follows.
    View root = inflater.inflate(R.layout.activity_device_cellular_upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceCellularUploadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup. When a break happens, id therefore holds exactly the
    // resource that was searched for and not found. For example, a missing tv_sync_state leaves id
    // set to R.id.tv_sync_state.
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

      id = R.id.btn_retry_delivery;
      TextView btnRetryDelivery = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryDelivery == null) {
        break missingId;
      }

      id = R.id.btn_test_recording;
      TextView btnTestRecording = ViewBindings.findChildViewById(rootView, id);
      if (btnTestRecording == null) {
        break missingId;
      }

      id = R.id.content_scroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      // No search is done for main. The root view is cast and reused, which throws
      // ClassCastException if the layout's root element is some other ViewGroup.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.progress_cellular;
      ProgressBar progressCellular = ViewBindings.findChildViewById(rootView, id);
      if (progressCellular == null) {
        break missingId;
      }

      // The lookup result is assigned to the declared MaterialSwitch type, so a view of another
      // class under this ID throws ClassCastException here rather than returning null.
      id = R.id.switch_cellular_upload;
      MaterialSwitch switchCellularUpload = ViewBindings.findChildViewById(rootView, id);
      if (switchCellularUpload == null) {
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

      id = R.id.tv_device_notice;
      TextView tvDeviceNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceNotice == null) {
        break missingId;
      }

      id = R.id.tv_service_notice;
      TextView tvServiceNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceNotice == null) {
        break missingId;
      }

      id = R.id.tv_sync_state;
      TextView tvSyncState = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncState == null) {
        break missingId;
      }

      id = R.id.tv_sync_state_detail;
      TextView tvSyncStateDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStateDetail == null) {
        break missingId;
      }

      // Only reached when all thirteen lookups succeed. The argument order must match the
      // constructor's parameter order, and main receives the same object as the cast root.
      return new ActivityDeviceCellularUploadBinding((ConstraintLayout) rootView, backBtn, backdrop,
          btnRetryDelivery, btnTestRecording, contentScroll, main, progressCellular,
          switchCellularUpload, titleText, toolbar, tvDeviceNotice, tvServiceNotice, tvSyncState,
          tvSyncStateDetail);
    }
    // Converts id into its full resource name so the exception message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
