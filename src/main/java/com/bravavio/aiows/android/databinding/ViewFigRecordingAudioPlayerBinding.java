/*
 * Holds typed references to the fourteen child views of the recording audio player layout, which
 * is inflated straight into a caller-supplied parent rather than built as a standalone tree.
 * inflate adds the layout's views to that parent and then passes the parent to bind, so the parent
 * itself becomes the root this binding reports. bind looks up each child by resource ID in a fixed
 * order and stops at the first one it cannot find, reporting that ID's resource name. Only when
 * every lookup succeeds does it call the private constructor, so each public field of a returned
 * binding is non-null.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigAudioWaveRecordingView;

public final class ViewFigRecordingAudioPlayerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView audioCompactTime;

  @NonNull
  public final TextView audioDuration;

  @NonNull
  public final ImageView audioForwardBtn;

  @NonNull
  public final ImageView audioPlayBtn;

  @NonNull
  public final ProgressBar audioPlayBuffering;

  @NonNull
  public final TextView audioPlaybackTimes;

  @NonNull
  public final LinearLayout audioPlayerCard;

  @NonNull
  public final TextView audioPlayerSubtitle;

  @NonNull
  public final TextView audioPlayerTitle;

  @NonNull
  public final TextView audioRecordingOrigin;

  @NonNull
  public final ImageView audioRewindBtn;

  @NonNull
  public final TextView audioSourceHint;

  @NonNull
  public final TextView audioSpeedBtn;

  @NonNull
  public final FigAudioWaveRecordingView audioWave;

  /**
   * Private so that instances come only from bind, after every argument has been found.
   */
  private ViewFigRecordingAudioPlayerBinding(@NonNull View rootView,
      @NonNull TextView audioCompactTime, @NonNull TextView audioDuration,
      @NonNull ImageView audioForwardBtn, @NonNull ImageView audioPlayBtn,
      @NonNull ProgressBar audioPlayBuffering, @NonNull TextView audioPlaybackTimes,
      @NonNull LinearLayout audioPlayerCard, @NonNull TextView audioPlayerSubtitle,
      @NonNull TextView audioPlayerTitle, @NonNull TextView audioRecordingOrigin,
      @NonNull ImageView audioRewindBtn, @NonNull TextView audioSourceHint,
      @NonNull TextView audioSpeedBtn, @NonNull FigAudioWaveRecordingView audioWave) {
    this.rootView = rootView;
    this.audioCompactTime = audioCompactTime;
    this.audioDuration = audioDuration;
    this.audioForwardBtn = audioForwardBtn;
    this.audioPlayBtn = audioPlayBtn;
    this.audioPlayBuffering = audioPlayBuffering;
    this.audioPlaybackTimes = audioPlaybackTimes;
    this.audioPlayerCard = audioPlayerCard;
    this.audioPlayerSubtitle = audioPlayerSubtitle;
    this.audioPlayerTitle = audioPlayerTitle;
    this.audioRecordingOrigin = audioRecordingOrigin;
    this.audioRewindBtn = audioRewindBtn;
    this.audioSourceHint = audioSourceHint;
    this.audioSpeedBtn = audioSpeedBtn;
    this.audioWave = audioWave;
  }

  @Override
  @NonNull
  public View getRoot() {
    // This is the parent passed to inflate, or the view passed to bind, so a caller removing or
    // reusing it affects views it owns.
    return rootView;
  }

  /**
   * Only a parent-taking form exists because the layout's views must be attached somewhere. A null
   * parent throws NullPointerException with the message "parent" before anything is inflated.
   */
  @NonNull
  public static ViewFigRecordingAudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a parent and no attach flag, LayoutInflater attaches the inflated views to parent,
    // which is why the next step binds parent rather than the return value.
    inflater.inflate(R.layout.view_fig_recording_audio_player, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewFigRecordingAudioPlayerBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID whose
    // lookup just failed.
    int id;
    // Every failed lookup breaks out of this block to the error path below; a successful run never
    // reaches the end of the block because it returns from inside it.
    missingId: {
      // findChildViewById searches only below rootView, and its result is cast to the declared
      // local type, so a view with the right ID but a different class throws ClassCastException
      // rather than breaking out.
      id = R.id.audioCompactTime;
      TextView audioCompactTime = ViewBindings.findChildViewById(rootView, id);
      if (audioCompactTime == null) {
        break missingId;
      }

      id = R.id.audioDuration;
      TextView audioDuration = ViewBindings.findChildViewById(rootView, id);
      if (audioDuration == null) {
        break missingId;
      }

      id = R.id.audioForwardBtn;
      ImageView audioForwardBtn = ViewBindings.findChildViewById(rootView, id);
      if (audioForwardBtn == null) {
        break missingId;
      }

      id = R.id.audioPlayBtn;
      ImageView audioPlayBtn = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayBtn == null) {
        break missingId;
      }

      id = R.id.audioPlayBuffering;
      ProgressBar audioPlayBuffering = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayBuffering == null) {
        break missingId;
      }

      id = R.id.audioPlaybackTimes;
      TextView audioPlaybackTimes = ViewBindings.findChildViewById(rootView, id);
      if (audioPlaybackTimes == null) {
        break missingId;
      }

      id = R.id.audioPlayerCard;
      LinearLayout audioPlayerCard = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayerCard == null) {
        break missingId;
      }

      id = R.id.audioPlayerSubtitle;
      TextView audioPlayerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayerSubtitle == null) {
        break missingId;
      }

      id = R.id.audioPlayerTitle;
      TextView audioPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayerTitle == null) {
        break missingId;
      }

      id = R.id.audioRecordingOrigin;
      TextView audioRecordingOrigin = ViewBindings.findChildViewById(rootView, id);
      if (audioRecordingOrigin == null) {
        break missingId;
      }

      id = R.id.audioRewindBtn;
      ImageView audioRewindBtn = ViewBindings.findChildViewById(rootView, id);
      if (audioRewindBtn == null) {
        break missingId;
      }

      id = R.id.audioSourceHint;
      TextView audioSourceHint = ViewBindings.findChildViewById(rootView, id);
      if (audioSourceHint == null) {
        break missingId;
      }

      id = R.id.audioSpeedBtn;
      TextView audioSpeedBtn = ViewBindings.findChildViewById(rootView, id);
      if (audioSpeedBtn == null) {
        break missingId;
      }

      id = R.id.audioWave;
      // The view found under this ID must be a FigAudioWaveRecordingView or a subclass of it.
      FigAudioWaveRecordingView audioWave = ViewBindings.findChildViewById(rootView, id);
      if (audioWave == null) {
        break missingId;
      }

      return new ViewFigRecordingAudioPlayerBinding(rootView, audioCompactTime, audioDuration,
          audioForwardBtn, audioPlayBtn, audioPlayBuffering, audioPlaybackTimes, audioPlayerCard,
          audioPlayerSubtitle, audioPlayerTitle, audioRecordingOrigin, audioRewindBtn,
          audioSourceHint, audioSpeedBtn, audioWave);
    }
    // Reached only through a break. getResourceName turns the int ID into its full
    // package:type/entry name, so a missing audioWave yields a message ending in id/audioWave.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
