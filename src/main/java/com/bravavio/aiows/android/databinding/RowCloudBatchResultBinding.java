/*
 * Holds typed references to one row of row_cloud_batch_result: a chevron image and three text
 * views for title, summary and metadata. inflate builds the row from the layout and optionally
 * attaches it, then calls bind, which checks for each child in turn and gives up at the first
 * missing one. Field names are camel case while the layout IDs are snake case, which matters when
 * reading the error bind throws.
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

public final class RowCloudBatchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cloudResultChevron;

  @NonNull
  public final TextView cloudResultMetadata;

  @NonNull
  public final TextView cloudResultSummary;

  @NonNull
  public final TextView cloudResultTitle;

  private RowCloudBatchResultBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView cloudResultChevron, @NonNull TextView cloudResultMetadata,
      @NonNull TextView cloudResultSummary, @NonNull TextView cloudResultTitle) {
    this.rootView = rootView;
    this.cloudResultChevron = cloudResultChevron;
    this.cloudResultMetadata = cloudResultMetadata;
    this.cloudResultSummary = cloudResultSummary;
    this.cloudResultTitle = cloudResultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout passed to the constructor on every call, narrowed from View so
    // callers need no cast.
    return rootView;
  }

  @NonNull
  public static RowCloudBatchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowCloudBatchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root layout params matching that
    // parent, which a container that adds the view itself can use as they are.
    View root = inflater.inflate(R.layout.row_cloud_batch_result, parent, false);
    if (attachToParent) {
      // addView appends the root at the end of the parent's children.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowCloudBatchResultBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups use the snake_case IDs (cloud_result_chevron and so on); the fields carry
      // camel-case versions of the same names.
      id = R.id.cloud_result_chevron;
      ImageView cloudResultChevron = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultChevron == null) {
        break missingId;
      }

      id = R.id.cloud_result_metadata;
      TextView cloudResultMetadata = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultMetadata == null) {
        break missingId;
      }

      id = R.id.cloud_result_summary;
      TextView cloudResultSummary = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultSummary == null) {
        break missingId;
      }

      id = R.id.cloud_result_title;
      TextView cloudResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultTitle == null) {
        break missingId;
      }

      // A row whose root is not a LinearLayout fails this cast with a ClassCastException.
      return new RowCloudBatchResultBinding((LinearLayout) rootView, cloudResultChevron,
          cloudResultMetadata, cloudResultSummary, cloudResultTitle);
    }
    // The reported name is the resource ID, not the field name; a missing summary gives
    // "package:id/cloud_result_summary", not cloudResultSummary.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
