/*
 * Binds send_text_item_layout, exposing a copy button image, a "regenerated" label and the main
 * text view under a LinearLayout root. inflate builds the tree and optionally attaches it before
 * calling bind, which resolves the three children in order. Binding succeeds only when all exist;
 * otherwise the first missing ID is reported in a NullPointerException.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SendTextItemLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView chatCopyBtn;

  @NonNull
  public final TextView chatRegeneratedLabel;

  @NonNull
  public final TextView textview;

  /**
   * Private, so bind is the only way to obtain an instance and every field is set to a view it
   * actually found.
   */
  private SendTextItemLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView chatCopyBtn,
      @NonNull TextView chatRegeneratedLabel, @NonNull TextView textview) {
    this.rootView = rootView;
    this.chatCopyBtn = chatCopyBtn;
    this.chatRegeneratedLabel = chatRegeneratedLabel;
    this.textview = textview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SendTextItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach: the returned root stands alone until the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SendTextItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from the parent if one is given; attaching is left to the check below.
    View root = inflater.inflate(R.layout.send_text_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendTextItemLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // A missing chat_copy_btn ends the search at once, leaving id pointing at it for the
      // message.
      id = R.id.chat_copy_btn;
      ImageView chatCopyBtn = ViewBindings.findChildViewById(rootView, id);
      if (chatCopyBtn == null) {
        break missingId;
      }

      id = R.id.chat_regenerated_label;
      TextView chatRegeneratedLabel = ViewBindings.findChildViewById(rootView, id);
      if (chatRegeneratedLabel == null) {
        break missingId;
      }

      // R.id.textview is also used by the audio item binding; the search covers only this
      // rootView's tree, so the two layouts do not clash.
      id = R.id.textview;
      TextView textview = ViewBindings.findChildViewById(rootView, id);
      if (textview == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new SendTextItemLayoutBinding((LinearLayout) rootView, chatCopyBtn,
          chatRegeneratedLabel, textview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
