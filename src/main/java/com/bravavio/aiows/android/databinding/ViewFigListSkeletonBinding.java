/*
 * Wraps the fig list skeleton layout, whose root is a ShimmerFrameLayout and which exposes no
 * child views. The binding is therefore just a typed handle on that root.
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

public final class ViewFigListSkeletonBinding implements ViewBinding {
  @NonNull
  private final ShimmerFrameLayout rootView;

  private ViewFigListSkeletonBinding(@NonNull ShimmerFrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ShimmerFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFigListSkeletonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFigListSkeletonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other bindings, the inflater only borrows parent for layout parameters, and any
    // attachment happens through addView.
    View root = inflater.inflate(R.layout.view_fig_list_skeleton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFigListSkeletonBinding bind(@NonNull View rootView) {
    // With no children to look up, the only checks are this null test and the cast below, which
    // throws ClassCastException if the root is not a ShimmerFrameLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewFigListSkeletonBinding((ShimmerFrameLayout) rootView);
  }
}
