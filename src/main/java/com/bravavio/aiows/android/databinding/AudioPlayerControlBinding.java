/*
 * Connects code to the audio player control layout by inflating that layout directly into a
 * supplied parent. It then resolves seven views into public final fields: three playback buttons,
 * a speed button, a seek bar and two time labels. inflate hands off to bind, which looks the views
 * up in a fixed order and fails on the first one it cannot find, naming it by resource. Because
 * the layout's views are added into the parent, the parent itself becomes the binding's root.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/** A view binding for the {@code audio_player_control.xml} layout. */
public final class AudioPlayerControlBinding implements ViewBinding {

  /**
   * Holds whatever view bind received; after inflate this is the caller's parent container, not a
   * view created from the layout.
   */
  @NonNull private final View rootView;

  @NonNull public final Button btnFastForward;

  @NonNull public final Button btnPlayPause;

  @NonNull public final Button btnRewind;

  @NonNull public final Button btnSpeed;

  @NonNull public final SeekBar seekBar;

  @NonNull public final TextView tvCurrentTime;

  @NonNull public final TextView tvTotalTime;

  private AudioPlayerControlBinding(@NonNull View rootView, @NonNull Button btnFastForward,
      @NonNull Button btnPlayPause, @NonNull Button btnRewind, @NonNull Button btnSpeed,
      @NonNull SeekBar seekBar, @NonNull TextView tvCurrentTime, @NonNull TextView tvTotalTime) {
    this.rootView = rootView;
    this.btnFastForward = btnFastForward;
    this.btnPlayPause = btnPlayPause;
    this.btnRewind = btnRewind;
    this.btnSpeed = btnSpeed;
    this.seekBar = seekBar;
    this.tvCurrentTime = tvCurrentTime;
    this.tvTotalTime = tvTotalTime;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioPlayerControlBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is the only place the layout's views end up, so a null one is refused with a
    // NullPointerException whose message is "parent" before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, the inflater adds the layout's views into parent,
    // so the return value is not needed and parent is what bind receives.
    inflater.inflate(R.layout.audio_player_control, parent);
    return bind(parent);
  }

  @NonNull
  public static AudioPlayerControlBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup that returns null leaves this block early with id still holding the failed
    // resource; for example, a layout without btn_speed exits with id equal to R.id.btn_speed,
    // skips the constructor and reaches the throw below.
    missingId: {
      id = R.id.btn_fast_forward;
      Button btnFastForward = ViewBindings.findChildViewById(rootView, id);
      if (btnFastForward == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      Button btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btn_rewind;
      Button btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.btn_speed;
      Button btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.tv_current_time;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tv_total_time;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      return new AudioPlayerControlBinding(rootView, btnFastForward, btnPlayPause, btnRewind,
          btnSpeed, seekBar, tvCurrentTime, tvTotalTime);
    }
    // Converts the failing integer id into its full resource name so the exception message
    // identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
