/*
 * Binds the speaker edit explainer bottom sheet, a NestedScrollView containing an action text view
 * and a close image, to two typed public fields. The inflate overloads create the layout,
 * optionally attach it to a parent, and pass the root to bind. bind finds both views in order and
 * throws a NullPointerException naming the first one it cannot locate.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * A view binding for the {@code bottomsheet_fig_speaker_edit_explainer.xml} layout.
 */
public final class BottomsheetFigSpeakerEditExplainerBinding implements ViewBinding {
  /**
   * The layout root, cast in bind, so the top element must be a NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView figSpeakerEditExplainerAction;

  @NonNull
  public final ImageView figSpeakerEditExplainerClose;

  private BottomsheetFigSpeakerEditExplainerBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView figSpeakerEditExplainerAction,
      @NonNull ImageView figSpeakerEditExplainerClose) {
    this.rootView = rootView;
    this.figSpeakerEditExplainerAction = figSpeakerEditExplainerAction;
    this.figSpeakerEditExplainerClose = figSpeakerEditExplainerClose;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomsheetFigSpeakerEditExplainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomsheetFigSpeakerEditExplainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, with parent only supplying
    // layout parameters.
    View root = inflater.inflate(R.layout.bottomsheet_fig_speaker_edit_explainer, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // unchecked.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomsheetFigSpeakerEditExplainerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // figSpeakerEditExplainerAction is checked before figSpeakerEditExplainerClose, so if both are
    // absent the error names the action view.
    missingId: {
      id = R.id.figSpeakerEditExplainerAction;
      TextView figSpeakerEditExplainerAction = ViewBindings.findChildViewById(rootView, id);
      if (figSpeakerEditExplainerAction == null) {
        break missingId;
      }

      id = R.id.figSpeakerEditExplainerClose;
      ImageView figSpeakerEditExplainerClose = ViewBindings.findChildViewById(rootView, id);
      if (figSpeakerEditExplainerClose == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; a root that is not a NestedScrollView fails at
      // this cast with ClassCastException.
      return new BottomsheetFigSpeakerEditExplainerBinding((NestedScrollView) rootView, figSpeakerEditExplainerAction, figSpeakerEditExplainerClose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
