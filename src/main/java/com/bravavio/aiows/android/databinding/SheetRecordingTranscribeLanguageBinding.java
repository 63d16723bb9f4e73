/*
 * Binds the sheet_recording_transcribe_language layout, rooted at a LinearLayout, to eight
 * required children. One of them is the app's own FigChipFlowLayout. The inflate overloads produce
 * the view tree and delegate to bind, which checks each id in a fixed order and either builds the
 * binding or throws on the first absent view. Field names are the camelCase forms of the
 * snake_case ids: R.id.tl_close becomes tlClose.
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
import com.bravavio.aiows.android.common.view.FigChipFlowLayout;

public final class SheetRecordingTranscribeLanguageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView tlClose;

  @NonNull
  public final TextView tlDone;

  @NonNull
  public final TextView tlFeedback;

  @NonNull
  public final TextView tlGuidance;

  /**
   * Declared as the app's FigChipFlowLayout, so the view with id tl_languages must be that class
   * or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final FigChipFlowLayout tlLanguages;

  /**
   * tl_mode_auto and tl_mode_single are both bound as LinearLayout containers, not single text
   * views.
   */
  @NonNull
  public final LinearLayout tlModeAuto;

  @NonNull
  public final LinearLayout tlModeSingle;

  @NonNull
  public final TextView tlNote;

  /**
   * Only bind calls this, after every lookup has passed, so all eight fields are guaranteed
   * non-null.
   */
  private SheetRecordingTranscribeLanguageBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView tlClose, @NonNull TextView tlDone, @NonNull TextView tlFeedback,
      @NonNull TextView tlGuidance, @NonNull FigChipFlowLayout tlLanguages,
      @NonNull LinearLayout tlModeAuto, @NonNull LinearLayout tlModeSingle, @NonNull TextView tlNote) {
    this.rootView = rootView;
    this.tlClose = tlClose;
    this.tlDone = tlDone;
    this.tlFeedback = tlFeedback;
    this.tlGuidance = tlGuidance;
    this.tlLanguages = tlLanguages;
    this.tlModeAuto = tlModeAuto;
    this.tlModeSingle = tlModeSingle;
    this.tlNote = tlNote;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A null parent means no layout params are generated for the root, and the result is left
   * unattached.
   */
  @NonNull
  public static SheetRecordingTranscribeLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetRecordingTranscribeLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the root get layout params sized for that parent
    // while keeping the returned view as the sheet root.
    View root = inflater.inflate(R.layout.sheet_recording_transcribe_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetRecordingTranscribeLanguageBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so the first missing view can be reported.
    int id;
    // Ids are checked in order from tl_close to tl_note. For example, if tl_feedback is missing,
    // tl_close and tl_done have already passed, id holds R.id.tl_feedback at the break, and the
    // message names tl_feedback.
    missingId: {
      id = R.id.tl_close;
      ImageView tlClose = ViewBindings.findChildViewById(rootView, id);
      if (tlClose == null) {
        break missingId;
      }

      id = R.id.tl_done;
      TextView tlDone = ViewBindings.findChildViewById(rootView, id);
      if (tlDone == null) {
        break missingId;
      }

      id = R.id.tl_feedback;
      TextView tlFeedback = ViewBindings.findChildViewById(rootView, id);
      if (tlFeedback == null) {
        break missingId;
      }

      id = R.id.tl_guidance;
      TextView tlGuidance = ViewBindings.findChildViewById(rootView, id);
      if (tlGuidance == null) {
        break missingId;
      }

      id = R.id.tl_languages;
      // The lookup is generic, so this assignment is where a class mismatch for tl_languages
      // surfaces.
      FigChipFlowLayout tlLanguages = ViewBindings.findChildViewById(rootView, id);
      if (tlLanguages == null) {
        break missingId;
      }

      id = R.id.tl_mode_auto;
      LinearLayout tlModeAuto = ViewBindings.findChildViewById(rootView, id);
      if (tlModeAuto == null) {
        break missingId;
      }

      id = R.id.tl_mode_single;
      LinearLayout tlModeSingle = ViewBindings.findChildViewById(rootView, id);
      if (tlModeSingle == null) {
        break missingId;
      }

      id = R.id.tl_note;
      TextView tlNote = ViewBindings.findChildViewById(rootView, id);
      if (tlNote == null) {
        break missingId;
      }

      // The cast requires the root view passed to bind to be a LinearLayout.
      return new SheetRecordingTranscribeLanguageBinding((LinearLayout) rootView, tlClose, tlDone,
          tlFeedback, tlGuidance, tlLanguages, tlModeAuto, tlModeSingle, tlNote);
    }
    // Runs only after a break. id names the first absent view, and getResourceName turns it into
    // readable text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
