/*
 * Wraps the home_card_shimmer_layout layout, whose top view is a ShimmerFrameLayout, in a
 * ViewBinding holder. Both inflate overloads inflate the layout and pass the resulting view to
 * bind. bind casts that view and stores it twice: as the private root that getRoot returns and as
 * the public shimmerLayout field.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.bravavio.aiows.android.R;

public final class HomeCardShimmerLayoutBinding implements ViewBinding {
  @NonNull
  private final ShimmerFrameLayout rootView;

  @NonNull
  public final ShimmerFrameLayout shimmerLayout;

  private HomeCardShimmerLayoutBinding(@NonNull ShimmerFrameLayout rootView,
      @NonNull ShimmerFrameLayout shimmerLayout) {
    this.rootView = rootView;
    this.shimmerLayout = shimmerLayout;
  }

  @Override
  @NonNull
  public ShimmerFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeCardShimmerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeCardShimmerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater use the parent only for layout parameters.
    // Attaching happens in the branch below, so calling with attachToParent true and a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.home_card_shimmer_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeCardShimmerLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // This is a cast of the root, not a lookup, so shimmerLayout and getRoot() are the same
    // object. A root that is not a ShimmerFrameLayout throws ClassCastException.
    ShimmerFrameLayout shimmerLayout = (ShimmerFrameLayout) rootView;

    return new HomeCardShimmerLayoutBinding((ShimmerFrameLayout) rootView, shimmerLayout);
  }
}
