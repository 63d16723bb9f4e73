/*
 * Gives typed access to the ten child views of the sheet_mr20_recording_mode layout under its
 * LinearLayout root: text views for apply, notice, silence, silenceNotice and title, a close
 * image, a saving progress bar, and the manual and smart radio buttons beside their options group.
 * Inflation and binding follow one path, where inflate builds the tree and bind resolves every id
 * or throws naming the first one not found. Callers reach the root through getRoot and the
 * children through the public final fields.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetMr20RecordingModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView apply;

  @NonNull
  public final ImageView close;

  /**
   * The two radio buttons are bound as fields of their own next to the options group, so a caller
   * can check or read either one without searching the group.
   */
  @NonNull
  public final RadioButton manual;

  @NonNull
  public final TextView notice;

  @NonNull
  public final RadioGroup options;

  @NonNull
  public final ProgressBar saving;

  @NonNull
  public final TextView silence;

  @NonNull
  public final TextView silenceNotice;

  @NonNull
  public final RadioButton smart;

  @NonNull
  public final TextView title;

  /**
   * Private; bind is the only caller, and it passes a found view for every parameter.
   */
  private SheetMr20RecordingModeBinding(@NonNull LinearLayout rootView, @NonNull TextView apply,
      @NonNull ImageView close, @NonNull RadioButton manual, @NonNull TextView notice,
      @NonNull RadioGroup options, @NonNull ProgressBar saving, @NonNull TextView silence,
      @NonNull TextView silenceNotice, @NonNull RadioButton smart, @NonNull TextView title) {
    this.rootView = rootView;
    this.apply = apply;
    this.close = close;
    this.manual = manual;
    this.notice = notice;
    this.options = options;
    this.saving = saving;
    this.silence = silence;
    this.silenceNotice = silenceNotice;
    this.smart = smart;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root gets no layout params from a container and is left unattached, so the
   * caller must add getRoot() somewhere itself.
   */
  @NonNull
  public static SheetMr20RecordingModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetMr20RecordingModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here even when attachToParent is true, so the root is added by the
    // explicit addView below; a true flag with a null parent fails there.
    View root = inflater.inflate(R.layout.sheet_mr20_recording_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetMr20RecordingModeBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    // Lookups run in alphabetical id order, which decides the report when several views are
    // absent: missing close and title together gives close.
    missingId: {
      id = R.id.apply;
      TextView apply = ViewBindings.findChildViewById(rootView, id);
      if (apply == null) {
        break missingId;
      }

      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.manual;
      RadioButton manual = ViewBindings.findChildViewById(rootView, id);
      if (manual == null) {
        break missingId;
      }

      id = R.id.notice;
      TextView notice = ViewBindings.findChildViewById(rootView, id);
      if (notice == null) {
        break missingId;
      }

      id = R.id.options;
      RadioGroup options = ViewBindings.findChildViewById(rootView, id);
      if (options == null) {
        break missingId;
      }

      id = R.id.saving;
      ProgressBar saving = ViewBindings.findChildViewById(rootView, id);
      if (saving == null) {
        break missingId;
      }

      id = R.id.silence;
      TextView silence = ViewBindings.findChildViewById(rootView, id);
      if (silence == null) {
        break missingId;
      }

      id = R.id.silenceNotice;
      TextView silenceNotice = ViewBindings.findChildViewById(rootView, id);
      if (silenceNotice == null) {
        break missingId;
      }

      id = R.id.smart;
      RadioButton smart = ViewBindings.findChildViewById(rootView, id);
      if (smart == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the bound root to be a LinearLayout and throws ClassCastException
      // otherwise.
      return new SheetMr20RecordingModeBinding((LinearLayout) rootView, apply, close, manual,
          notice, options, saving, silence, silenceNotice, smart, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
