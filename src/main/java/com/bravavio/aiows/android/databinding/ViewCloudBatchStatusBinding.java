/*
 * Holds typed references to the ten views of the cloud batch status layout, so callers can reach
 * them without doing their own lookups. Unlike the other bindings, inflate adds the layout's
 * contents straight into the given parent and then binds against that parent, so the parent itself
 * becomes the root. bind checks the required IDs in a fixed order. It either builds the binding or
 * throws for the first ID it cannot find.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ViewCloudBatchStatusBinding implements ViewBinding {
  /**
   * This is the parent passed to inflate, or whatever view was passed to bind, rather than a view
   * from the layout itself; getRoot hands it back unchanged.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout cloudBatchActions;

  @NonNull
  public final TextView cloudBatchCompactTitle;

  @NonNull
  public final ImageButton cloudBatchDismiss;

  @NonNull
  public final TextView cloudBatchHistory;

  @NonNull
  public final ImageView cloudBatchIcon;

  @NonNull
  public final FrameLayout cloudBatchIconWrap;

  @NonNull
  public final LinearLayout cloudBatchInformation;

  @NonNull
  public final TextView cloudBatchMessage;

  @NonNull
  public final LinearLayout cloudBatchSummary;

  @NonNull
  public final TextView cloudBatchView;

  private ViewCloudBatchStatusBinding(@NonNull View rootView,
      @NonNull LinearLayout cloudBatchActions, @NonNull TextView cloudBatchCompactTitle,
      @NonNull ImageButton cloudBatchDismiss, @NonNull TextView cloudBatchHistory,
      @NonNull ImageView cloudBatchIcon, @NonNull FrameLayout cloudBatchIconWrap,
      @NonNull LinearLayout cloudBatchInformation, @NonNull TextView cloudBatchMessage,
      @NonNull LinearLayout cloudBatchSummary, @NonNull TextView cloudBatchView) {
    this.rootView = rootView;
    this.cloudBatchActions = cloudBatchActions;
    this.cloudBatchCompactTitle = cloudBatchCompactTitle;
    this.cloudBatchDismiss = cloudBatchDismiss;
    this.cloudBatchHistory = cloudBatchHistory;
    this.cloudBatchIcon = cloudBatchIcon;
    this.cloudBatchIconWrap = cloudBatchIconWrap;
    this.cloudBatchInformation = cloudBatchInformation;
    this.cloudBatchMessage = cloudBatchMessage;
    this.cloudBatchSummary = cloudBatchSummary;
    this.cloudBatchView = cloudBatchView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCloudBatchStatusBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is mandatory because the layout is inflated into it and then searched. A null
    // parent fails here at once with the message "parent" instead of later inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent. Its return value is ignored
    // because the lookups in bind start from parent.
    inflater.inflate(R.layout.view_cloud_batch_status, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewCloudBatchStatusBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the ID in id before its lookup. When a lookup returns null and the break
    // leaves the block, id still names the missing view, and all later lookups are skipped.
    missingId: {
      id = R.id.cloud_batch_actions;
      // findChildViewById searches beneath rootView, and assigning the result to a typed local
      // casts it. A view with this ID but of another class therefore throws ClassCastException
      // rather than breaking out.
      LinearLayout cloudBatchActions = ViewBindings.findChildViewById(rootView, id);
      if (cloudBatchActions == null) {
        break missingId;
      }

      id = R.id.cloud_batch_compact_title;
      TextView cloudBatchCompactTitle = ViewBindings.findChildViewById(rootView, id);
      if (cloudBatchCompactTitle == null) {
        break missingId;
      }

      id = R.id.cloud_batch_dismiss;
      ImageButton cloudBatchDismiss = ViewBindings.findChildViewById(rootView, id);
      if (cloudBatchDismiss == null) {
        break missingId;
      }

      id = R.id.cloud_batch_history;
      TextView cloudBatchHistory = ViewBindings.findChildViewById(rootView, id);
      if (cloudBatchHistory == null) {
        break missingId;
      }

      id = R.id.cloud_batch_icon;
      ImageView cloudBatchIcon = ViewBindings.findChildViewById(rootView, id);
      if (cloudBatchIcon == null) {
        break missingId;
      }

      id = R.id.cloud_batch_icon_wrap;
      FrameLayout cloudBatchIconWrap = ViewBindings.findChildViewById(rootView, id);
      if (cloudBatchIconWrap == null) {
        break missingId;
      }

      id = R.id.cloud_batch_information;
      LinearLayout cloudBatchInformation = ViewBindings.findChildViewById(rootView, id);
      if (cloudBatchInformation == null) {
        break missingId;
      }

      id = R.id.cloud_batch_message;
      TextView cloudBatchMessage = ViewBindings.findChildViewById(rootView, id);
      if (cloudBatchMessage == null) {
        break missingId;
      }

      id = R.id.cloud_batch_summary;
      LinearLayout cloudBatchSummary = ViewBindings.findChildViewById(rootView, id);
      if (cloudBatchSummary == null) {
        break missingId;
      }

      id = R.id.cloud_batch_view;
      TextView cloudBatchView = ViewBindings.findChildViewById(rootView, id);
      if (cloudBatchView == null) {
        break missingId;
      }

      // Reached only when all ten lookups found a view, so no field of the new binding is null.
      return new ViewCloudBatchStatusBinding(rootView, cloudBatchActions, cloudBatchCompactTitle,
          cloudBatchDismiss, cloudBatchHistory, cloudBatchIcon, cloudBatchIconWrap,
          cloudBatchInformation, cloudBatchMessage, cloudBatchSummary, cloudBatchView);
    }
    // Turns the numeric ID into its resource name for the message. If both cloud_batch_icon and
    // cloud_batch_view were absent, only cloud_batch_icon is reported, because it is checked
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
