/*
 * Binds the children of the audio_play_card_layout layout into final typed fields. It has the same
 * four fields, lookup order and failure behaviour as the audio card binding, but it inflates and
 * resolves ids against its own layout. The inflate overloads pass the new root to bind. bind
 * resolves audioTime, markIv, speakerContent and speakerTx, returning a binding only when all four
 * exist under the ConstraintLayout root.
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

public final class AudioPlayCardLayoutBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as ConstraintLayout, so no cast is needed by callers.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView audioTime;

  @NonNull
  public final ImageView markIv;

  @NonNull
  public final TextView speakerContent;

  @NonNull
  public final TextView speakerTx;

  private AudioPlayCardLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView audioTime, @NonNull ImageView markIv, @NonNull TextView speakerContent,
      @NonNull TextView speakerTx) {
    this.rootView = rootView;
    this.audioTime = audioTime;
    this.markIv = markIv;
    this.speakerContent = speakerContent;
    this.speakerTx = speakerTx;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioPlayCardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioPlayCardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the layout root rather than the
    // parent; any parent only contributes layout params.
    View root = inflater.inflate(R.layout.audio_play_card_layout, parent, false);
    // attachToParent true with a null parent makes addView throw, so a parent must be supplied in
    // that case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioPlayCardLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out with id set to that view's id. If several are absent, the
    // earliest in this order, starting with audioTime, is the one reported.
    missingId: {
      id = R.id.audioTime;
      TextView audioTime = ViewBindings.findChildViewById(rootView, id);
      if (audioTime == null) {
        break missingId;
      }

      id = R.id.markIv;
      ImageView markIv = ViewBindings.findChildViewById(rootView, id);
      if (markIv == null) {
        break missingId;
      }

      id = R.id.speakerContent;
      TextView speakerContent = ViewBindings.findChildViewById(rootView, id);
      if (speakerContent == null) {
        break missingId;
      }

      id = R.id.speakerTx;
      TextView speakerTx = ViewBindings.findChildViewById(rootView, id);
      if (speakerTx == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a ConstraintLayout.
      return new AudioPlayCardLayoutBinding((ConstraintLayout) rootView, audioTime, markIv,
          speakerContent, speakerTx);
    }
    // Converts the failing id into its package:type/name form so the NullPointerException message
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
