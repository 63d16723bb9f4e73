/*
 * Binds the activity_bind_phone layout. inflate creates the hierarchy and passes its root to bind,
 * which checks twelve ids beneath the root. bind returns a holder of final view references only if
 * all twelve are found; otherwise it throws NullPointerException naming the first missing one. The
 * root must be a ConstraintLayout and doubles as the main field.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityBindPhoneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final AppCompatButton confirmButton;

  @NonNull
  public final ScrollView contentScroll;

  /**
   * Declared as TextView, so any TextView subclass under this id passes the cast in bind.
   */
  @NonNull
  public final TextView countryCodeButton;

  @NonNull
  public final TextView currentPhoneText;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final EditText phoneInput;

  @NonNull
  public final AppCompatButton sendSmsOtpButton;

  @NonNull
  public final EditText smsOtpInput;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * Private and reached only from bind after every lookup returned a view, so each stored
   * reference is non-null.
   */
  private ActivityBindPhoneBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull AppCompatButton confirmButton, @NonNull ScrollView contentScroll,
      @NonNull TextView countryCodeButton, @NonNull TextView currentPhoneText,
      @NonNull TextView errorText, @NonNull ConstraintLayout main, @NonNull EditText phoneInput,
      @NonNull AppCompatButton sendSmsOtpButton, @NonNull EditText smsOtpInput,
      @NonNull TextView titleText, @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.confirmButton = confirmButton;
    this.contentScroll = contentScroll;
    this.countryCodeButton = countryCodeButton;
    this.currentPhoneText = currentPhoneText;
    this.errorText = errorText;
    this.main = main;
    this.phoneInput = phoneInput;
    this.sendSmsOtpButton = sendSmsOtpButton;
    this.smsOtpInput = smsOtpInput;
    this.titleText = titleText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false: the root is not attached and gets no layout params from a parent, so
    // the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the call returns the layout's root, not the parent; the
    // parent only lends layout params.
    View root = inflater.inflate(R.layout.activity_bind_phone, parent, false);
    // A true flag with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindPhoneBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup leaves this block early, skipping the return, so the throw runs with id
    // still set to the id that was not found.
    missingId: {
      id = R.id.backBtn;
      LinearLayout backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.backdrop;
      FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      AppCompatButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.countryCodeButton;
      TextView countryCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (countryCodeButton == null) {
        break missingId;
      }

      id = R.id.currentPhoneText;
      TextView currentPhoneText = ViewBindings.findChildViewById(rootView, id);
      if (currentPhoneText == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      // main is the root itself, so it is cast instead of found by id. A root of another type
      // throws ClassCastException before phoneInput is checked.
      ConstraintLayout main = (ConstraintLayout) rootView;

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

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeeded. The same root object fills both rootView
      // and main.
      return new ActivityBindPhoneBinding((ConstraintLayout) rootView, backBtn, backdrop,
          confirmButton, contentScroll, countryCodeButton, currentPhoneText, errorText, main,
          phoneInput, sendSmsOtpButton, smsOtpInput, titleText, toolbar);
    }
    // Example: if every view before smsOtpInput is found but smsOtpInput is not, id holds
    // R.id.smsOtpInput. The resource name returned here then ends in id/smsOtpInput.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing keeps the @NonNull contract of bind, so no caller ever holds a binding with missing
    // views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
