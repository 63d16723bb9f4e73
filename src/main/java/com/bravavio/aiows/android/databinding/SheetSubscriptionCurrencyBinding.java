/*
 * Wraps the sheet_subscription_currency layout, exposing its root NestedScrollView and four
 * TextViews as typed fields. Both inflate overloads end in bind, which resolves every field once,
 * so an instance is either fully populated or never created.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetSubscriptionCurrencyBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView currencyCountry;

  @NonNull
  public final TextView currencyDone;

  @NonNull
  public final TextView currencyExplanation;

  @NonNull
  public final TextView currencyValue;

  /**
   * Private, so bind is the only way to construct one, and every field arrives already checked as
   * non-null.
   */
  private SheetSubscriptionCurrencyBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView currencyCountry, @NonNull TextView currencyDone,
      @NonNull TextView currencyExplanation, @NonNull TextView currencyValue) {
    this.rootView = rootView;
    this.currencyCountry = currencyCountry;
    this.currencyDone = currencyDone;
    this.currencyExplanation = currencyExplanation;
    this.currencyValue = currencyValue;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSubscriptionCurrencyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSubscriptionCurrencyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; the parent only supplies layout params, and addView below
    // does the attaching, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_subscription_currency, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSubscriptionCurrencyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is stored before its lookup, so a break leaves the first missing id in this order.
    // For example, if currency_country and currency_done are found but currency_explanation is
    // not, the message names currency_explanation and currency_value is never searched.
    missingId: {
      id = R.id.currency_country;
      TextView currencyCountry = ViewBindings.findChildViewById(rootView, id);
      if (currencyCountry == null) {
        break missingId;
      }

      id = R.id.currency_done;
      TextView currencyDone = ViewBindings.findChildViewById(rootView, id);
      if (currencyDone == null) {
        break missingId;
      }

      id = R.id.currency_explanation;
      TextView currencyExplanation = ViewBindings.findChildViewById(rootView, id);
      if (currencyExplanation == null) {
        break missingId;
      }

      id = R.id.currency_value;
      TextView currencyValue = ViewBindings.findChildViewById(rootView, id);
      if (currencyValue == null) {
        break missingId;
      }

      // The layout root must be a NestedScrollView, or this cast throws ClassCastException.
      return new SheetSubscriptionCurrencyBinding((NestedScrollView) rootView, currencyCountry,
          currencyDone, currencyExplanation, currencyValue);
    }
    // getResourceName turns the int id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
