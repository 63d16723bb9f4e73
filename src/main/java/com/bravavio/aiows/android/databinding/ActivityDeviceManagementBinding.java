/*
 * Gives typed access to the views of the activity_device_management layout, which include a list,
 * loading, empty, error and retry views and a custom notice view. The inflate overloads create the
 * tree from that layout and pass its root to bind, which checks eleven child IDs in turn before
 * the private constructor stores them. A missing child stops binding and raises a
 * NullPointerException with the resource name of the first ID not found. Callers then use getRoot
 * as the content view and the fields to change visibility or contents; the object keeps no other
 * state.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.box.device.Mr20RecordingNoticeView;

/**
 * Every field is final and set once from bind's results, so the fields cannot go stale within one
 * binding.
 */
public final class ActivityDeviceManagementBinding implements ViewBinding {
  /**
   * Backs getRoot; the public field root refers to this same ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView addDeviceButton;

  @NonNull
  public final FrameLayout backButton;

  @NonNull
  public final Mr20RecordingNoticeView bondRecordingNotice;

  @NonNull
  public final LinearLayout bottomActions;

  @NonNull
  public final RecyclerView deviceList;

  @NonNull
  public final LinearLayout emptyCard;

  @NonNull
  public final LinearLayout errorState;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView refreshErrorBanner;

  @NonNull
  public final TextView retryButton;

  /**
   * This field is the layout's root, not a child, and is the same object getRoot returns.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final ConstraintLayout toolbar;

  private ActivityDeviceManagementBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView addDeviceButton, @NonNull FrameLayout backButton,
      @NonNull Mr20RecordingNoticeView bondRecordingNotice, @NonNull LinearLayout bottomActions,
      @NonNull RecyclerView deviceList, @NonNull LinearLayout emptyCard,
      @NonNull LinearLayout errorState, @NonNull ProgressBar loading,
      @NonNull TextView refreshErrorBanner, @NonNull TextView retryButton,
      @NonNull ConstraintLayout root, @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.addDeviceButton = addDeviceButton;
    this.backButton = backButton;
    this.bondRecordingNotice = bondRecordingNotice;
    this.bottomActions = bottomActions;
    this.deviceList = deviceList;
    this.emptyCard = emptyCard;
    this.errorState = errorState;
    this.loading = loading;
    this.refreshErrorBanner = refreshErrorBanner;
    this.retryButton = retryButton;
    this.root = root;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the root's layout_ attributes get no layout params from a container; the
   * caller attaches the returned root itself.
   */
  @NonNull
  public static ActivityDeviceManagementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent is handled here rather than by the inflater, and it needs a non-null parent,
   * because parent.addView is called directly.
   */
  @NonNull
  public static ActivityDeviceManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The local named root is the freshly inflated view and is not the root field; bind later
    // stores the same view in both rootView and root.
    View root = inflater.inflate(R.layout.activity_device_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookups run in declaration order, and id is updated before each one. The value left in id
   * when the labeled block is exited is therefore the first ID that was not found. If retry_button
   * were missing, nine lookups would pass, the tenth would break, and toolbar would never be
   * searched.
   */
  @NonNull
  public static ActivityDeviceManagementBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block and reports its ID.
    int id;
    missingId: {
      id = R.id.add_device_button;
      TextView addDeviceButton = ViewBindings.findChildViewById(rootView, id);
      if (addDeviceButton == null) {
        break missingId;
      }

      id = R.id.back_button;
      FrameLayout backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bond_recording_notice;
      // The custom notice view is found like any stock widget; only its declared type is checked
      // by the assignment.
      Mr20RecordingNoticeView bondRecordingNotice = ViewBindings.findChildViewById(rootView, id);
      if (bondRecordingNotice == null) {
        break missingId;
      }

      id = R.id.bottom_actions;
      LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.device_list;
      RecyclerView deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.empty_card;
      LinearLayout emptyCard = ViewBindings.findChildViewById(rootView, id);
      if (emptyCard == null) {
        break missingId;
      }

      id = R.id.error_state;
      LinearLayout errorState = ViewBindings.findChildViewById(rootView, id);
      if (errorState == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.refresh_error_banner;
      TextView refreshErrorBanner = ViewBindings.findChildViewById(rootView, id);
      if (refreshErrorBanner == null) {
        break missingId;
      }

      id = R.id.retry_button;
      TextView retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The root is taken by cast, not looked up among the children, so this step cannot take the
      // missing-view path; a non-ConstraintLayout root would throw ClassCastException.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // rootView is cast a second time here for the constructor's first argument, so rootView and
      // root are the same object.
      return new ActivityDeviceManagementBinding((ConstraintLayout) rootView, addDeviceButton,
          backButton, bondRecordingNotice, bottomActions, deviceList, emptyCard, errorState, loading,
          refreshErrorBanner, retryButton, root, toolbar);
    }
    // The resource name of the failing ID, with its package and type, is put into the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
