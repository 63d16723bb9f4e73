/*
 * Gives typed access to the views of the activity_device_benefits layout. Both inflate overloads
 * create the layout and then call bind, and a caller that already holds an inflated root can call
 * bind directly. bind looks up eight required child views by ID, one after another, and passes
 * them with the root to the private constructor. The result holds final references into that one
 * view hierarchy. If any required view is absent, bind throws instead of returning an object with
 * a null field.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

public final class ActivityDeviceBenefitsBinding implements ViewBinding {
  /**
   * The object returned by getRoot. bind casts the same root view for both this field and main, so
   * the two always refer to one instance.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backBtn;

  @NonNull
  public final ScrollView contentScroll;

  @NonNull
  public final LinearLayout items;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView paidSummary;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialButton reload;

  @NonNull
  public final LinearLayout toolbar;

  private ActivityDeviceBenefitsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backBtn, @NonNull ScrollView contentScroll,
      @NonNull LinearLayout items, @NonNull ConstraintLayout main, @NonNull TextView message,
      @NonNull TextView paidSummary, @NonNull ProgressBar progress,
      @NonNull MaterialButton reload, @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.contentScroll = contentScroll;
    this.items = items;
    this.main = main;
    this.message = message;
    this.paidSummary = paidSummary;
    this.progress = progress;
    this.reload = reload;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceBenefitsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so the root gets no layout params from a parent and is
    // left for the caller to place, for example as an activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceBenefitsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because inflating with true would return the parent rather
    // than the layout's own root. Attaching separately through addView means bind always receives
    // the ConstraintLayout root.
    View root = inflater.inflate(R.layout.activity_device_benefits, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceBenefitsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before the lookup, so breaking out leaves id naming the first
    // view that was not found. For example, if backBtn and contentScroll are found but items is
    // not, id holds R.id.items when control leaves the block.
    missingId: {
      id = R.id.backBtn;
      ImageButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.items;
      LinearLayout items = ViewBindings.findChildViewById(rootView, id);
      if (items == null) {
        break missingId;
      }

      // No lookup is made for main, because it is the root itself. The cast throws
      // ClassCastException if the layout's root element is not a ConstraintLayout.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.paidSummary;
      TextView paidSummary = ViewBindings.findChildViewById(rootView, id);
      if (paidSummary == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.reload;
      MaterialButton reload = ViewBindings.findChildViewById(rootView, id);
      if (reload == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityDeviceBenefitsBinding((ConstraintLayout) rootView, backBtn, contentScroll,
          items, main, message, paidSummary, progress, reload, toolbar);
    }
    // Converts the numeric ID into its full resource name in package:type/entry form, so the
    // message names the missing view rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
