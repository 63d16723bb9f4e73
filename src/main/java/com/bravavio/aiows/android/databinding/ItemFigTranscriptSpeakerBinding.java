/*
 * Binds a transcript speaker entry, a LinearLayout root with seven required children, to typed
 * fields. The children are name, time and body TextViews, an AI badge TextView with a separate
 * FrameLayout target, and edit and wave ImageViews. inflate builds the view and passes it to bind,
 * which resolves every child by ID before constructing the object. A missing child ends in a
 * NullPointerException, so callers never receive a partial binding.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemFigTranscriptSpeakerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView transcriptSpeakerAiBadge;

  /**
   * Declared as a FrameLayout apart from the badge TextView, so the layout must provide both IDs.
   */
  @NonNull
  public final FrameLayout transcriptSpeakerAiBadgeTarget;

  @NonNull
  public final TextView transcriptSpeakerBody;

  @NonNull
  public final ImageView transcriptSpeakerEditIcon;

  @NonNull
  public final TextView transcriptSpeakerName;

  @NonNull
  public final TextView transcriptSpeakerTime;

  @NonNull
  public final ImageView transcriptSpeakerWave;

  private ItemFigTranscriptSpeakerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView transcriptSpeakerAiBadge,
      @NonNull FrameLayout transcriptSpeakerAiBadgeTarget, @NonNull TextView transcriptSpeakerBody,
      @NonNull ImageView transcriptSpeakerEditIcon, @NonNull TextView transcriptSpeakerName,
      @NonNull TextView transcriptSpeakerTime, @NonNull ImageView transcriptSpeakerWave) {
    this.rootView = rootView;
    this.transcriptSpeakerAiBadge = transcriptSpeakerAiBadge;
    this.transcriptSpeakerAiBadgeTarget = transcriptSpeakerAiBadgeTarget;
    this.transcriptSpeakerBody = transcriptSpeakerBody;
    this.transcriptSpeakerEditIcon = transcriptSpeakerEditIcon;
    this.transcriptSpeakerName = transcriptSpeakerName;
    this.transcriptSpeakerTime = transcriptSpeakerTime;
    this.transcriptSpeakerWave = transcriptSpeakerWave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigTranscriptSpeakerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the entry is inflated detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigTranscriptSpeakerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the entry, not the parent, is returned and bound. Attaching is done
    // below only on request, and then parent must not be null.
    View root = inflater.inflate(R.layout.item_fig_transcript_speaker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigTranscriptSpeakerBinding bind(@NonNull View rootView) {
    int id;
    // Each check that finds null breaks out of this block with id left on the child just searched.
    // If all children are present except the edit icon, control skips the name, time and wave
    // lookups and the throw names transcriptSpeakerEditIcon.
    missingId: {
      id = R.id.transcriptSpeakerAiBadge;
      TextView transcriptSpeakerAiBadge = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSpeakerAiBadge == null) {
        break missingId;
      }

      id = R.id.transcriptSpeakerAiBadgeTarget;
      // The lookup result is cast to FrameLayout on assignment, so a view of another class under
      // this ID throws ClassCastException rather than reaching the null check.
      FrameLayout transcriptSpeakerAiBadgeTarget = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSpeakerAiBadgeTarget == null) {
        break missingId;
      }

      id = R.id.transcriptSpeakerBody;
      TextView transcriptSpeakerBody = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSpeakerBody == null) {
        break missingId;
      }

      id = R.id.transcriptSpeakerEditIcon;
      ImageView transcriptSpeakerEditIcon = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSpeakerEditIcon == null) {
        break missingId;
      }

      id = R.id.transcriptSpeakerName;
      TextView transcriptSpeakerName = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSpeakerName == null) {
        break missingId;
      }

      id = R.id.transcriptSpeakerTime;
      TextView transcriptSpeakerTime = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSpeakerTime == null) {
        break missingId;
      }

      id = R.id.transcriptSpeakerWave;
      ImageView transcriptSpeakerWave = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSpeakerWave == null) {
        break missingId;
      }

      // The root cast comes only after all seven lookups succeed, so a root of the wrong type
      // surfaces here as ClassCastException.
      return new ItemFigTranscriptSpeakerBinding((LinearLayout) rootView, transcriptSpeakerAiBadge,
          transcriptSpeakerAiBadgeTarget, transcriptSpeakerBody, transcriptSpeakerEditIcon,
          transcriptSpeakerName, transcriptSpeakerTime, transcriptSpeakerWave);
    }
    // The name is resolved only on this failure path, for example
    // "com.bravavio.aiows.android:id/transcriptSpeakerWave".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
