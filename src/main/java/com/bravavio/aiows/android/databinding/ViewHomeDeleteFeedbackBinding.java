/*
 * Binds the home delete feedback layout. Its root LinearLayout is exposed both through getRoot and
 * as homeDeleteFeedback, beside an actions row, a close button, a progress bar and two text views.
 * Those two text views are found by IDs from the Material Components library's R class rather than
 * this app's. inflate builds the layout detached, optionally adds it to parent, and calls bind.
 * bind checks the other five views in order and reports the first missing ID.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ViewHomeDeleteFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as the root, held under a second name.
   */
  @NonNull
  public final LinearLayout homeDeleteFeedback;

  @NonNull
  public final LinearLayout homeDeleteFeedbackActions;

  @NonNull
  public final ImageButton homeDeleteFeedbackClose;

  @NonNull
  public final ProgressBar homeDeleteFeedbackProgress;

  @NonNull
  public final TextView snackbarAction;

  @NonNull
  public final TextView snackbarText;

  private ViewHomeDeleteFeedbackBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout homeDeleteFeedback,
      @NonNull LinearLayout homeDeleteFeedbackActions,
      @NonNull ImageButton homeDeleteFeedbackClose,
      @NonNull ProgressBar homeDeleteFeedbackProgress, @NonNull TextView snackbarAction,
      @NonNull TextView snackbarText) {
    this.rootView = rootView;
    this.homeDeleteFeedback = homeDeleteFeedback;
    this.homeDeleteFeedbackActions = homeDeleteFeedbackActions;
    this.homeDeleteFeedbackClose = homeDeleteFeedbackClose;
    this.homeDeleteFeedbackProgress = homeDeleteFeedbackProgress;
    this.snackbarAction = snackbarAction;
    this.snackbarText = snackbarText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHomeDeleteFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHomeDeleteFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so parent only supplies layout parameters;
    // attaching happens at most once, below.
    View root = inflater.inflate(R.layout.view_home_delete_feedback, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHomeDeleteFeedbackBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Taken from rootView directly instead of searched for, because findChildViewById looks only
      // below rootView. It has no missing-view check, and a root that is not a LinearLayout throws
      // ClassCastException before any lookup.
      LinearLayout homeDeleteFeedback = (LinearLayout) rootView;

      id = R.id.home_delete_feedback_actions;
      LinearLayout homeDeleteFeedbackActions = ViewBindings.findChildViewById(rootView, id);
      if (homeDeleteFeedbackActions == null) {
        break missingId;
      }

      id = R.id.home_delete_feedback_close;
      ImageButton homeDeleteFeedbackClose = ViewBindings.findChildViewById(rootView, id);
      if (homeDeleteFeedbackClose == null) {
        break missingId;
      }

      id = R.id.home_delete_feedback_progress;
      ProgressBar homeDeleteFeedbackProgress = ViewBindings.findChildViewById(rootView, id);
      if (homeDeleteFeedbackProgress == null) {
        break missingId;
      }

      // The layout must give this view the Material library's snackbar_action ID; a different ID
      // in this app's own R class would not match and would end in the error below.
      id = com.google.android.material.R.id.snackbar_action;
      TextView snackbarAction = ViewBindings.findChildViewById(rootView, id);
      if (snackbarAction == null) {
        break missingId;
      }

      // Like snackbar_action, this ID comes from the Material library's R class.
      id = com.google.android.material.R.id.snackbar_text;
      TextView snackbarText = ViewBindings.findChildViewById(rootView, id);
      if (snackbarText == null) {
        break missingId;
      }

      return new ViewHomeDeleteFeedbackBinding((LinearLayout) rootView, homeDeleteFeedback,
          homeDeleteFeedbackActions, homeDeleteFeedbackClose, homeDeleteFeedbackProgress,
          snackbarAction, snackbarText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
