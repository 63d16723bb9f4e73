/*
 * Binds the view_pending_phone_discard layout, which has one required child, a MaterialButton,
 * under a LinearLayout root; inflate inflates the layout and passes the root to bind.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

public final class ViewPendingPhoneDiscardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton pendingPhoneDiscard;

  private ViewPendingPhoneDiscardBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton pendingPhoneDiscard) {
    this.rootView = rootView;
    this.pendingPhoneDiscard = pendingPhoneDiscard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPendingPhoneDiscardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPendingPhoneDiscardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so bind receives the root rather than parent; a true attachToParent
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.view_pending_phone_discard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPendingPhoneDiscardBinding bind(@NonNull View rootView) {
    // With a single required view, no labeled block is needed, because the lookup and the failure
    // path fit in one if.
    int id = R.id.pending_phone_discard;
    MaterialButton pendingPhoneDiscard = ViewBindings.findChildViewById(rootView, id);
    if (pendingPhoneDiscard == null) {
      // The message carries the id's full resource name, such as package:id/pending_phone_discard.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast throws ClassCastException if the layout's root is not a LinearLayout.
    return new ViewPendingPhoneDiscardBinding((LinearLayout) rootView, pendingPhoneDiscard);
  }
}
