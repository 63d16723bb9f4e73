/*
 * Binds an action-item row: a LinearLayout root with a checkbox View inside a FrameLayout slot, a
 * title, and a meta row of assignee and date texts with their icons and a dot image. inflate
 * creates the layout from its resource and passes the root to bind. bind resolves nine children by
 * ID, in the order the fields are declared, and reuses the root as recordingActionRoot. Every
 * field is set only when all nine lookups succeed; otherwise the first absent ID is reported in a
 * NullPointerException.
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

public final class ItemFigRecordingActionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView recordingActionAssignee;

  @NonNull
  public final ImageView recordingActionAssigneeIcon;

  /**
   * Declared as plain View, so the lookup accepts any view class under this ID, and callers have
   * only View methods on it.
   */
  @NonNull
  public final View recordingActionCheckbox;

  /**
   * Found independently of recordingActionCheckbox, so the slot and the view inside it are
   * separate references.
   */
  @NonNull
  public final FrameLayout recordingActionCheckboxSlot;

  @NonNull
  public final TextView recordingActionDate;

  @NonNull
  public final ImageView recordingActionDateIcon;

  @NonNull
  public final ImageView recordingActionMetaDot;

  /**
   * The row's own LinearLayout is held beside its children (assignee, date, their icons and the
   * dot), so the row and each item can be handled separately.
   */
  @NonNull
  public final LinearLayout recordingActionMetaRow;

  /**
   * The same object as rootView, obtained by cast rather than by lookup.
   */
  @NonNull
  public final LinearLayout recordingActionRoot;

  @NonNull
  public final TextView recordingActionTitle;

  private ItemFigRecordingActionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView recordingActionAssignee, @NonNull ImageView recordingActionAssigneeIcon,
      @NonNull View recordingActionCheckbox, @NonNull FrameLayout recordingActionCheckboxSlot,
      @NonNull TextView recordingActionDate, @NonNull ImageView recordingActionDateIcon,
      @NonNull ImageView recordingActionMetaDot, @NonNull LinearLayout recordingActionMetaRow,
      @NonNull LinearLayout recordingActionRoot, @NonNull TextView recordingActionTitle) {
    this.rootView = rootView;
    this.recordingActionAssignee = recordingActionAssignee;
    this.recordingActionAssigneeIcon = recordingActionAssigneeIcon;
    this.recordingActionCheckbox = recordingActionCheckbox;
    this.recordingActionCheckboxSlot = recordingActionCheckboxSlot;
    this.recordingActionDate = recordingActionDate;
    this.recordingActionDateIcon = recordingActionDateIcon;
    this.recordingActionMetaDot = recordingActionMetaDot;
    this.recordingActionMetaRow = recordingActionMetaRow;
    this.recordingActionRoot = recordingActionRoot;
    this.recordingActionTitle = recordingActionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigRecordingActionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout_ attributes on the root element are not applied and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigRecordingActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only supplies layout params; addView below attaches when
    // attachToParent is set.
    View root = inflater.inflate(R.layout.item_fig_recording_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigRecordingActionBinding bind(@NonNull View rootView) {
    // Each lookup assigns its ID here first. For example, if both the meta row and the title are
    // missing, the break happens at recordingActionMetaRow and only that name reaches the message.
    int id;
    missingId: {
      id = R.id.recordingActionAssignee;
      // The generic result is cast on assignment, so a non-TextView under this ID throws
      // ClassCastException rather than reaching the missing-view branch.
      TextView recordingActionAssignee = ViewBindings.findChildViewById(rootView, id);
      if (recordingActionAssignee == null) {
        break missingId;
      }

      id = R.id.recordingActionAssigneeIcon;
      ImageView recordingActionAssigneeIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordingActionAssigneeIcon == null) {
        break missingId;
      }

      id = R.id.recordingActionCheckbox;
      View recordingActionCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (recordingActionCheckbox == null) {
        break missingId;
      }

      id = R.id.recordingActionCheckboxSlot;
      FrameLayout recordingActionCheckboxSlot = ViewBindings.findChildViewById(rootView, id);
      if (recordingActionCheckboxSlot == null) {
        break missingId;
      }

      id = R.id.recordingActionDate;
      TextView recordingActionDate = ViewBindings.findChildViewById(rootView, id);
      if (recordingActionDate == null) {
        break missingId;
      }

      id = R.id.recordingActionDateIcon;
      ImageView recordingActionDateIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordingActionDateIcon == null) {
        break missingId;
      }

      id = R.id.recordingActionMetaDot;
      ImageView recordingActionMetaDot = ViewBindings.findChildViewById(rootView, id);
      if (recordingActionMetaDot == null) {
        break missingId;
      }

      id = R.id.recordingActionMetaRow;
      LinearLayout recordingActionMetaRow = ViewBindings.findChildViewById(rootView, id);
      if (recordingActionMetaRow == null) {
        break missingId;
      }

      // Placed among the lookups but does no search, since findChildViewById looks only beneath
      // the root. id still holds the meta row's ID, and no break occurs before it changes.
      LinearLayout recordingActionRoot = (LinearLayout) rootView;

      id = R.id.recordingActionTitle;
      TextView recordingActionTitle = ViewBindings.findChildViewById(rootView, id);
      if (recordingActionTitle == null) {
        break missingId;
      }

      return new ItemFigRecordingActionBinding((LinearLayout) rootView, recordingActionAssignee,
          recordingActionAssigneeIcon, recordingActionCheckbox, recordingActionCheckboxSlot,
          recordingActionDate, recordingActionDateIcon, recordingActionMetaDot,
          recordingActionMetaRow, recordingActionRoot, recordingActionTitle);
    }
    // Only a break reaches this point, so id names a lookup that returned null; getResourceName
    // expands it to the full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
