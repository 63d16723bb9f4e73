/*
 * Binds send_audio_item_layout, whose root is a ConstraintLayout holding a play icon, a play-time
 * text and a text view. inflate creates the tree and hands it to bind, which finds the three
 * children in order and constructs the binding only if none is missing. Otherwise it throws a
 * NullPointerException naming the first absent ID.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SendAudioItemLayoutBinding implements ViewBinding {
  /**
   * Unlike the LinearLayout-rooted bindings, this root must be a ConstraintLayout, which bind
   * casts to.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView playIcon;

  @NonNull
  public final TextView playTime;

  @NonNull
  public final TextView textview;

  private SendAudioItemLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView playIcon, @NonNull TextView playTime, @NonNull TextView textview) {
    this.rootView = rootView;
    this.playIcon = playIcon;
    this.playTime = playTime;
    this.textview = textview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout type, so callers can use its API on the root without casting.
    return rootView;
  }

  @NonNull
  public static SendAudioItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SendAudioItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; whether it also receives the view depends on
    // attachToParent.
    View root = inflater.inflate(R.layout.send_audio_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendAudioItemLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Order is play_icon, play_time, textview; with play_time absent, id stays at R.id.play_time
    // and textview is not searched.
    missingId: {
      id = R.id.play_icon;
      ImageView playIcon = ViewBindings.findChildViewById(rootView, id);
      if (playIcon == null) {
        break missingId;
      }

      id = R.id.play_time;
      TextView playTime = ViewBindings.findChildViewById(rootView, id);
      if (playTime == null) {
        break missingId;
      }

      id = R.id.textview;
      TextView textview = ViewBindings.findChildViewById(rootView, id);
      if (textview == null) {
        break missingId;
      }

      // Casting fails if the root of the bound tree is any class other than ConstraintLayout.
      return new SendAudioItemLayoutBinding((ConstraintLayout) rootView, playIcon, playTime,
          textview);
    }
    // The message uses the resource name of the ID left in id by the last lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
