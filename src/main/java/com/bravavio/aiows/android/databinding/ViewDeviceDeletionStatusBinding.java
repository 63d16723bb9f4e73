/*
 * Binds the device deletion status layout, whose root is a LinearLayout, and exposes its three
 * buttons and two text views as typed fields. Either inflate overload ends in bind, which checks
 * the required IDs one after another and throws for the first one that is absent.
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

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

public final class ViewDeviceDeletionStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton cancel;

  @NonNull
  public final MaterialButton check;

  @NonNull
  public final MaterialButton retry;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView title;

  private ViewDeviceDeletionStatusBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton cancel, @NonNull MaterialButton check, @NonNull MaterialButton retry,
      @NonNull TextView status, @NonNull TextView title) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.check = check;
    this.retry = retry;
    this.status = status;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout that bind cast rootView to, so callers get the narrower type
    // without casting.
    return rootView;
  }

  @NonNull
  public static ViewDeviceDeletionStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a container and is
    // left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDeviceDeletionStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater use the parent for the root's
    // layout parameters, while the add happens separately below. attachToParent true therefore
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_device_deletion_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDeviceDeletionStatusBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.cancel;
      MaterialButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.check;
      MaterialButton check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.retry;
      MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout; any other root throws ClassCastException
      // even when every child was found.
      return new ViewDeviceDeletionStatusBinding((LinearLayout) rootView, cancel, check, retry,
          status, title);
    }
    // Example: if retry is missing, id holds R.id.retry at the break, so the message names the
    // retry resource, and status and title are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
