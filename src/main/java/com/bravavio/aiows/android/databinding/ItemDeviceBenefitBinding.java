/*
 * Holds typed references to the views of the item_device_benefit layout: a LinearLayout root with
 * an activate MaterialButton and three TextViews under it. The inflate overloads build the view
 * tree and pass its root to bind. bind looks up each required child by id and stops with one error
 * naming the first child it cannot find. Callers then read the public final fields instead of
 * searching the tree themselves.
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

public final class ItemDeviceBenefitBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton activate;

  @NonNull
  public final TextView details;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView status;

  /**
   * Private, so bind is the only way to build an instance, and it does so only after all four
   * children were found; that is what lets every field be final and non-null.
   */
  private ItemDeviceBenefitBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton activate, @NonNull TextView details, @NonNull TextView deviceName,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.activate = activate;
    this.details = details;
    this.deviceName = deviceName;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBenefitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBenefitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater create layout params that suit it, while false holds back
    // attaching so that attachToParent alone decides; when that flag is true, parent must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.item_device_benefit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBenefitBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so when a break leaves this block it still holds the id that
    // failed; for example, a tree without details reaches the throw with id equal to R.id.details.
    missingId: {
      id = R.id.activate;
      MaterialButton activate = ViewBindings.findChildViewById(rootView, id);
      if (activate == null) {
        break missingId;
      }

      id = R.id.details;
      TextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the view given is not a LinearLayout, so bind
      // accepts only a root of this layout's shape.
      return new ItemDeviceBenefitBinding((LinearLayout) rootView, activate, details, deviceName,
          status);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
