/*
 * Wraps the item_ai_feedback_issue layout, a lone TextView that serves as both the root and the
 * public aiFeedbackIssueItem field. Both inflate overloads delegate to bind, which null-checks the
 * view and casts it.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bravavio.aiows.android.R;

public final class ItemAiFeedbackIssueBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView aiFeedbackIssueItem;

  private ItemAiFeedbackIssueBinding(@NonNull TextView rootView,
      @NonNull TextView aiFeedbackIssueItem) {
    this.rootView = rootView;
    this.aiFeedbackIssueItem = aiFeedbackIssueItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiFeedbackIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiFeedbackIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only gives layout parameters; a null parent is fine unless attachToParent is
    // true.
    View root = inflater.inflate(R.layout.item_ai_feedback_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiFeedbackIssueBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No lookup is made because the field is the root itself, so text set on aiFeedbackIssueItem
    // is the text of getRoot(). A root that is not a TextView throws ClassCastException.
    TextView aiFeedbackIssueItem = (TextView) rootView;

    return new ItemAiFeedbackIssueBinding((TextView) rootView, aiFeedbackIssueItem);
  }
}
