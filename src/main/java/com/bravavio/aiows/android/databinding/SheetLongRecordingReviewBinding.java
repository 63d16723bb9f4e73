/*
 * Binds the sheet_long_recording_review layout, keeping its root LinearLayout, three child views
 * and a nested binding for the included review_actions view. Both inflate overloads pass the
 * inflated root to bind, which checks each id in turn and throws, naming the first one it cannot
 * find.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetLongRecordingReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds a binding rather than a view: bind finds the review_actions view and wraps it with
   * ViewLongRecordingReviewActionsBinding.bind.
   */
  @NonNull
  public final ViewLongRecordingReviewActionsBinding reviewActions;

  @NonNull
  public final ImageButton reviewClose;

  @NonNull
  public final LinearLayout reviewContent;

  @NonNull
  public final TextView reviewSummary;

  private SheetLongRecordingReviewBinding(@NonNull LinearLayout rootView,
      @NonNull ViewLongRecordingReviewActionsBinding reviewActions,
      @NonNull ImageButton reviewClose, @NonNull LinearLayout reviewContent,
      @NonNull TextView reviewSummary) {
    this.rootView = rootView;
    this.reviewActions = reviewActions;
    this.reviewClose = reviewClose;
    this.reviewContent = reviewContent;
    this.reviewSummary = reviewSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetLongRecordingReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetLongRecordingReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the layout root is returned, then adds it to the parent only
    // when asked; in that case the parent must be non-null.
    View root = inflater.inflate(R.layout.sheet_long_recording_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetLongRecordingReviewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.review_actions;
      View reviewActions = ViewBindings.findChildViewById(rootView, id);
      if (reviewActions == null) {
        break missingId;
      }
      // The nested bind runs as soon as review_actions is found, before review_close and the other
      // ids are checked, and its result is what the constructor receives.
      ViewLongRecordingReviewActionsBinding binding_reviewActions = ViewLongRecordingReviewActionsBinding.bind(reviewActions);

      id = R.id.review_close;
      ImageButton reviewClose = ViewBindings.findChildViewById(rootView, id);
      if (reviewClose == null) {
        break missingId;
      }

      id = R.id.review_content;
      LinearLayout reviewContent = ViewBindings.findChildViewById(rootView, id);
      if (reviewContent == null) {
        break missingId;
      }

      id = R.id.review_summary;
      TextView reviewSummary = ViewBindings.findChildViewById(rootView, id);
      if (reviewSummary == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new SheetLongRecordingReviewBinding((LinearLayout) rootView, binding_reviewActions,
          reviewClose, reviewContent, reviewSummary);
    }
    // id still holds the failing lookup, so a missing review_summary gives a message ending in
    // id/review_summary.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
