/*
 * Connects the sheet_cloud_batch_results layout to code. inflate builds the view tree, bind finds
 * nine children by id (among them a RecyclerView, a ProgressBar and two MaterialButtons), and the
 * private constructor stores them beside the LinearLayout root. inflate always ends in bind, and
 * bind is the only caller of the constructor, so each public field is filled with a found view.
 * The first id not found stops the lookups and is reported by its resource name in a
 * NullPointerException.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

public final class SheetCloudBatchResultsBinding implements ViewBinding {
  /**
   * Root handed out by getRoot; its LinearLayout type comes from the cast at the end of bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton cloudResultsBack;

  @NonNull
  public final TextView cloudResultsDate;

  @NonNull
  public final MaterialButton cloudResultsDone;

  @NonNull
  public final TextView cloudResultsExplanation;

  /**
   * Held as found, like the other fields; this class sets nothing on it or on any other view.
   */
  @NonNull
  public final RecyclerView cloudResultsList;

  @NonNull
  public final ProgressBar cloudResultsLoading;

  @NonNull
  public final MaterialButton cloudResultsRefresh;

  @NonNull
  public final TextView cloudResultsSummary;

  @NonNull
  public final TextView cloudResultsTitle;

  /**
   * Stores the root and nine views in the same order bind looks them up. Because it is private,
   * the only way to get an instance is through bind.
   */
  private SheetCloudBatchResultsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton cloudResultsBack, @NonNull TextView cloudResultsDate,
      @NonNull MaterialButton cloudResultsDone, @NonNull TextView cloudResultsExplanation,
      @NonNull RecyclerView cloudResultsList, @NonNull ProgressBar cloudResultsLoading,
      @NonNull MaterialButton cloudResultsRefresh, @NonNull TextView cloudResultsSummary,
      @NonNull TextView cloudResultsTitle) {
    this.rootView = rootView;
    this.cloudResultsBack = cloudResultsBack;
    this.cloudResultsDate = cloudResultsDate;
    this.cloudResultsDone = cloudResultsDone;
    this.cloudResultsExplanation = cloudResultsExplanation;
    this.cloudResultsList = cloudResultsList;
    this.cloudResultsLoading = cloudResultsLoading;
    this.cloudResultsRefresh = cloudResultsRefresh;
    this.cloudResultsSummary = cloudResultsSummary;
    this.cloudResultsTitle = cloudResultsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetCloudBatchResultsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetCloudBatchResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the result is the layout root, not parent. parent, when given, only
    // supplies layout params, and addView below does the attaching, which requires parent to be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_cloud_batch_results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetCloudBatchResultsBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with id still set.
    // With a layout missing cloud_results_list, the four views found before it are discarded and
    // the message names cloud_results_list.
    missingId: {
      id = R.id.cloud_results_back;
      ImageButton cloudResultsBack = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultsBack == null) {
        break missingId;
      }

      id = R.id.cloud_results_date;
      TextView cloudResultsDate = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultsDate == null) {
        break missingId;
      }

      id = R.id.cloud_results_done;
      MaterialButton cloudResultsDone = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultsDone == null) {
        break missingId;
      }

      id = R.id.cloud_results_explanation;
      TextView cloudResultsExplanation = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultsExplanation == null) {
        break missingId;
      }

      id = R.id.cloud_results_list;
      RecyclerView cloudResultsList = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultsList == null) {
        break missingId;
      }

      id = R.id.cloud_results_loading;
      ProgressBar cloudResultsLoading = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultsLoading == null) {
        break missingId;
      }

      id = R.id.cloud_results_refresh;
      MaterialButton cloudResultsRefresh = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultsRefresh == null) {
        break missingId;
      }

      id = R.id.cloud_results_summary;
      TextView cloudResultsSummary = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultsSummary == null) {
        break missingId;
      }

      id = R.id.cloud_results_title;
      TextView cloudResultsTitle = ViewBindings.findChildViewById(rootView, id);
      if (cloudResultsTitle == null) {
        break missingId;
      }

      // Runs only after all nine lookups succeed. rootView is cast to LinearLayout here, which
      // throws ClassCastException for any other root type.
      return new SheetCloudBatchResultsBinding((LinearLayout) rootView, cloudResultsBack,
          cloudResultsDate, cloudResultsDone, cloudResultsExplanation, cloudResultsList,
          cloudResultsLoading, cloudResultsRefresh, cloudResultsSummary, cloudResultsTitle);
    }
    // Resolves the int left in id into its resource name, so the exception text identifies which
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
