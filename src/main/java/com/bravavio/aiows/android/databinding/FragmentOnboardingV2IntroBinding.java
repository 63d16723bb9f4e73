/*
 * Gives typed access to the onboarding intro layout: its NestedScrollView root plus two
 * skip-related TextViews, the submit FrameLayout with its label, and the text input. Both inflate
 * overloads build the view tree and pass it to bind, which looks up each child by ID and
 * constructs the binding only when every one is found. The references are set once in the private
 * constructor and never change.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class FragmentOnboardingV2IntroBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView introSkipBtn;

  @NonNull
  public final TextView introSkipError;

  @NonNull
  public final FrameLayout introSubmitBtn;

  @NonNull
  public final TextView introSubmitLabel;

  @NonNull
  public final EditText introTextInput;

  private FragmentOnboardingV2IntroBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView introSkipBtn, @NonNull TextView introSkipError,
      @NonNull FrameLayout introSubmitBtn, @NonNull TextView introSubmitLabel,
      @NonNull EditText introTextInput) {
    this.rootView = rootView;
    this.introSkipBtn = introSkipBtn;
    this.introSkipError = introSkipError;
    this.introSubmitBtn = introSubmitBtn;
    this.introSubmitLabel = introSubmitLabel;
    this.introTextInput = introTextInput;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingV2IntroBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingV2IntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout's own root, not the parent; the
    // parent, if any, only supplies layout params, and attaching is done below.
    View root = inflater.inflate(R.layout.fragment_onboarding_v2_intro, parent, false);
    // With attachToParent true a null parent fails here, so callers must pass one in that case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingV2IntroBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below.
    int id;
    // The first missing view stops the search, so id names that view: with introSkipBtn present
    // and introSkipError absent, the error names introSkipError and the later views are never
    // looked up.
    missingId: {
      id = R.id.introSkipBtn;
      TextView introSkipBtn = ViewBindings.findChildViewById(rootView, id);
      if (introSkipBtn == null) {
        break missingId;
      }

      id = R.id.introSkipError;
      TextView introSkipError = ViewBindings.findChildViewById(rootView, id);
      if (introSkipError == null) {
        break missingId;
      }

      id = R.id.introSubmitBtn;
      FrameLayout introSubmitBtn = ViewBindings.findChildViewById(rootView, id);
      if (introSubmitBtn == null) {
        break missingId;
      }

      id = R.id.introSubmitLabel;
      TextView introSubmitLabel = ViewBindings.findChildViewById(rootView, id);
      if (introSubmitLabel == null) {
        break missingId;
      }

      id = R.id.introTextInput;
      EditText introTextInput = ViewBindings.findChildViewById(rootView, id);
      if (introTextInput == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a NestedScrollView, even when all five
      // children were found.
      return new FragmentOnboardingV2IntroBinding((NestedScrollView) rootView, introSkipBtn,
          introSkipError, introSubmitBtn, introSubmitLabel, introTextInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
