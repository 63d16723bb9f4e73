/*
 * Binds the views of the audio playback screen layout to typed fields. The inflate overloads build
 * the tree, and bind looks up eleven children by id and then builds the object through the private
 * constructor. A missing child stops binding at the first absent id with an exception naming it.
 * Once built, the object only holds these references, and getRoot and the root field expose the
 * same top-level ConstraintLayout.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;
import com.bravavio.aiows.android.common.view.FigRecordingAudioPlayerView;

/**
 * Declares the ViewBinding relationships for <code>activity_fig_audio_play.xml</code>.
 */
public final class ActivityFigAudioPlayBinding implements ViewBinding {
  /**
   * Top of the inflated tree. It is the same object as the root field, since bind supplies the one
   * cast view for both.
   */
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final MaterialButton cloudDownloadAction;

  @NonNull public final ImageView figAudioPlayBackBtn;

  @NonNull public final FigBackdropView figAudioPlayBackdrop;

  @NonNull public final LinearLayout figAudioPlayContent;

  @NonNull public final ImageView figAudioPlayExportBtn;

  @NonNull public final LinearLayout figAudioPlayHeader;

  @NonNull public final ImageView figAudioPlayMoreBtn;

  @NonNull public final TextView figAudioPlayStatusHint;

  @NonNull public final TextView figAudioPlayTitle;

  @NonNull public final FigRecordingAudioPlayerView figAudioPlayerView;

  @NonNull public final MaterialButton localUploadAction;

  @NonNull public final ConstraintLayout root;

  /**
   * Only bind calls this, and only after every child has been found, so no field is ever null.
   */
  private ActivityFigAudioPlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton cloudDownloadAction, @NonNull ImageView figAudioPlayBackBtn,
      @NonNull FigBackdropView figAudioPlayBackdrop, @NonNull LinearLayout figAudioPlayContent,
      @NonNull ImageView figAudioPlayExportBtn, @NonNull LinearLayout figAudioPlayHeader,
      @NonNull ImageView figAudioPlayMoreBtn, @NonNull TextView figAudioPlayStatusHint,
      @NonNull TextView figAudioPlayTitle, @NonNull FigRecordingAudioPlayerView figAudioPlayerView,
      @NonNull MaterialButton localUploadAction, @NonNull ConstraintLayout root) {
    this.rootView = rootView;
    this.cloudDownloadAction = cloudDownloadAction;
    this.figAudioPlayBackBtn = figAudioPlayBackBtn;
    this.figAudioPlayBackdrop = figAudioPlayBackdrop;
    this.figAudioPlayContent = figAudioPlayContent;
    this.figAudioPlayExportBtn = figAudioPlayExportBtn;
    this.figAudioPlayHeader = figAudioPlayHeader;
    this.figAudioPlayMoreBtn = figAudioPlayMoreBtn;
    this.figAudioPlayStatusHint = figAudioPlayStatusHint;
    this.figAudioPlayTitle = figAudioPlayTitle;
    this.figAudioPlayerView = figAudioPlayerView;
    this.localUploadAction = localUploadAction;
    this.root = root;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root stays detached and the caller adds it to a container itself.
   */
  @NonNull
  public static ActivityFigAudioPlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFigAudioPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the parent only supplies layout parameters
    // here. The explicit addView below attaches the root and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_fig_audio_play, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a view already inflated from this layout; inflate uses it, and it can also be called
   * on its own.
   */
  @NonNull
  public static ActivityFigAudioPlayBinding bind(@NonNull View rootView) {
    int id;
    // Each null lookup breaks to the throw after this block, leaving id set to the view that was
    // missing. With cloudDownloadAction absent, for example, no further ids are checked.
    missingId: {
      id = R.id.cloudDownloadAction;
      // Returns null when no descendant has this id, while a view of another class under this id
      // fails the implicit cast instead.
      MaterialButton cloudDownloadAction = ViewBindings.findChildViewById(rootView, id);
      if (cloudDownloadAction == null) {
        break missingId;
      }

      id = R.id.figAudioPlayBackBtn;
      ImageView figAudioPlayBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (figAudioPlayBackBtn == null) {
        break missingId;
      }

      id = R.id.figAudioPlayBackdrop;
      FigBackdropView figAudioPlayBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (figAudioPlayBackdrop == null) {
        break missingId;
      }

      id = R.id.figAudioPlayContent;
      LinearLayout figAudioPlayContent = ViewBindings.findChildViewById(rootView, id);
      if (figAudioPlayContent == null) {
        break missingId;
      }

      id = R.id.figAudioPlayExportBtn;
      ImageView figAudioPlayExportBtn = ViewBindings.findChildViewById(rootView, id);
      if (figAudioPlayExportBtn == null) {
        break missingId;
      }

      id = R.id.figAudioPlayHeader;
      LinearLayout figAudioPlayHeader = ViewBindings.findChildViewById(rootView, id);
      if (figAudioPlayHeader == null) {
        break missingId;
      }

      id = R.id.figAudioPlayMoreBtn;
      ImageView figAudioPlayMoreBtn = ViewBindings.findChildViewById(rootView, id);
      if (figAudioPlayMoreBtn == null) {
        break missingId;
      }

      id = R.id.figAudioPlayStatusHint;
      TextView figAudioPlayStatusHint = ViewBindings.findChildViewById(rootView, id);
      if (figAudioPlayStatusHint == null) {
        break missingId;
      }

      id = R.id.figAudioPlayTitle;
      TextView figAudioPlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (figAudioPlayTitle == null) {
        break missingId;
      }

      id = R.id.figAudioPlayerView;
      FigRecordingAudioPlayerView figAudioPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (figAudioPlayerView == null) {
        break missingId;
      }

      id = R.id.localUploadAction;
      MaterialButton localUploadAction = ViewBindings.findChildViewById(rootView, id);
      if (localUploadAction == null) {
        break missingId;
      }

      // The root needs no lookup: it is the view passed in, cast to ConstraintLayout, which throws
      // ClassCastException if the layout's top element is anything else.
      ConstraintLayout root = (ConstraintLayout) rootView;

      // Only a pass where all eleven lookups returned a view gets here.
      return new ActivityFigAudioPlayBinding((ConstraintLayout) rootView, cloudDownloadAction,
          figAudioPlayBackBtn, figAudioPlayBackdrop, figAudioPlayContent, figAudioPlayExportBtn,
          figAudioPlayHeader, figAudioPlayMoreBtn, figAudioPlayStatusHint, figAudioPlayTitle,
          figAudioPlayerView, localUploadAction, root);
    }
    // Converts the numeric id into its resource name so the exception message is readable rather
    // than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
