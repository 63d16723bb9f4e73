/*
 * Gives typed access to the SMS login layout: phone and code inputs, a country code TextView, an
 * error TextView, and three AppCompatButtons named for sending a code, verifying it and switching
 * to email login. Inflating goes through bind, which finds each child by ID in a fixed order and
 * builds the binding only when all seven lookups succeed. The root LinearLayout is exposed twice,
 * through getRoot and through contentContainer.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class FragmentSmsLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final TextView countryCodeButton;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final EditText phoneInput;

  @NonNull
  public final AppCompatButton sendSmsOtpButton;

  @NonNull
  public final EditText smsOtpInput;

  @NonNull
  public final AppCompatButton useEmailLogin;

  @NonNull
  public final AppCompatButton verifySmsOtpButton;

  private FragmentSmsLoginBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentContainer, @NonNull TextView countryCodeButton,
      @NonNull TextView errorText, @NonNull EditText phoneInput,
      @NonNull AppCompatButton sendSmsOtpButton, @NonNull EditText smsOtpInput,
      @NonNull AppCompatButton useEmailLogin, @NonNull AppCompatButton verifySmsOtpButton) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.countryCodeButton = countryCodeButton;
    this.errorText = errorText;
    this.phoneInput = phoneInput;
    this.sendSmsOtpButton = sendSmsOtpButton;
    this.smsOtpInput = smsOtpInput;
    this.useEmailLogin = useEmailLogin;
    this.verifySmsOtpButton = verifySmsOtpButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSmsLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is created without container layout params and left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSmsLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns this layout's root; the parent only lends layout
    // params, and attaching to it is done by hand.
    View root = inflater.inflate(R.layout.fragment_sms_login, parent, false);
    // A true flag with a null parent fails on addView, so a parent is required in that case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSmsLoginBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException rather than the missing-view error.
      LinearLayout contentContainer = (LinearLayout) rootView;

      // Lookups run in this order and stop at the first null; if phoneInput is absent, id still
      // holds its ID and the message names phoneInput, while sendSmsOtpButton and the later views
      // are skipped.
      id = R.id.countryCodeButton;
      TextView countryCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (countryCodeButton == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.phoneInput;
      EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.sendSmsOtpButton;
      AppCompatButton sendSmsOtpButton = ViewBindings.findChildViewById(rootView, id);
      if (sendSmsOtpButton == null) {
        break missingId;
      }

      id = R.id.smsOtpInput;
      EditText smsOtpInput = ViewBindings.findChildViewById(rootView, id);
      if (smsOtpInput == null) {
        break missingId;
      }

      id = R.id.useEmailLogin;
      AppCompatButton useEmailLogin = ViewBindings.findChildViewById(rootView, id);
      if (useEmailLogin == null) {
        break missingId;
      }

      id = R.id.verifySmsOtpButton;
      AppCompatButton verifySmsOtpButton = ViewBindings.findChildViewById(rootView, id);
      if (verifySmsOtpButton == null) {
        break missingId;
      }

      return new FragmentSmsLoginBinding((LinearLayout) rootView, contentContainer, countryCodeButton,
          errorText, phoneInput, sendSmsOtpButton, smsOtpInput, useEmailLogin, verifySmsOtpButton);
    }
    // getResourceName maps the ID back to its package:type/name string for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
