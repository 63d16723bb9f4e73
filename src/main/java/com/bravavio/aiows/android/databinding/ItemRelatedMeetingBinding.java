/*
 * Inflates or wraps the item_related_meeting layout and exposes its LinearLayout root and six
 * children: four TextViews and two LinearLayouts. The inflate overloads hand the new view to bind.
 * bind resolves each ID in a fixed order and builds the binding only when all six are found.
 * Otherwise it throws a NullPointerException that names the first missing ID. The private
 * constructor assigns each field once.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemRelatedMeetingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView relatedMeetingBody;

  @NonNull
  public final TextView relatedMeetingDate;

  @NonNull
  public final TextView relatedMeetingDuration;

  /**
   * Both LinearLayout fields are found by ID like the text views; bind does not check which text
   * views they contain.
   */
  @NonNull
  public final LinearLayout relatedMeetingDurationChip;

  @NonNull
  public final LinearLayout relatedMeetingMetaRow;

  @NonNull
  public final TextView relatedMeetingTitle;

  private ItemRelatedMeetingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView relatedMeetingBody, @NonNull TextView relatedMeetingDate,
      @NonNull TextView relatedMeetingDuration,
      @NonNull LinearLayout relatedMeetingDurationChip,
      @NonNull LinearLayout relatedMeetingMetaRow, @NonNull TextView relatedMeetingTitle) {
    this.rootView = rootView;
    this.relatedMeetingBody = relatedMeetingBody;
    this.relatedMeetingDate = relatedMeetingDate;
    this.relatedMeetingDuration = relatedMeetingDuration;
    this.relatedMeetingDurationChip = relatedMeetingDurationChip;
    this.relatedMeetingMetaRow = relatedMeetingMetaRow;
    this.relatedMeetingTitle = relatedMeetingTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRelatedMeetingBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRelatedMeetingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the call return the layout root, not parent, while parent still shapes
    // its layout params.
    View root = inflater.inflate(R.layout.item_related_meeting, parent, false);
    // A null parent with attachToParent true throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRelatedMeetingBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its ID.
    int id;
    missingId: {
      id = R.id.relatedMeetingBody;
      // Example: if relatedMeetingBody is found but relatedMeetingDate is not, id holds
      // R.id.relatedMeetingDate at the break and the message names that ID.
      TextView relatedMeetingBody = ViewBindings.findChildViewById(rootView, id);
      if (relatedMeetingBody == null) {
        break missingId;
      }

      id = R.id.relatedMeetingDate;
      TextView relatedMeetingDate = ViewBindings.findChildViewById(rootView, id);
      if (relatedMeetingDate == null) {
        break missingId;
      }

      id = R.id.relatedMeetingDuration;
      TextView relatedMeetingDuration = ViewBindings.findChildViewById(rootView, id);
      if (relatedMeetingDuration == null) {
        break missingId;
      }

      id = R.id.relatedMeetingDurationChip;
      LinearLayout relatedMeetingDurationChip = ViewBindings.findChildViewById(rootView, id);
      if (relatedMeetingDurationChip == null) {
        break missingId;
      }

      id = R.id.relatedMeetingMetaRow;
      LinearLayout relatedMeetingMetaRow = ViewBindings.findChildViewById(rootView, id);
      if (relatedMeetingMetaRow == null) {
        break missingId;
      }

      id = R.id.relatedMeetingTitle;
      TextView relatedMeetingTitle = ViewBindings.findChildViewById(rootView, id);
      if (relatedMeetingTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException after all six lookups pass.
      return new ItemRelatedMeetingBinding((LinearLayout) rootView, relatedMeetingBody,
          relatedMeetingDate, relatedMeetingDuration, relatedMeetingDurationChip,
          relatedMeetingMetaRow, relatedMeetingTitle);
    }
    // Reached only via a break; getResourceName gives the full package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
