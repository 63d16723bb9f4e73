/*
 * Binds popup_fig_speaker_info, exposing its title and body text views and a LinearLayout of
 * sections. inflate creates the tree, optionally adds it to a parent, and passes it to bind; bind
 * looks up body, sections and title in that order and builds the instance only when all three
 * exist. The first child not found is reported by resource name in a NullPointerException.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class PopupFigSpeakerInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView figSpeakerInfoBody;

  /**
   * Being a LinearLayout, this container exposes addView and removeAllViews to whatever code fills
   * in the sections.
   */
  @NonNull
  public final LinearLayout figSpeakerInfoSections;

  @NonNull
  public final TextView figSpeakerInfoTitle;

  private PopupFigSpeakerInfoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView figSpeakerInfoBody, @NonNull LinearLayout figSpeakerInfoSections,
      @NonNull TextView figSpeakerInfoTitle) {
    this.rootView = rootView;
    this.figSpeakerInfoBody = figSpeakerInfoBody;
    this.figSpeakerInfoSections = figSpeakerInfoSections;
    this.figSpeakerInfoTitle = figSpeakerInfoTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupFigSpeakerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and no attach, so the result is
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupFigSpeakerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; attaching is done separately so bind receives the
    // inflated root rather than the parent.
    View root = inflater.inflate(R.layout.popup_fig_speaker_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupFigSpeakerInfoBinding bind(@NonNull View rootView) {
    int id;
    // With body present but sections missing, id is left at R.id.figSpeakerInfoSections and the
    // title is never looked up.
    missingId: {
      id = R.id.figSpeakerInfoBody;
      TextView figSpeakerInfoBody = ViewBindings.findChildViewById(rootView, id);
      if (figSpeakerInfoBody == null) {
        break missingId;
      }

      id = R.id.figSpeakerInfoSections;
      LinearLayout figSpeakerInfoSections = ViewBindings.findChildViewById(rootView, id);
      if (figSpeakerInfoSections == null) {
        break missingId;
      }

      id = R.id.figSpeakerInfoTitle;
      TextView figSpeakerInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (figSpeakerInfoTitle == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayout; any other root type throws here.
      return new PopupFigSpeakerInfoBinding((LinearLayout) rootView, figSpeakerInfoBody,
          figSpeakerInfoSections, figSpeakerInfoTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
