/*
 * Binds the fragment_email_login layout to typed, final references to its input fields, buttons,
 * progress bar and text views. inflate builds the tree and passes its root to bind. bind looks up
 * each required child by id and throws on the first missing one, so a returned instance has no
 * null fields.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class FragmentEmailLoginBinding implements ViewBinding {
  /**
   * Private and returned by getRoot; bind casts the incoming root to LinearLayout, so a root of
   * any other type fails there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout autoLoginContainer;

  @NonNull
  public final ProgressBar autoLoginProgress;

  @NonNull
  public final TextView autoLoginText;

  @NonNull
  public final TextView cancelAutoLogin;

  /**
   * Not a separate child: bind assigns the root itself here, so contentContainer and getRoot
   * return the same LinearLayout.
   */
  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final EditText otpInput;

  @NonNull
  public final AppCompatButton sendOtpButton;

  @NonNull
  public final AppCompatButton verifyOtpButton;

  /**
   * Private so that only bind, after every lookup succeeds, can create an instance.
   */
  private FragmentEmailLoginBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout autoLoginContainer, @NonNull ProgressBar autoLoginProgress,
      @NonNull TextView autoLoginText, @NonNull TextView cancelAutoLogin,
      @NonNull LinearLayout contentContainer, @NonNull EditText emailInput,
      @NonNull TextView errorText, @NonNull EditText otpInput, @NonNull AppCompatButton sendOtpButton,
      @NonNull AppCompatButton verifyOtpButton) {
    this.rootView = rootView;
    this.autoLoginContainer = autoLoginContainer;
    this.autoLoginProgress = autoLoginProgress;
    this.autoLoginText = autoLoginText;
    this.cancelAutoLogin = cancelAutoLogin;
    this.contentContainer = contentContainer;
    this.emailInput = emailInput;
    this.errorText = errorText;
    this.otpInput = otpInput;
    this.sendOtpButton = sendOtpButton;
    this.verifyOtpButton = verifyOtpButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEmailLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEmailLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false, so the parent only supplies layout parameters and the
    // inflated view, not the parent, is what gets bound. Attachment follows only when requested,
    // and that requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_email_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEmailLoginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step writes id before its lookup, so a break carries that id to the message below. For
    // example, if otpInput is absent while emailInput and errorText were already found, the error
    // names otpInput's resource.
    missingId: {
      id = R.id.autoLoginContainer;
      LinearLayout autoLoginContainer = ViewBindings.findChildViewById(rootView, id);
      if (autoLoginContainer == null) {
        break missingId;
      }

      id = R.id.autoLoginProgress;
      ProgressBar autoLoginProgress = ViewBindings.findChildViewById(rootView, id);
      if (autoLoginProgress == null) {
        break missingId;
      }

      id = R.id.autoLoginText;
      TextView autoLoginText = ViewBindings.findChildViewById(rootView, id);
      if (autoLoginText == null) {
        break missingId;
      }

      id = R.id.cancelAutoLogin;
      TextView cancelAutoLogin = ViewBindings.findChildViewById(rootView, id);
      if (cancelAutoLogin == null) {
        break missingId;
      }

      // Needs no lookup or null check because it is the root cast; it sits between cancelAutoLogin
      // and emailInput in the alphabetical order of lookups.
      LinearLayout contentContainer = (LinearLayout) rootView;

      id = R.id.emailInput;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.otpInput;
      EditText otpInput = ViewBindings.findChildViewById(rootView, id);
      if (otpInput == null) {
        break missingId;
      }

      id = R.id.sendOtpButton;
      AppCompatButton sendOtpButton = ViewBindings.findChildViewById(rootView, id);
      if (sendOtpButton == null) {
        break missingId;
      }

      id = R.id.verifyOtpButton;
      AppCompatButton verifyOtpButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyOtpButton == null) {
        break missingId;
      }

      return new FragmentEmailLoginBinding((LinearLayout) rootView, autoLoginContainer,
          autoLoginProgress, autoLoginText, cancelAutoLogin, contentContainer, emailInput,
          errorText, otpInput, sendOtpButton, verifyOtpButton);
    }
    // Reached only through a break; turns the integer id into its full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
