/*
 * Binds the views of the sheet_recording_more_actions layout, whose root is a NestedScrollView.
 * Both inflate overloads end in bind, which looks up twelve required children by id and stops at
 * the first one that is absent. An instance is built only when every lookup succeeds, so callers
 * can read the public final fields directly instead of searching the tree again. The constructor
 * is private, so these static factories are the only way to get an instance.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetRecordingMoreActionsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView recordingMoreAiNoteGeneration;

  @NonNull
  public final TextView recordingMoreDelete;

  @NonNull
  public final LinearLayout recordingMoreExportList;

  @NonNull
  public final TextView recordingMoreFindTranscript;

  /**
   * The retranscribe entry is bound as four separate fields: this LinearLayout and the icon, state
   * and title views below. Each one can be updated on its own.
   */
  @NonNull
  public final LinearLayout recordingMoreRetranscribe;

  @NonNull
  public final ImageView recordingMoreRetranscribeIcon;

  @NonNull
  public final TextView recordingMoreRetranscribeState;

  @NonNull
  public final TextView recordingMoreRetranscribeTitle;

  @NonNull
  public final TextView recordingMoreShare;

  @NonNull
  public final TextView recordingMoreSubtitle;

  @NonNull
  public final TextView recordingMoreTitle;

  @NonNull
  public final TextView recordingMoreTranslation;

  /**
   * Only bind calls this, and only after all twelve lookups found a view, so no field is ever null
   * for the life of the binding.
   */
  private SheetRecordingMoreActionsBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView recordingMoreAiNoteGeneration, @NonNull TextView recordingMoreDelete,
      @NonNull LinearLayout recordingMoreExportList, @NonNull TextView recordingMoreFindTranscript,
      @NonNull LinearLayout recordingMoreRetranscribe,
      @NonNull ImageView recordingMoreRetranscribeIcon,
      @NonNull TextView recordingMoreRetranscribeState,
      @NonNull TextView recordingMoreRetranscribeTitle, @NonNull TextView recordingMoreShare,
      @NonNull TextView recordingMoreSubtitle, @NonNull TextView recordingMoreTitle,
      @NonNull TextView recordingMoreTranslation) {
    this.rootView = rootView;
    this.recordingMoreAiNoteGeneration = recordingMoreAiNoteGeneration;
    this.recordingMoreDelete = recordingMoreDelete;
    this.recordingMoreExportList = recordingMoreExportList;
    this.recordingMoreFindTranscript = recordingMoreFindTranscript;
    this.recordingMoreRetranscribe = recordingMoreRetranscribe;
    this.recordingMoreRetranscribeIcon = recordingMoreRetranscribeIcon;
    this.recordingMoreRetranscribeState = recordingMoreRetranscribeState;
    this.recordingMoreRetranscribeTitle = recordingMoreRetranscribeTitle;
    this.recordingMoreShare = recordingMoreShare;
    this.recordingMoreSubtitle = recordingMoreSubtitle;
    this.recordingMoreTitle = recordingMoreTitle;
    this.recordingMoreTranslation = recordingMoreTranslation;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the inflater has no parent to create layout params from, and nothing is
   * attached. The caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static SheetRecordingMoreActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetRecordingMoreActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent only supplies layout params, and attaching is
    // done below with addView, so this call returns the sheet root that bind expects rather than
    // the parent.
    View root = inflater.inflate(R.layout.sheet_recording_more_actions, parent, false);
    // A true attachToParent needs a non-null parent. The root is appended as the parent's last
    // child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view inflated from this layout, whether it came from the overloads above or from
   * elsewhere. It never inflates anything itself.
   */
  @NonNull
  public static SheetRecordingMoreActionsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so the first missing view can be reported.
    int id;
    // A failed lookup breaks out of this labelled block, skipping the constructor call and landing
    // at the throw. For example, if recordingMoreDelete is absent, the AI note lookup has already
    // passed, id holds R.id.recordingMoreDelete, and the ids after it are never checked.
    missingId: {
      id = R.id.recordingMoreAiNoteGeneration;
      // The lookup's generic result is assigned to TextView. If a view with this id has another
      // class, bind fails here with ClassCastException instead of failing later when the view is
      // used.
      TextView recordingMoreAiNoteGeneration = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreAiNoteGeneration == null) {
        break missingId;
      }

      id = R.id.recordingMoreDelete;
      TextView recordingMoreDelete = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreDelete == null) {
        break missingId;
      }

      id = R.id.recordingMoreExportList;
      LinearLayout recordingMoreExportList = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreExportList == null) {
        break missingId;
      }

      id = R.id.recordingMoreFindTranscript;
      TextView recordingMoreFindTranscript = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreFindTranscript == null) {
        break missingId;
      }

      id = R.id.recordingMoreRetranscribe;
      LinearLayout recordingMoreRetranscribe = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreRetranscribe == null) {
        break missingId;
      }

      id = R.id.recordingMoreRetranscribeIcon;
      ImageView recordingMoreRetranscribeIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreRetranscribeIcon == null) {
        break missingId;
      }

      id = R.id.recordingMoreRetranscribeState;
      TextView recordingMoreRetranscribeState = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreRetranscribeState == null) {
        break missingId;
      }

      id = R.id.recordingMoreRetranscribeTitle;
      TextView recordingMoreRetranscribeTitle = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreRetranscribeTitle == null) {
        break missingId;
      }

      id = R.id.recordingMoreShare;
      TextView recordingMoreShare = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreShare == null) {
        break missingId;
      }

      id = R.id.recordingMoreSubtitle;
      TextView recordingMoreSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreSubtitle == null) {
        break missingId;
      }

      id = R.id.recordingMoreTitle;
      TextView recordingMoreTitle = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreTitle == null) {
        break missingId;
      }

      id = R.id.recordingMoreTranslation;
      TextView recordingMoreTranslation = ViewBindings.findChildViewById(rootView, id);
      if (recordingMoreTranslation == null) {
        break missingId;
      }

      // The cast requires rootView to be a NestedScrollView. Any other root type throws
      // ClassCastException even when all twelve children exist.
      return new SheetRecordingMoreActionsBinding((NestedScrollView) rootView,
          recordingMoreAiNoteGeneration, recordingMoreDelete, recordingMoreExportList,
          recordingMoreFindTranscript, recordingMoreRetranscribe, recordingMoreRetranscribeIcon,
          recordingMoreRetranscribeState, recordingMoreRetranscribeTitle, recordingMoreShare,
          recordingMoreSubtitle, recordingMoreTitle, recordingMoreTranslation);
    }
    // Reached only through a break. getResourceName turns the saved int into its package:id/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is reported as an unchecked NullPointerException, which propagates out of bind and
    // both inflate overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
