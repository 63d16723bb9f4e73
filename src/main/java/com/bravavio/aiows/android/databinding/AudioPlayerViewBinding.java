/*
 * Wraps the audio player view layout, whose root is a ConstraintLayout, and exposes seven of its
 * views as public final fields: a seek bar, the play/pause, fast-forward and rewind images, a
 * speed label and two time labels. Both inflate overloads build the layout and pass its root to
 * bind. bind looks the seven views up in a fixed order and throws on the first that is absent. The
 * root can be attached to a parent right away or left detached for the caller to add.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/** A view binding for the {@code audio_player_view.xml} layout. */
public final class AudioPlayerViewBinding implements ViewBinding {

  /**
   * bind casts its argument to ConstraintLayout, so this field is the layout root itself and
   * getRoot returns it with that type.
   */
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final SeekBar seekBar;

  @NonNull public final TextView tvCurrentTime;

  @NonNull public final ImageView tvFastForward;

  @NonNull public final ImageView tvFastRewind;

  @NonNull public final ImageView tvPlayPause;

  @NonNull public final TextView tvSpeed;

  @NonNull public final TextView tvTotalTime;

  private AudioPlayerViewBinding(@NonNull ConstraintLayout rootView, @NonNull SeekBar seekBar,
      @NonNull TextView tvCurrentTime, @NonNull ImageView tvFastForward,
      @NonNull ImageView tvFastRewind, @NonNull ImageView tvPlayPause, @NonNull TextView tvSpeed,
      @NonNull TextView tvTotalTime) {
    this.rootView = rootView;
    this.seekBar = seekBar;
    this.tvCurrentTime = tvCurrentTime;
    this.tvFastForward = tvFastForward;
    this.tvFastRewind = tvFastRewind;
    this.tvPlayPause = tvPlayPause;
    this.tvSpeed = tvSpeed;
    this.tvTotalTime = tvTotalTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioPlayerViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached view with no parent, so the root's layout parameters are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioPlayerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters suited to
    // parent while still returning the layout's own root rather than parent.
    View root = inflater.inflate(R.layout.audio_player_view, parent, false);
    // When attachToParent is true, parent must be non-null; a null parent reaches addView and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioPlayerViewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, seekBar first and tvTotalTime last, so when several views are
    // absent only the earliest one is reported.
    missingId: {
      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.tvCurrentTime;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tvFastForward;
      ImageView tvFastForward = ViewBindings.findChildViewById(rootView, id);
      if (tvFastForward == null) {
        break missingId;
      }

      id = R.id.tvFastRewind;
      ImageView tvFastRewind = ViewBindings.findChildViewById(rootView, id);
      if (tvFastRewind == null) {
        break missingId;
      }

      id = R.id.tvPlayPause;
      ImageView tvPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayPause == null) {
        break missingId;
      }

      id = R.id.tvSpeed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      // All seven views were found; a root that is not a ConstraintLayout fails at this cast with
      // ClassCastException instead of the missing-view error.
      return new AudioPlayerViewBinding((ConstraintLayout) rootView, seekBar, tvCurrentTime,
          tvFastForward, tvFastRewind, tvPlayPause, tvSpeed, tvTotalTime);
    }
    // id holds the resource that broke out of the block, and its full name becomes the message
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
