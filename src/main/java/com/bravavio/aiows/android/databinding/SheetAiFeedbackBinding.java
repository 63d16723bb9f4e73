/*
 * Binds sheet_ai_feedback, exposing eight children: a header frame with a close image, an issue
 * row with its text, a detail input, a counter, an error text and a submit label. inflate builds
 * the tree from the layout, optionally adds it to a parent, and passes the root to bind. bind
 * resolves the eight IDs in a fixed order and constructs the binding only when all are present;
 * the first missing one stops the search and is reported by resource name in a
 * NullPointerException. After that the instance just holds the views and never searches again.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetAiFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aiFeedbackClose;

  @NonNull
  public final TextView aiFeedbackCounter;

  /**
   * Typed as EditText, so the layout must supply an EditText or a subclass under this ID, or bind
   * fails on the implicit cast.
   */
  @NonNull
  public final EditText aiFeedbackDetail;

  @NonNull
  public final TextView aiFeedbackError;

  /**
   * Typed as FrameLayout; a different container class under this ID fails when bind assigns it.
   */
  @NonNull
  public final FrameLayout aiFeedbackHeader;

  @NonNull
  public final LinearLayout aiFeedbackIssueRow;

  @NonNull
  public final TextView aiFeedbackIssueText;

  @NonNull
  public final TextView aiFeedbackSubmit;

  /**
   * Four parameters are TextViews, so the compiler cannot catch a swap among counter, error, issue
   * text and submit; bind passes them in the same order as the fields.
   */
  private SheetAiFeedbackBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView aiFeedbackClose, @NonNull TextView aiFeedbackCounter,
      @NonNull EditText aiFeedbackDetail, @NonNull TextView aiFeedbackError,
      @NonNull FrameLayout aiFeedbackHeader, @NonNull LinearLayout aiFeedbackIssueRow,
      @NonNull TextView aiFeedbackIssueText, @NonNull TextView aiFeedbackSubmit) {
    this.rootView = rootView;
    this.aiFeedbackClose = aiFeedbackClose;
    this.aiFeedbackCounter = aiFeedbackCounter;
    this.aiFeedbackDetail = aiFeedbackDetail;
    this.aiFeedbackError = aiFeedbackError;
    this.aiFeedbackHeader = aiFeedbackHeader;
    this.aiFeedbackIssueRow = aiFeedbackIssueRow;
    this.aiFeedbackIssueText = aiFeedbackIssueText;
    this.aiFeedbackSubmit = aiFeedbackSubmit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAiFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with a null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAiFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while attachToRoot is false lets it shape the root's layout params
    // without receiving the view yet.
    View root = inflater.inflate(R.layout.sheet_ai_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAiFeedbackBinding bind(@NonNull View rootView) {
    int id;
    // Eight lookups run in field order; with aiFeedbackDetail missing, id is R.id.aiFeedbackDetail
    // at the break, and error, header, issue row, issue text and submit are never searched.
    missingId: {
      id = R.id.aiFeedbackClose;
      ImageView aiFeedbackClose = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackClose == null) {
        break missingId;
      }

      id = R.id.aiFeedbackCounter;
      TextView aiFeedbackCounter = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackCounter == null) {
        break missingId;
      }

      id = R.id.aiFeedbackDetail;
      EditText aiFeedbackDetail = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackDetail == null) {
        break missingId;
      }

      id = R.id.aiFeedbackError;
      TextView aiFeedbackError = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackError == null) {
        break missingId;
      }

      id = R.id.aiFeedbackHeader;
      FrameLayout aiFeedbackHeader = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackHeader == null) {
        break missingId;
      }

      id = R.id.aiFeedbackIssueRow;
      LinearLayout aiFeedbackIssueRow = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackIssueRow == null) {
        break missingId;
      }

      id = R.id.aiFeedbackIssueText;
      TextView aiFeedbackIssueText = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackIssueText == null) {
        break missingId;
      }

      id = R.id.aiFeedbackSubmit;
      TextView aiFeedbackSubmit = ViewBindings.findChildViewById(rootView, id);
      if (aiFeedbackSubmit == null) {
        break missingId;
      }

      // All eight views are known non-null here; the only remaining failure is the cast if the
      // root is not a LinearLayout.
      return new SheetAiFeedbackBinding((LinearLayout) rootView, aiFeedbackClose, aiFeedbackCounter,
          aiFeedbackDetail, aiFeedbackError, aiFeedbackHeader, aiFeedbackIssueRow,
          aiFeedbackIssueText, aiFeedbackSubmit);
    }
    // getResourceName turns the int ID left in id into its "package:id/name" form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
