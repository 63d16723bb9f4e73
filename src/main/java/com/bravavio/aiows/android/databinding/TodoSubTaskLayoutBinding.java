package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class TodoSubTaskLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox subTaskCheckbox;

  @NonNull
  public final TextView subTaskDetails;

  @NonNull
  public final TextView subTaskTitle;

  /**
   * Private, so instances only come from bind with all three children already found.
   */
  private TodoSubTaskLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox subTaskCheckbox, @NonNull TextView subTaskDetails,
      @NonNull TextView subTaskTitle) {
    this.rootView = rootView;
    this.subTaskCheckbox = subTaskCheckbox;
    this.subTaskDetails = subTaskDetails;
    this.subTaskTitle = subTaskTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TodoSubTaskLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TodoSubTaskLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so the parent only supplies layout params; attaching happens at
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.todo_sub_task_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TodoSubTaskLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so if sub_task_checkbox is found but sub_task_details is not,
    // the exception names sub_task_details and sub_task_title is never looked up.
    missingId: {
      id = R.id.sub_task_checkbox;
      CheckBox subTaskCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (subTaskCheckbox == null) {
        break missingId;
      }

      id = R.id.sub_task_details;
      TextView subTaskDetails = ViewBindings.findChildViewById(rootView, id);
      if (subTaskDetails == null) {
        break missingId;
      }

      id = R.id.sub_task_title;
      TextView subTaskTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTaskTitle == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root class throws ClassCastException here.
      return new TodoSubTaskLayoutBinding((ConstraintLayout) rootView, subTaskCheckbox,
          subTaskDetails, subTaskTitle);
    }
    // Builds a readable package:type/entry name from the numeric id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
