/*
 * Gives typed access to the sheet_note_editor layout: a LinearLayout root with title and body
 * EditText fields, save and cancel MaterialButtons and an error text view. inflate builds the
 * tree, bind resolves all five ids below its root or throws naming the first absent one, and the
 * resulting instance keeps final references for as long as the caller holds it.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

public final class SheetNoteEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText noteEditBody;

  /**
   * The buttons are typed as MaterialButton from the Material Components library, so callers get
   * its methods without casting.
   */
  @NonNull
  public final MaterialButton noteEditCancel;

  @NonNull
  public final TextView noteEditError;

  @NonNull
  public final MaterialButton noteEditSave;

  @NonNull
  public final EditText noteEditTitle;

  private SheetNoteEditorBinding(@NonNull LinearLayout rootView, @NonNull EditText noteEditBody,
      @NonNull MaterialButton noteEditCancel, @NonNull TextView noteEditError,
      @NonNull MaterialButton noteEditSave, @NonNull EditText noteEditTitle) {
    this.rootView = rootView;
    this.noteEditBody = noteEditBody;
    this.noteEditCancel = noteEditCancel;
    this.noteEditError = noteEditError;
    this.noteEditSave = noteEditSave;
    this.noteEditTitle = noteEditTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is used, so the root is neither attached nor given a container's layout params.
   */
  @NonNull
  public static SheetNoteEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetNoteEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true adds the root after inflation and requires a non-null parent.
    View root = inflater.inflate(R.layout.sheet_note_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetNoteEditorBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    // Order of checks is noteEditBody, noteEditCancel, noteEditError, noteEditSave, noteEditTitle;
    // with body and title both absent, body is the one reported.
    missingId: {
      id = R.id.noteEditBody;
      EditText noteEditBody = ViewBindings.findChildViewById(rootView, id);
      if (noteEditBody == null) {
        break missingId;
      }

      id = R.id.noteEditCancel;
      MaterialButton noteEditCancel = ViewBindings.findChildViewById(rootView, id);
      if (noteEditCancel == null) {
        break missingId;
      }

      id = R.id.noteEditError;
      TextView noteEditError = ViewBindings.findChildViewById(rootView, id);
      if (noteEditError == null) {
        break missingId;
      }

      id = R.id.noteEditSave;
      MaterialButton noteEditSave = ViewBindings.findChildViewById(rootView, id);
      if (noteEditSave == null) {
        break missingId;
      }

      id = R.id.noteEditTitle;
      EditText noteEditTitle = ViewBindings.findChildViewById(rootView, id);
      if (noteEditTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a LinearLayout.
      return new SheetNoteEditorBinding((LinearLayout) rootView, noteEditBody, noteEditCancel,
          noteEditError, noteEditSave, noteEditTitle);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
