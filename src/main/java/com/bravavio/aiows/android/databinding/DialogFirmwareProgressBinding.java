/*
 * Binds the firmware progress dialog layout, whose root is a CardView, to typed fields for two
 * progress bars and four text views. Each inflate overload inflates
 * R.layout.dialog_firmware_progress and defers to bind. bind either finds all six views and
 * returns a binding, or throws naming the first missing one. The binding only exposes the views;
 * progress values and texts are set by whoever holds it.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class DialogFirmwareProgressBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ProgressBar firmwareProgressBar;

  @NonNull
  public final TextView firmwareProgressDetail;

  @NonNull
  public final TextView firmwareProgressMessage;

  @NonNull
  public final TextView firmwareProgressPercent;

  @NonNull
  public final TextView firmwareProgressTitle;

  @NonNull
  public final ProgressBar firmwareProgressWait;

  private DialogFirmwareProgressBinding(@NonNull CardView rootView,
      @NonNull ProgressBar firmwareProgressBar, @NonNull TextView firmwareProgressDetail,
      @NonNull TextView firmwareProgressMessage, @NonNull TextView firmwareProgressPercent,
      @NonNull TextView firmwareProgressTitle, @NonNull ProgressBar firmwareProgressWait) {
    this.rootView = rootView;
    this.firmwareProgressBar = firmwareProgressBar;
    this.firmwareProgressDetail = firmwareProgressDetail;
    this.firmwareProgressMessage = firmwareProgressMessage;
    this.firmwareProgressPercent = firmwareProgressPercent;
    this.firmwareProgressTitle = firmwareProgressTitle;
    this.firmwareProgressWait = firmwareProgressWait;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFirmwareProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFirmwareProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand below rather than by the inflater, so parent must be
    // non-null when it is true. With attachToParent false, a given parent still shapes the root's
    // layout parameters.
    View root = inflater.inflate(R.layout.dialog_firmware_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFirmwareProgressBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this block by break skips the constructor and reaches the exception. Normal
    // completion never gets there because the block ends in a return.
    missingId: {
      id = R.id.firmware_progress_bar;
      ProgressBar firmwareProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (firmwareProgressBar == null) {
        break missingId;
      }

      id = R.id.firmware_progress_detail;
      TextView firmwareProgressDetail = ViewBindings.findChildViewById(rootView, id);
      if (firmwareProgressDetail == null) {
        break missingId;
      }

      id = R.id.firmware_progress_message;
      TextView firmwareProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (firmwareProgressMessage == null) {
        break missingId;
      }

      id = R.id.firmware_progress_percent;
      TextView firmwareProgressPercent = ViewBindings.findChildViewById(rootView, id);
      if (firmwareProgressPercent == null) {
        break missingId;
      }

      id = R.id.firmware_progress_title;
      TextView firmwareProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (firmwareProgressTitle == null) {
        break missingId;
      }

      // firmwareProgressBar and firmwareProgressWait are both ProgressBar, so the lookups cannot
      // catch their IDs being swapped in the layout. Only the ID tells them apart.
      id = R.id.firmware_progress_wait;
      ProgressBar firmwareProgressWait = ViewBindings.findChildViewById(rootView, id);
      if (firmwareProgressWait == null) {
        break missingId;
      }

      // Requires the root to be a CardView; any other root class throws ClassCastException once
      // all six lookups have passed.
      return new DialogFirmwareProgressBinding((CardView) rootView, firmwareProgressBar,
          firmwareProgressDetail, firmwareProgressMessage, firmwareProgressPercent,
          firmwareProgressTitle, firmwareProgressWait);
    }
    // For example, with the bar, detail and message found but firmware_progress_percent missing,
    // id still holds that ID and the message ends with <package>:id/firmware_progress_percent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
