/*
 * Turns the account-settings layout into a holder of typed view references. A caller either lets
 * inflate() build the view tree from R.layout.activity_account_settings, or passes an existing
 * tree to bind(). bind() then looks up each required child by id, in a fixed order. It stops at
 * the first view it cannot find and throws with that view's resource name, so a usable instance
 * always has every reference filled. getRoot() hands back the top ConstraintLayout for use as the
 * screen's content view.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * Keeps one final reference per required view, plus the root. The constructor is private, so
 * instances come only from bind(), which checks every reference for null before building one.
 */
public final class ActivityAccountSettingsBinding implements ViewBinding {
  /**
   * Same object as main below: both come from the one rootView passed to bind().
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout backBtn;

  @NonNull
  public final LinearLayout btnBindApple;

  @NonNull
  public final LinearLayout btnBindEmail;

  @NonNull
  public final LinearLayout btnBindGoogle;

  @NonNull
  public final LinearLayout btnBindPhone;

  @NonNull
  public final LinearLayout btnDeleteAccount;

  /**
   * Typed as plain View, so callers get only View methods (visibility, layout) without a cast.
   */
  @NonNull
  public final View dividerBindApple;

  @NonNull
  public final View dividerBindGoogle;

  @NonNull
  public final LinearLayout identityReadError;

  @NonNull
  public final TextView identityReadErrorText;

  @NonNull
  public final Button identityReadRetry;

  /**
   * Not looked up by id: bind() fills it by casting the root itself, so it always equals
   * getRoot().
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final LinearLayout registrationCard;

  @NonNull
  public final ScrollView settingsScroll;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvAppleStatus;

  @NonNull
  public final TextView tvBindPhoneStatus;

  @NonNull
  public final TextView tvEmailStatus;

  @NonNull
  public final TextView tvGoogleStatus;

  @NonNull
  public final TextView tvRegistrationMethod;

  /**
   * Stores each argument as given with no checks of its own; non-null holds only because bind()
   * has already tested every lookup.
   */
  private ActivityAccountSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout backBtn, @NonNull LinearLayout btnBindApple,
      @NonNull LinearLayout btnBindEmail, @NonNull LinearLayout btnBindGoogle,
      @NonNull LinearLayout btnBindPhone, @NonNull LinearLayout btnDeleteAccount,
      @NonNull View dividerBindApple, @NonNull View dividerBindGoogle,
      @NonNull LinearLayout identityReadError, @NonNull TextView identityReadErrorText,
      @NonNull Button identityReadRetry, @NonNull ConstraintLayout main,
      @NonNull LinearLayout registrationCard, @NonNull ScrollView settingsScroll,
      @NonNull ConstraintLayout toolbar, @NonNull TextView tvAppleStatus,
      @NonNull TextView tvBindPhoneStatus, @NonNull TextView tvEmailStatus,
      @NonNull TextView tvGoogleStatus, @NonNull TextView tvRegistrationMethod) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.btnBindApple = btnBindApple;
    this.btnBindEmail = btnBindEmail;
    this.btnBindGoogle = btnBindGoogle;
    this.btnBindPhone = btnBindPhone;
    this.btnDeleteAccount = btnDeleteAccount;
    this.dividerBindApple = dividerBindApple;
    this.dividerBindGoogle = dividerBindGoogle;
    this.identityReadError = identityReadError;
    this.identityReadErrorText = identityReadErrorText;
    this.identityReadRetry = identityReadRetry;
    this.main = main;
    this.registrationCard = registrationCard;
    this.settingsScroll = settingsScroll;
    this.toolbar = toolbar;
    this.tvAppleStatus = tvAppleStatus;
    this.tvBindPhoneStatus = tvBindPhoneStatus;
    this.tvEmailStatus = tvEmailStatus;
    this.tvGoogleStatus = tvGoogleStatus;
    this.tvRegistrationMethod = tvRegistrationMethod;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container until the caller
    // attaches it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater attaches nothing itself; the parent, if any, only supplies
    // layout params, and attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.activity_account_settings, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountSettingsBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the first missing view.
    int id;
    // Each step writes id before its lookup, so on a break id still holds the id that failed; the
    // order of the steps decides which missing view gets reported first.
    missingId: {
      id = R.id.backBtn;
      // The result type is inferred from the variable, so a view with this id but of another class
      // fails with a ClassCastException here rather than a null.
      FrameLayout backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.btn_bind_apple;
      LinearLayout btnBindApple = ViewBindings.findChildViewById(rootView, id);
      if (btnBindApple == null) {
        break missingId;
      }

      id = R.id.btn_bind_email;
      LinearLayout btnBindEmail = ViewBindings.findChildViewById(rootView, id);
      if (btnBindEmail == null) {
        break missingId;
      }

      id = R.id.btn_bind_google;
      LinearLayout btnBindGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnBindGoogle == null) {
        break missingId;
      }

      id = R.id.btn_bind_phone;
      LinearLayout btnBindPhone = ViewBindings.findChildViewById(rootView, id);
      if (btnBindPhone == null) {
        break missingId;
      }

      id = R.id.btn_delete_account;
      LinearLayout btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.divider_bind_apple;
      View dividerBindApple = ViewBindings.findChildViewById(rootView, id);
      if (dividerBindApple == null) {
        break missingId;
      }

      id = R.id.divider_bind_google;
      View dividerBindGoogle = ViewBindings.findChildViewById(rootView, id);
      if (dividerBindGoogle == null) {
        break missingId;
      }

      id = R.id.identityReadError;
      LinearLayout identityReadError = ViewBindings.findChildViewById(rootView, id);
      if (identityReadError == null) {
        break missingId;
      }

      id = R.id.identityReadErrorText;
      TextView identityReadErrorText = ViewBindings.findChildViewById(rootView, id);
      if (identityReadErrorText == null) {
        break missingId;
      }

      id = R.id.identityReadRetry;
      Button identityReadRetry = ViewBindings.findChildViewById(rootView, id);
      if (identityReadRetry == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout; any other root class throws ClassCastException
      // here, before the remaining lookups run.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.registrationCard;
      LinearLayout registrationCard = ViewBindings.findChildViewById(rootView, id);
      if (registrationCard == null) {
        break missingId;
      }

      id = R.id.settings_scroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_apple_status;
      TextView tvAppleStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAppleStatus == null) {
        break missingId;
      }

      id = R.id.tv_bind_phone_status;
      TextView tvBindPhoneStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBindPhoneStatus == null) {
        break missingId;
      }

      id = R.id.tv_email_status;
      TextView tvEmailStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailStatus == null) {
        break missingId;
      }

      id = R.id.tv_google_status;
      TextView tvGoogleStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGoogleStatus == null) {
        break missingId;
      }

      id = R.id.tvRegistrationMethod;
      TextView tvRegistrationMethod = ViewBindings.findChildViewById(rootView, id);
      if (tvRegistrationMethod == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; rootView is cast again for the root field, the
      // same object as main.
      return new ActivityAccountSettingsBinding((ConstraintLayout) rootView, backBtn, btnBindApple,
          btnBindEmail, btnBindGoogle, btnBindPhone, btnDeleteAccount, dividerBindApple,
          dividerBindGoogle, identityReadError, identityReadErrorText, identityReadRetry, main,
          registrationCard, settingsScroll, toolbar, tvAppleStatus, tvBindPhoneStatus,
          tvEmailStatus, tvGoogleStatus, tvRegistrationMethod);
    }
    // Turns the numeric id into its full resource name; for example, if tv_apple_status were
    // absent, the message would name that entry rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
