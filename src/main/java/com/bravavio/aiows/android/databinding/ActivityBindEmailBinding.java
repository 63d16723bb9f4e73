/*
 * Binds the activity_bind_email layout. inflate creates the hierarchy and delegates to bind, which
 * finds each required descendant by id. bind either returns a holder whose final fields reference
 * those views, or throws NullPointerException naming the first id it could not find. The root must
 * be a ConstraintLayout and is exposed both through getRoot() and as main.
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

public final class ActivityBindEmailBinding implements ViewBinding {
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

  @NonNull
  public final TextView currentEmailText;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final EditText emailOtpInput;

  @NonNull
  public final TextView errorText;

  /**
   * Same object as rootView; it is set from the root rather than by an id lookup.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final AppCompatButton sendEmailOtpButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * Private and called only from bind once every view has been found, so no field is ever null.
   */
  private ActivityBindEmailBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout backBtn,
      @NonNull FigBackdropView backdrop, @NonNull AppCompatButton confirmButton,
      @NonNull ScrollView contentScroll, @NonNull TextView currentEmailText,
      @NonNull EditText emailInput, @NonNull EditText emailOtpInput, @NonNull TextView errorText,
      @NonNull ConstraintLayout main, @NonNull AppCompatButton sendEmailOtpButton,
      @NonNull TextView titleText, @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.confirmButton = confirmButton;
    this.contentScroll = contentScroll;
    this.currentEmailText = currentEmailText;
    this.emailInput = emailInput;
    this.emailOtpInput = emailOtpInput;
    this.errorText = errorText;
    this.main = main;
    this.sendEmailOtpButton = sendEmailOtpButton;
    this.titleText = titleText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBindEmailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is neither attached nor given layout params from
    // a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBindEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout root itself; the parent,
    // when given, only supplies layout params.
    View root = inflater.inflate(R.layout.activity_bind_email, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindEmailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup breaks out of this block, skipping the return and landing on the throw. id
    // keeps the value from the lookup that failed.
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
      // The lookup result is cast to AppCompatButton on assignment, so a view under this id that
      // is not an AppCompatButton fails with ClassCastException.
      AppCompatButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.currentEmailText;
      TextView currentEmailText = ViewBindings.findChildViewById(rootView, id);
      if (currentEmailText == null) {
        break missingId;
      }

      id = R.id.emailInput;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.emailOtpInput;
      EditText emailOtpInput = ViewBindings.findChildViewById(rootView, id);
      if (emailOtpInput == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      // Cast rather than looked up, because main is the root. A root that is not a
      // ConstraintLayout throws ClassCastException before sendEmailOtpButton is checked.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.sendEmailOtpButton;
      AppCompatButton sendEmailOtpButton = ViewBindings.findChildViewById(rootView, id);
      if (sendEmailOtpButton == null) {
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

      // Reached only when all eleven id lookups succeeded. The root is passed twice, once as
      // rootView and once as main.
      return new ActivityBindEmailBinding((ConstraintLayout) rootView, backBtn, backdrop,
          confirmButton, contentScroll, currentEmailText, emailInput, emailOtpInput, errorText,
          main, sendEmailOtpButton, titleText, toolbar);
    }
    // Example: if errorText is the first view not found, id holds R.id.errorText. The exception
    // message then ends with the resource name returned here, one ending in id/errorText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
