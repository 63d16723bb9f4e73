/*
 * Binds the view_subscription_usage_content layout to typed fields. Each inflate variant builds
 * the view tree and passes its root to bind, which looks up four required children by ID and
 * either returns a binding holding them or throws naming the first ID not found. The binding keeps
 * only final references fixed at construction, with no other state.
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

public final class ViewSubscriptionUsageContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llUsageItems;

  @NonNull
  public final TextView tvQuotaReset;

  @NonNull
  public final TextView tvUsageState;

  @NonNull
  public final LinearLayout usageContent;

  /**
   * Private, so every instance comes from bind after all four lookups have returned non-null.
   */
  private ViewSubscriptionUsageContentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llUsageItems, @NonNull TextView tvQuotaReset,
      @NonNull TextView tvUsageState, @NonNull LinearLayout usageContent) {
    this.rootView = rootView;
    this.llUsageItems = llUsageItems;
    this.tvQuotaReset = tvQuotaReset;
    this.tvUsageState = tvUsageState;
    this.usageContent = usageContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSubscriptionUsageContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSubscriptionUsageContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout params are made for it, but attachment is deferred
    // so inflate returns the layout's own root, which bind needs; attachToParent true requires a
    // non-null parent because addView is called on it.
    View root = inflater.inflate(R.layout.view_subscription_usage_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSubscriptionUsageContentBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its ID kept for the error message.
    int id;
    missingId: {
      id = R.id.ll_usage_items;
      LinearLayout llUsageItems = ViewBindings.findChildViewById(rootView, id);
      if (llUsageItems == null) {
        break missingId;
      }

      id = R.id.tv_quota_reset;
      TextView tvQuotaReset = ViewBindings.findChildViewById(rootView, id);
      if (tvQuotaReset == null) {
        break missingId;
      }

      id = R.id.tv_usage_state;
      TextView tvUsageState = ViewBindings.findChildViewById(rootView, id);
      if (tvUsageState == null) {
        break missingId;
      }

      id = R.id.usage_content;
      LinearLayout usageContent = ViewBindings.findChildViewById(rootView, id);
      if (usageContent == null) {
        break missingId;
      }

      // The cast means bind only accepts a root that is a LinearLayout or a subclass.
      return new ViewSubscriptionUsageContentBinding((LinearLayout) rootView, llUsageItems,
          tvQuotaReset, tvUsageState, usageContent);
    }
    // Lookups run in declaration order, so with both tv_quota_reset and usage_content absent the
    // message names tv_quota_reset.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
