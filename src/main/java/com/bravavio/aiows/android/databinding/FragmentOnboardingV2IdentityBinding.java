/*
 * Binds the fragment_onboarding_v2_identity layout, rooted in a NestedScrollView, to its title and
 * subtitle texts, name and role inputs, and a continue control built from a FrameLayout and a
 * label. All creation goes through bind, reached directly or through inflate. bind resolves the
 * six ids in order and either returns a fully populated instance or throws.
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

/**
 * Every public field is non-null once constructed, because the private constructor is only called
 * after each lookup in bind has succeeded.
 */
public final class FragmentOnboardingV2IdentityBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final FrameLayout identityContinueBtn;

  @NonNull
  public final TextView identityContinueLabel;

  @NonNull
  public final EditText identityNameInput;

  @NonNull
  public final EditText identityRoleInput;

  @NonNull
  public final TextView identitySubtitle;

  @NonNull
  public final TextView identityTitle;

  private FragmentOnboardingV2IdentityBinding(@NonNull NestedScrollView rootView,
      @NonNull FrameLayout identityContinueBtn, @NonNull TextView identityContinueLabel,
      @NonNull EditText identityNameInput, @NonNull EditText identityRoleInput,
      @NonNull TextView identitySubtitle, @NonNull TextView identityTitle) {
    this.rootView = rootView;
    this.identityContinueBtn = identityContinueBtn;
    this.identityContinueLabel = identityContinueLabel;
    this.identityNameInput = identityNameInput;
    this.identityRoleInput = identityRoleInput;
    this.identitySubtitle = identitySubtitle;
    this.identityTitle = identityTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingV2IdentityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingV2IdentityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and attaches separately, so the inflated root rather than
    // parent goes to bind; with attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.fragment_onboarding_v2_identity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingV2IdentityBinding bind(@NonNull View rootView) {
    // Tracks the id under lookup so the error after the labeled block names the view that was not
    // found.
    int id;
    // Lookups run in alphabetical order of the field names; a layout missing both
    // identityNameInput and identityTitle reports only identityNameInput, since that break happens
    // first.
    missingId: {
      id = R.id.identityContinueBtn;
      FrameLayout identityContinueBtn = ViewBindings.findChildViewById(rootView, id);
      if (identityContinueBtn == null) {
        break missingId;
      }

      id = R.id.identityContinueLabel;
      TextView identityContinueLabel = ViewBindings.findChildViewById(rootView, id);
      if (identityContinueLabel == null) {
        break missingId;
      }

      id = R.id.identityNameInput;
      EditText identityNameInput = ViewBindings.findChildViewById(rootView, id);
      if (identityNameInput == null) {
        break missingId;
      }

      id = R.id.identityRoleInput;
      EditText identityRoleInput = ViewBindings.findChildViewById(rootView, id);
      if (identityRoleInput == null) {
        break missingId;
      }

      id = R.id.identitySubtitle;
      TextView identitySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (identitySubtitle == null) {
        break missingId;
      }

      id = R.id.identityTitle;
      TextView identityTitle = ViewBindings.findChildViewById(rootView, id);
      if (identityTitle == null) {
        break missingId;
      }

      // Reached only when all six views exist; the root must be a NestedScrollView or the cast
      // throws ClassCastException.
      return new FragmentOnboardingV2IdentityBinding((NestedScrollView) rootView, identityContinueBtn,
          identityContinueLabel, identityNameInput, identityRoleInput, identitySubtitle,
          identityTitle);
    }
    // getResourceName yields the full resource name for id, and itself throws
    // Resources.NotFoundException if the id is unknown to the resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
