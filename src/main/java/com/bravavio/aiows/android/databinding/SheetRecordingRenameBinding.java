/*
 * Binds the sheet_recording_rename layout, rooted at a LinearLayout, to four required child views.
 * inflate creates the views and passes the root to bind. bind resolves each id in turn and returns
 * a binding only when every view is present; otherwise it throws, naming the first id it could not
 * find.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetRecordingRenameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView recordingRenameClose;

  @NonNull
  public final EditText recordingRenameInput;

  @NonNull
  public final ProgressBar recordingRenameProgress;

  @NonNull
  public final TextView recordingRenameSave;

  /**
   * Reached only from bind after all four lookups succeeded, so every field is non-null.
   */
  private SheetRecordingRenameBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView recordingRenameClose, @NonNull EditText recordingRenameInput,
      @NonNull ProgressBar recordingRenameProgress, @NonNull TextView recordingRenameSave) {
    this.rootView = rootView;
    this.recordingRenameClose = recordingRenameClose;
    this.recordingRenameInput = recordingRenameInput;
    this.recordingRenameProgress = recordingRenameProgress;
    this.recordingRenameSave = recordingRenameSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so root layout params from the parent are not applied and the
   * caller must attach getRoot() itself.
   */
  @NonNull
  public static SheetRecordingRenameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetRecordingRenameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the sheet root, not the parent, is returned. Attaching is
    // done separately below when requested.
    View root = inflater.inflate(R.layout.sheet_recording_rename, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field-name order: close, input, progress, save. If input is missing, id still
   * holds R.id.recordingRenameInput when the block is left, and progress and save are never looked
   * up.
   */
  @NonNull
  public static SheetRecordingRenameBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.recordingRenameClose;
      ImageView recordingRenameClose = ViewBindings.findChildViewById(rootView, id);
      if (recordingRenameClose == null) {
        break missingId;
      }

      id = R.id.recordingRenameInput;
      // Assigning to EditText makes a wrongly typed view with this id fail here with
      // ClassCastException.
      EditText recordingRenameInput = ViewBindings.findChildViewById(rootView, id);
      if (recordingRenameInput == null) {
        break missingId;
      }

      id = R.id.recordingRenameProgress;
      ProgressBar recordingRenameProgress = ViewBindings.findChildViewById(rootView, id);
      if (recordingRenameProgress == null) {
        break missingId;
      }

      id = R.id.recordingRenameSave;
      TextView recordingRenameSave = ViewBindings.findChildViewById(rootView, id);
      if (recordingRenameSave == null) {
        break missingId;
      }

      // The cast requires the passed root to be a LinearLayout.
      return new SheetRecordingRenameBinding((LinearLayout) rootView, recordingRenameClose,
          recordingRenameInput, recordingRenameProgress, recordingRenameSave);
    }
    // getResourceName converts the id of the first absent view into a readable name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
