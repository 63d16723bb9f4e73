/*
 * Inflates or wraps the item_subscription_benefit_row layout, a LinearLayout root holding one
 * TextView found by the ID tv_benefit_text. Both inflate overloads end in bind. If that view is
 * absent below the root, bind throws a NullPointerException naming the ID.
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

public final class ItemSubscriptionBenefitRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvBenefitText;

  private ItemSubscriptionBenefitRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvBenefitText) {
    this.rootView = rootView;
    this.tvBenefitText = tvBenefitText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSubscriptionBenefitRowBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is created detached and without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSubscriptionBenefitRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_subscription_benefit_row, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null, or addView throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSubscriptionBenefitRowBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below with its ID.
    int id;
    missingId: {
      id = R.id.tv_benefit_text;
      // Only the root's descendants are searched, so an ID placed on the root itself would not be
      // found.
      TextView tvBenefitText = ViewBindings.findChildViewById(rootView, id);
      if (tvBenefitText == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new ItemSubscriptionBenefitRowBinding((LinearLayout) rootView, tvBenefitText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
