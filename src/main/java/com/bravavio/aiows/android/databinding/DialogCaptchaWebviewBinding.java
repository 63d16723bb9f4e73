/*
 * Holds typed references to the views of the captcha dialog layout. Either inflate overload
 * inflates R.layout.dialog_captcha_webview and hands the root to bind, which finds the close
 * image, title text and web view and keeps them beside the ConstraintLayout root. A binding is
 * returned only when all three views are found; otherwise bind throws.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class DialogCaptchaWebviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView captchaClose;

  @NonNull
  public final TextView captchaTitle;

  @NonNull
  public final WebView captchaWebView;

  private DialogCaptchaWebviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView captchaClose, @NonNull TextView captchaTitle,
      @NonNull WebView captchaWebView) {
    this.rootView = rootView;
    this.captchaClose = captchaClose;
    this.captchaTitle = captchaTitle;
    this.captchaWebView = captchaWebView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCaptchaWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCaptchaWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater, so parent only lends layout parameters to
    // the root. The addView below does the attaching and needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_captcha_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCaptchaWebviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it on the first view missing in this order.
    // For example, if only the title is absent, the message ends with <package>:id/captchaTitle.
    missingId: {
      id = R.id.captchaClose;
      ImageView captchaClose = ViewBindings.findChildViewById(rootView, id);
      if (captchaClose == null) {
        break missingId;
      }

      id = R.id.captchaTitle;
      TextView captchaTitle = ViewBindings.findChildViewById(rootView, id);
      if (captchaTitle == null) {
        break missingId;
      }

      id = R.id.captchaWebView;
      WebView captchaWebView = ViewBindings.findChildViewById(rootView, id);
      if (captchaWebView == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails here with ClassCastException, after all three
      // lookups have succeeded.
      return new DialogCaptchaWebviewBinding((ConstraintLayout) rootView, captchaClose,
          captchaTitle, captchaWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
