/*
 * Inflates or wraps the item_recording_more_export layout and exposes its ConstraintLayout root
 * and six children: two ImageViews, two TextViews, a FrameLayout and a plain View. Both inflate
 * overloads feed the new view to bind. bind resolves the six IDs in order and either builds the
 * binding or throws a NullPointerException naming the first ID not found. The private constructor
 * sets each final field once.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemRecordingMoreExportBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView recordingMoreChevron;

  /**
   * Held as plain View, so changing it needs only View methods or a cast.
   */
  @NonNull
  public final View recordingMoreDivider;

  @NonNull
  public final TextView recordingMoreFormats;

  @NonNull
  public final ImageView recordingMoreIcon;

  /**
   * Looked up separately from recordingMoreIcon; bind does not require the icon to sit inside this
   * container.
   */
  @NonNull
  public final FrameLayout recordingMoreIconContainer;

  @NonNull
  public final TextView recordingMoreTitle;

  private ItemRecordingMoreExportBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView recordingMoreChevron, @NonNull View recordingMoreDivider,
      @NonNull TextView recordingMoreFormats, @NonNull ImageView recordingMoreIcon,
      @NonNull FrameLayout recordingMoreIconContainer, @NonNull TextView recordingMoreTitle) {
    this.rootView = rootView;
    this.recordingMoreChevron = recordingMoreChevron;
    this.recordingMoreDivider = recordingMoreDivider;
    this.recordingMoreFormats = recordingMoreFormats;
    this.recordingMoreIcon = recordingMoreIcon;
    this.recordingMoreIconContainer = recordingMoreIconContainer;
    this.recordingMoreTitle = recordingMoreTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecordingMoreExportBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without a parent to derive layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecordingMoreExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_recording_more_export, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecordingMoreExportBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its ID.
    int id;
    missingId: {
      id = R.id.recordingMoreChevron;
      // Example: if recordingMoreChevron is missing, this first lookup breaks with id set to its
      // ID, and the other five views are not searched.
      ImageView recordingMoreChevron = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreChevron == null) {
        break missingId;
      }

      id = R.id.recordingMoreDivider;
      View recordingMoreDivider = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreDivider == null) {
        break missingId;
      }

      id = R.id.recordingMoreFormats;
      TextView recordingMoreFormats = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreFormats == null) {
        break missingId;
      }

      id = R.id.recordingMoreIcon;
      ImageView recordingMoreIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreIcon == null) {
        break missingId;
      }

      id = R.id.recordingMoreIconContainer;
      FrameLayout recordingMoreIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreIconContainer == null) {
        break missingId;
      }

      id = R.id.recordingMoreTitle;
      TextView recordingMoreTitle = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreTitle == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; a root that is not a ConstraintLayout throws
      // ClassCastException.
      return new ItemRecordingMoreExportBinding((ConstraintLayout) rootView, recordingMoreChevron,
          recordingMoreDivider, recordingMoreFormats, recordingMoreIcon, recordingMoreIconContainer,
          recordingMoreTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
