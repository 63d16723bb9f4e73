/*
 * Binds the onboarding screen layout to typed fields: a backdrop, a header and a fragment host
 * under a ConstraintLayout root. inflate builds the tree, and bind looks up the three children by
 * id, throwing on the first one absent, before the private constructor stores them.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityFigOnboardingBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final FigBackdropView onboardingBackdrop;

  @NonNull public final FrameLayout onboardingHeader;

  @NonNull public final FragmentContainerView onboardingHost;

  /**
   * Same object as rootView, since bind passes the one cast root for both.
   */
  @NonNull public final ConstraintLayout root;

  private ActivityFigOnboardingBinding(@NonNull ConstraintLayout rootView,
      @NonNull FigBackdropView onboardingBackdrop, @NonNull FrameLayout onboardingHeader,
      @NonNull FragmentContainerView onboardingHost, @NonNull ConstraintLayout root) {
    this.rootView = rootView;
    this.onboardingBackdrop = onboardingBackdrop;
    this.onboardingHeader = onboardingHeader;
    this.onboardingHost = onboardingHost;
    this.root = root;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFigOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFigOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. Attaching happens in the addView below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_fig_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFigOnboardingBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks to the throw, with id holding the missing view's id. Lookups run in the
    // order backdrop, header, host, so only the first absent one is reported.
    missingId: {
      id = R.id.onboardingBackdrop;
      FigBackdropView onboardingBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (onboardingBackdrop == null) {
        break missingId;
      }

      id = R.id.onboardingHeader;
      FrameLayout onboardingHeader = ViewBindings.findChildViewById(rootView, id);
      if (onboardingHeader == null) {
        break missingId;
      }

      id = R.id.onboardingHost;
      FragmentContainerView onboardingHost = ViewBindings.findChildViewById(rootView, id);
      if (onboardingHost == null) {
        break missingId;
      }

      ConstraintLayout root = (ConstraintLayout) rootView;

      return new ActivityFigOnboardingBinding((ConstraintLayout) rootView, onboardingBackdrop,
          onboardingHeader, onboardingHost, root);
    }
    // Turns the id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
