/*
 * Holds the root ConstraintLayout inflated from home_footer_card_layout and returns it from
 * getRoot; no child views are bound. Both inflate overloads end in bind, which only checks the
 * view for null and casts it.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.bravavio.aiows.android.R;

public final class HomeFooterCardLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private HomeFooterCardLayoutBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeFooterCardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeFooterCardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; adding the view to it is left to the
    // attachToParent branch.
    View root = inflater.inflate(R.layout.home_footer_card_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeFooterCardLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root view of any other type throws ClassCastException here rather than producing a
    // binding.
    return new HomeFooterCardLayoutBinding((ConstraintLayout) rootView);
  }
}
