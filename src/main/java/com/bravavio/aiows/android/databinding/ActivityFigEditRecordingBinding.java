/*
 * Binds the recording-editor screen layout to typed fields, including a nested binding for an
 * included find/replace panel. inflate builds the tree and calls bind, which looks up eight
 * children by id in a fixed order. bind hands the panel's view to that panel binding's own bind
 * and stores everything through the private constructor. The first missing id ends binding with an
 * exception naming it.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;
import com.bravavio.aiows.android.common.view.FigRecordingAudioPlayerView;

public final class ActivityFigEditRecordingBinding implements ViewBinding {
  /**
   * Same object as the root field; getRoot returns it.
   */
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final FigBackdropView editRecordingBackdrop;

  @NonNull public final MaterialButton editRecordingCancel;

  @NonNull public final LinearLayout editRecordingHeader;

  @NonNull public final RecyclerView editRecordingList;

  @NonNull public final FigRecordingAudioPlayerView editRecordingPlayer;

  @NonNull public final MaterialButton editRecordingSave;

  @NonNull public final ImageView editRecordingSearch;

  /**
   * Binding of the included find/replace panel.
   */
  @NonNull public final ViewTranscriptFindReplaceBinding editRecordingSearchBar;

  @NonNull public final ConstraintLayout root;

  /**
   * Only bind creates instances, after all lookups succeed, so every field is set.
   */
  private ActivityFigEditRecordingBinding(@NonNull ConstraintLayout rootView,
      @NonNull FigBackdropView editRecordingBackdrop, @NonNull MaterialButton editRecordingCancel,
      @NonNull LinearLayout editRecordingHeader, @NonNull RecyclerView editRecordingList,
      @NonNull FigRecordingAudioPlayerView editRecordingPlayer,
      @NonNull MaterialButton editRecordingSave, @NonNull ImageView editRecordingSearch,
      @NonNull ViewTranscriptFindReplaceBinding editRecordingSearchBar,
      @NonNull ConstraintLayout root) {
    this.rootView = rootView;
    this.editRecordingBackdrop = editRecordingBackdrop;
    this.editRecordingCancel = editRecordingCancel;
    this.editRecordingHeader = editRecordingHeader;
    this.editRecordingList = editRecordingList;
    this.editRecordingPlayer = editRecordingPlayer;
    this.editRecordingSave = editRecordingSave;
    this.editRecordingSearch = editRecordingSearch;
    this.editRecordingSearchBar = editRecordingSearchBar;
    this.root = root;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFigEditRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFigEditRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when attachToParent is true. A given parent shapes the
    // root's layout parameters, and addView below does the attaching, which requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_fig_edit_recording, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFigEditRecordingBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out to the throw, with id left at the first id that was not found.
    missingId: {
      id = R.id.editRecordingBackdrop;
      FigBackdropView editRecordingBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (editRecordingBackdrop == null) {
        break missingId;
      }

      id = R.id.editRecordingCancel;
      MaterialButton editRecordingCancel = ViewBindings.findChildViewById(rootView, id);
      if (editRecordingCancel == null) {
        break missingId;
      }

      id = R.id.editRecordingHeader;
      LinearLayout editRecordingHeader = ViewBindings.findChildViewById(rootView, id);
      if (editRecordingHeader == null) {
        break missingId;
      }

      id = R.id.editRecordingList;
      RecyclerView editRecordingList = ViewBindings.findChildViewById(rootView, id);
      if (editRecordingList == null) {
        break missingId;
      }

      id = R.id.editRecordingPlayer;
      FigRecordingAudioPlayerView editRecordingPlayer = ViewBindings.findChildViewById(rootView, id);
      if (editRecordingPlayer == null) {
        break missingId;
      }

      id = R.id.editRecordingSave;
      MaterialButton editRecordingSave = ViewBindings.findChildViewById(rootView, id);
      if (editRecordingSave == null) {
        break missingId;
      }

      id = R.id.editRecordingSearch;
      ImageView editRecordingSearch = ViewBindings.findChildViewById(rootView, id);
      if (editRecordingSearch == null) {
        break missingId;
      }

      id = R.id.editRecordingSearchBar;
      // Declared as a plain View because the included layout's root is only checked here and then
      // wrapped by its own binding class, rather than kept as a widget field.
      View editRecordingSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (editRecordingSearchBar == null) {
        break missingId;
      }
      // Binding the panel's inner views is delegated to ViewTranscriptFindReplaceBinding.bind;
      // this method only checks that the included root exists.
      ViewTranscriptFindReplaceBinding binding_editRecordingSearchBar = ViewTranscriptFindReplaceBinding.bind(editRecordingSearchBar);

      // The root view itself, cast, so root and rootView are the same object.
      ConstraintLayout root = (ConstraintLayout) rootView;

      return new ActivityFigEditRecordingBinding((ConstraintLayout) rootView,
          editRecordingBackdrop, editRecordingCancel, editRecordingHeader, editRecordingList,
          editRecordingPlayer, editRecordingSave, editRecordingSearch, binding_editRecordingSearchBar,
          root);
    }
    // Names the missing id in the message. For example, without editRecordingList the lookups stop
    // there, and the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
