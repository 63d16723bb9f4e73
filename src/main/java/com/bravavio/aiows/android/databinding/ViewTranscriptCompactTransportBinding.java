/*
 * Binds the view_transcript_compact_transport layout to typed fields for a progress bar, three
 * image buttons and a time label. Inflation goes through bind, which looks up each of the five
 * children by ID in a fixed order and throws naming the first one absent. Otherwise it builds an
 * immutable holder whose getRoot returns the inflated LinearLayout.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ViewTranscriptCompactTransportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar transcriptCompactBuffering;

  @NonNull
  public final ImageButton transcriptCompactForward;

  @NonNull
  public final ImageButton transcriptCompactPlay;

  @NonNull
  public final ImageButton transcriptCompactRewind;

  @NonNull
  public final TextView transcriptCompactTime;

  /**
   * Reached only from bind, so every argument has already passed a null check.
   */
  private ViewTranscriptCompactTransportBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar transcriptCompactBuffering,
      @NonNull ImageButton transcriptCompactForward, @NonNull ImageButton transcriptCompactPlay,
      @NonNull ImageButton transcriptCompactRewind, @NonNull TextView transcriptCompactTime) {
    this.rootView = rootView;
    this.transcriptCompactBuffering = transcriptCompactBuffering;
    this.transcriptCompactForward = transcriptCompactForward;
    this.transcriptCompactPlay = transcriptCompactPlay;
    this.transcriptCompactRewind = transcriptCompactRewind;
    this.transcriptCompactTime = transcriptCompactTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTranscriptCompactTransportBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the returned root stands alone until a caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTranscriptCompactTransportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here even when attaching keeps the return value as the layout's root rather
    // than parent, so bind always sees the LinearLayout; the parent still shapes the root's layout
    // params.
    View root = inflater.inflate(R.layout.view_transcript_compact_transport, parent, false);
    // A true attachToParent with a null parent fails on addView, so attaching needs a real
    // container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTranscriptCompactTransportBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its ID kept for the error message.
    int id;
    missingId: {
      id = R.id.transcriptCompactBuffering;
      // findChildViewById is generic, so its result is cast to ProgressBar at this assignment; a
      // view of another type under this ID throws ClassCastException rather than reaching the null
      // check.
      ProgressBar transcriptCompactBuffering = ViewBindings.findChildViewById(rootView, id);
      if (transcriptCompactBuffering == null) {
        break missingId;
      }

      id = R.id.transcriptCompactForward;
      ImageButton transcriptCompactForward = ViewBindings.findChildViewById(rootView, id);
      if (transcriptCompactForward == null) {
        break missingId;
      }

      id = R.id.transcriptCompactPlay;
      ImageButton transcriptCompactPlay = ViewBindings.findChildViewById(rootView, id);
      if (transcriptCompactPlay == null) {
        break missingId;
      }

      id = R.id.transcriptCompactRewind;
      ImageButton transcriptCompactRewind = ViewBindings.findChildViewById(rootView, id);
      if (transcriptCompactRewind == null) {
        break missingId;
      }

      id = R.id.transcriptCompactTime;
      TextView transcriptCompactTime = ViewBindings.findChildViewById(rootView, id);
      if (transcriptCompactTime == null) {
        break missingId;
      }

      // The root cast requires the inflated root, or any view passed to bind, to be a
      // LinearLayout.
      return new ViewTranscriptCompactTransportBinding((LinearLayout) rootView,
          transcriptCompactBuffering, transcriptCompactForward, transcriptCompactPlay,
          transcriptCompactRewind, transcriptCompactTime);
    }
    // If transcriptCompactPlay is the first absent child, id still holds
    // R.id.transcriptCompactPlay here, and getResourceName expands it to its package:type/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
