/*
 * Binds a task row layout with a LinearLayout root to ten typed fields, covering title, assignee,
 * date and checkbox views, plus the root again as taskRoot. inflate produces the row and hands it
 * to bind. bind looks up nine children by ID and throws a NullPointerException for the first one
 * missing, so a returned binding has every field set.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemFigTaskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView taskAssignee;

  @NonNull
  public final ImageView taskAssigneeIcon;

  /**
   * Typed as a plain View, so any view class with this ID passes; taskCheckboxSlot is required
   * separately as a FrameLayout.
   */
  @NonNull
  public final View taskCheckbox;

  @NonNull
  public final FrameLayout taskCheckboxSlot;

  @NonNull
  public final TextView taskDate;

  @NonNull
  public final ImageView taskDateIcon;

  @NonNull
  public final LinearLayout taskDateRow;

  @NonNull
  public final ImageView taskMetaDot;

  /**
   * The same object as the private root returned by getRoot.
   */
  @NonNull
  public final LinearLayout taskRoot;

  @NonNull
  public final TextView taskTitle;

  private ItemFigTaskBinding(@NonNull LinearLayout rootView, @NonNull TextView taskAssignee,
      @NonNull ImageView taskAssigneeIcon, @NonNull View taskCheckbox,
      @NonNull FrameLayout taskCheckboxSlot, @NonNull TextView taskDate,
      @NonNull ImageView taskDateIcon, @NonNull LinearLayout taskDateRow,
      @NonNull ImageView taskMetaDot, @NonNull LinearLayout taskRoot, @NonNull TextView taskTitle) {
    this.rootView = rootView;
    this.taskAssignee = taskAssignee;
    this.taskAssigneeIcon = taskAssigneeIcon;
    this.taskCheckbox = taskCheckbox;
    this.taskCheckboxSlot = taskCheckboxSlot;
    this.taskDate = taskDate;
    this.taskDateIcon = taskDateIcon;
    this.taskDateRow = taskDateRow;
    this.taskMetaDot = taskMetaDot;
    this.taskRoot = taskRoot;
    this.taskTitle = taskTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the row itself for bind; the addView below needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_fig_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigTaskBinding bind(@NonNull View rootView) {
    int id;
    // Nine lookups run in the order below and stop at the first null. If taskDate and taskTitle
    // were both absent, the message would name taskDate, since taskTitle is searched last.
    missingId: {
      id = R.id.taskAssignee;
      TextView taskAssignee = ViewBindings.findChildViewById(rootView, id);
      if (taskAssignee == null) {
        break missingId;
      }

      id = R.id.taskAssigneeIcon;
      ImageView taskAssigneeIcon = ViewBindings.findChildViewById(rootView, id);
      if (taskAssigneeIcon == null) {
        break missingId;
      }

      id = R.id.taskCheckbox;
      View taskCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (taskCheckbox == null) {
        break missingId;
      }

      id = R.id.taskCheckboxSlot;
      // Typed lookups cast on assignment, so a child with the right ID but another class throws
      // ClassCastException.
      FrameLayout taskCheckboxSlot = ViewBindings.findChildViewById(rootView, id);
      if (taskCheckboxSlot == null) {
        break missingId;
      }

      id = R.id.taskDate;
      TextView taskDate = ViewBindings.findChildViewById(rootView, id);
      if (taskDate == null) {
        break missingId;
      }

      id = R.id.taskDateIcon;
      ImageView taskDateIcon = ViewBindings.findChildViewById(rootView, id);
      if (taskDateIcon == null) {
        break missingId;
      }

      id = R.id.taskDateRow;
      LinearLayout taskDateRow = ViewBindings.findChildViewById(rootView, id);
      if (taskDateRow == null) {
        break missingId;
      }

      id = R.id.taskMetaDot;
      ImageView taskMetaDot = ViewBindings.findChildViewById(rootView, id);
      if (taskMetaDot == null) {
        break missingId;
      }

      // The root is taken by cast, not lookup, since the lookup searches only below the root. The
      // cast sits between the last two lookups, so a wrong root type fails before taskTitle is
      // checked.
      LinearLayout taskRoot = (LinearLayout) rootView;

      id = R.id.taskTitle;
      TextView taskTitle = ViewBindings.findChildViewById(rootView, id);
      if (taskTitle == null) {
        break missingId;
      }

      // The root is cast a second time for the private field; both fields refer to the same
      // LinearLayout.
      return new ItemFigTaskBinding((LinearLayout) rootView, taskAssignee, taskAssigneeIcon,
          taskCheckbox, taskCheckboxSlot, taskDate, taskDateIcon, taskDateRow, taskMetaDot,
          taskRoot, taskTitle);
    }
    // Reached only when a lookup returned null. The NullPointerException message carries the full
    // resource name, such as "com.bravavio.aiows.android:id/taskTitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
