/*
 * Binds the fragment_onboarding_v2_about_you layout, rooted in a NestedScrollView, to one text
 * input and a save control made of a FrameLayout with its label. Callers inflate through either
 * inflate method or pass an existing root to bind, which checks all three children and throws on
 * the first one absent.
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

public final class FragmentOnboardingV2AboutYouBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final EditText aboutDraftInput;

  @NonNull
  public final FrameLayout aboutSaveBtn;

  @NonNull
  public final TextView aboutSaveLabel;

  private FragmentOnboardingV2AboutYouBinding(@NonNull NestedScrollView rootView,
      @NonNull EditText aboutDraftInput, @NonNull FrameLayout aboutSaveBtn,
      @NonNull TextView aboutSaveLabel) {
    this.rootView = rootView;
    this.aboutDraftInput = aboutDraftInput;
    this.aboutSaveBtn = aboutSaveBtn;
    this.aboutSaveLabel = aboutSaveLabel;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingV2AboutYouBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingV2AboutYouBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added to parent only on request, so bind always receives the
    // layout's root; attachToParent true with a null parent throws from addView.
    View root = inflater.inflate(R.layout.fragment_onboarding_v2_about_you, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingV2AboutYouBinding bind(@NonNull View rootView) {
    int id;
    // A break from any failed lookup skips the return and falls through to the throw with id still
    // naming that view; lookups run aboutDraftInput, aboutSaveBtn, aboutSaveLabel, so only the
    // first missing one is reported.
    missingId: {
      id = R.id.aboutDraftInput;
      EditText aboutDraftInput = ViewBindings.findChildViewById(rootView, id);
      if (aboutDraftInput == null) {
        break missingId;
      }

      id = R.id.aboutSaveBtn;
      FrameLayout aboutSaveBtn = ViewBindings.findChildViewById(rootView, id);
      if (aboutSaveBtn == null) {
        break missingId;
      }

      id = R.id.aboutSaveLabel;
      TextView aboutSaveLabel = ViewBindings.findChildViewById(rootView, id);
      if (aboutSaveLabel == null) {
        break missingId;
      }

      // The root must be a NestedScrollView or this cast throws ClassCastException.
      return new FragmentOnboardingV2AboutYouBinding((NestedScrollView) rootView, aboutDraftInput,
          aboutSaveBtn, aboutSaveLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
