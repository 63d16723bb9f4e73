/*
 * Binds the transcript header layout under a LinearLayout root. It exposes the audio player view,
 * the speakers row widgets and a long-recording confirmation container, plus two nested bindings
 * for the retranscribe failed and processing subtrees. inflate builds the layout detached,
 * optionally adds it to parent, and calls bind. bind finds each required child in a fixed order
 * and builds each nested binding with that binding's own bind as soon as its container is found.
 * It throws on the first missing ID, and only then does the root cast to LinearLayout run.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigRecordingAudioPlayerView;

public final class ViewFigTranscriptHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout longRecordingConfirmation;

  /**
   * A nested binding rather than a view: the included subtree's own children are reached through
   * this object, which holds that subtree as its root.
   */
  @NonNull
  public final ViewRetranscribeFailedBinding retranscribeFailed;

  @NonNull
  public final ViewRetranscribeProcessingBinding retranscribeProcessing;

  @NonNull
  public final FigRecordingAudioPlayerView transcriptHeaderPlayer;

  @NonNull
  public final ImageView transcriptHeaderSpeakersEditIcon;

  @NonNull
  public final TextView transcriptHeaderSpeakersLabel;

  @NonNull
  public final TextView transcriptHeaderSpeakersList;

  @NonNull
  public final HorizontalScrollView transcriptHeaderSpeakersScroll;

  @NonNull
  public final LinearLayout transcriptSpeakersHeaderRow;

  private ViewFigTranscriptHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout longRecordingConfirmation,
      @NonNull ViewRetranscribeFailedBinding retranscribeFailed,
      @NonNull ViewRetranscribeProcessingBinding retranscribeProcessing,
      @NonNull FigRecordingAudioPlayerView transcriptHeaderPlayer,
      @NonNull ImageView transcriptHeaderSpeakersEditIcon,
      @NonNull TextView transcriptHeaderSpeakersLabel,
      @NonNull TextView transcriptHeaderSpeakersList,
      @NonNull HorizontalScrollView transcriptHeaderSpeakersScroll,
      @NonNull LinearLayout transcriptSpeakersHeaderRow) {
    this.rootView = rootView;
    this.longRecordingConfirmation = longRecordingConfirmation;
    this.retranscribeFailed = retranscribeFailed;
    this.retranscribeProcessing = retranscribeProcessing;
    this.transcriptHeaderPlayer = transcriptHeaderPlayer;
    this.transcriptHeaderSpeakersEditIcon = transcriptHeaderSpeakersEditIcon;
    this.transcriptHeaderSpeakersLabel = transcriptHeaderSpeakersLabel;
    this.transcriptHeaderSpeakersList = transcriptHeaderSpeakersList;
    this.transcriptHeaderSpeakersScroll = transcriptHeaderSpeakersScroll;
    this.transcriptSpeakersHeaderRow = transcriptSpeakersHeaderRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFigTranscriptHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFigTranscriptHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so parent only supplies layout parameters;
    // attaching happens at most once, below.
    View root = inflater.inflate(R.layout.view_fig_transcript_header, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFigTranscriptHeaderBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup that failed when a break leaves the block.
    int id;
    missingId: {
      id = R.id.longRecordingConfirmation;
      LinearLayout longRecordingConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (longRecordingConfirmation == null) {
        break missingId;
      }

      id = R.id.retranscribeFailed;
      // Looked up as a plain View because only its subtree matters here; the nested bind resolves
      // that subtree's own children.
      View retranscribeFailed = ViewBindings.findChildViewById(rootView, id);
      if (retranscribeFailed == null) {
        break missingId;
      }
      // The nested bind runs at once, so a child missing inside the included layout throws from
      // that binding, with its own ID, before transcriptHeaderPlayer and the later IDs are
      // searched.
      ViewRetranscribeFailedBinding binding_retranscribeFailed = ViewRetranscribeFailedBinding.bind(retranscribeFailed);

      id = R.id.retranscribeProcessing;
      View retranscribeProcessing = ViewBindings.findChildViewById(rootView, id);
      if (retranscribeProcessing == null) {
        break missingId;
      }
      // Same as the failed-state binding above: an error inside this subtree stops the header's
      // remaining lookups.
      ViewRetranscribeProcessingBinding binding_retranscribeProcessing = ViewRetranscribeProcessingBinding.bind(retranscribeProcessing);

      id = R.id.transcriptHeaderPlayer;
      FigRecordingAudioPlayerView transcriptHeaderPlayer = ViewBindings.findChildViewById(rootView, id);
      if (transcriptHeaderPlayer == null) {
        break missingId;
      }

      id = R.id.transcriptHeaderSpeakersEditIcon;
      ImageView transcriptHeaderSpeakersEditIcon = ViewBindings.findChildViewById(rootView, id);
      if (transcriptHeaderSpeakersEditIcon == null) {
        break missingId;
      }

      id = R.id.transcriptHeaderSpeakersLabel;
      TextView transcriptHeaderSpeakersLabel = ViewBindings.findChildViewById(rootView, id);
      if (transcriptHeaderSpeakersLabel == null) {
        break missingId;
      }

      id = R.id.transcriptHeaderSpeakersList;
      TextView transcriptHeaderSpeakersList = ViewBindings.findChildViewById(rootView, id);
      if (transcriptHeaderSpeakersList == null) {
        break missingId;
      }

      id = R.id.transcriptHeaderSpeakersScroll;
      HorizontalScrollView transcriptHeaderSpeakersScroll = ViewBindings.findChildViewById(rootView, id);
      if (transcriptHeaderSpeakersScroll == null) {
        break missingId;
      }

      id = R.id.transcriptSpeakersHeaderRow;
      LinearLayout transcriptSpeakersHeaderRow = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSpeakersHeaderRow == null) {
        break missingId;
      }

      // The cast comes only after every lookup, so a root that is not a LinearLayout passes all
      // the checks and then throws ClassCastException here.
      return new ViewFigTranscriptHeaderBinding((LinearLayout) rootView, longRecordingConfirmation,
          binding_retranscribeFailed, binding_retranscribeProcessing, transcriptHeaderPlayer,
          transcriptHeaderSpeakersEditIcon, transcriptHeaderSpeakersLabel,
          transcriptHeaderSpeakersList, transcriptHeaderSpeakersScroll, transcriptSpeakersHeaderRow);
    }
    // id is the last value assigned before the break, which is the ID that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
