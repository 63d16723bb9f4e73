/*
 * Binds the new-customer gift layout, a LinearLayout root holding the gift_close ImageButton and
 * the gift_open LinearLayout. The binding is reached through inflate or bind. Lookups run
 * gift_close then gift_open, and the first one not found is named in a NullPointerException.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class WidgetNewCustomerGiftBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton giftClose;

  @NonNull
  public final LinearLayout giftOpen;

  private WidgetNewCustomerGiftBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton giftClose, @NonNull LinearLayout giftOpen) {
    this.rootView = rootView;
    this.giftClose = giftClose;
    this.giftOpen = giftOpen;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetNewCustomerGiftBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root comes back detached and without container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetNewCustomerGiftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached, using parent only for layout params, and addView attaches it
    // only when attachToParent is true. A null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.widget_new_customer_gift, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetNewCustomerGiftBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the block on the first missing view, leaving its id in `id`.
    int id;
    missingId: {
      id = R.id.gift_close;
      ImageButton giftClose = ViewBindings.findChildViewById(rootView, id);
      if (giftClose == null) {
        break missingId;
      }

      id = R.id.gift_open;
      LinearLayout giftOpen = ViewBindings.findChildViewById(rootView, id);
      if (giftOpen == null) {
        break missingId;
      }

      // The cast is deferred until both views are found, so a root that is not a LinearLayout
      // throws ClassCastException here.
      return new WidgetNewCustomerGiftBinding((LinearLayout) rootView, giftClose, giftOpen);
    }
    // Reached only through a break, with id set to the missing view's id, which is resolved to its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
