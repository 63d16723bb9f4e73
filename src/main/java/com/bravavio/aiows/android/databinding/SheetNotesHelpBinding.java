/*
 * Gives typed access to the sheet_notes_help layout, a LinearLayout root with a done button, a
 * scroll view, an open text and two parallel sets of six text views, one under the notesHelpNotes
 * prefix and one under notesHelpTasks, each with a title, a source and create and use title and
 * body pairs. inflate builds the tree and passes its root to bind, which resolves all fifteen ids
 * or throws naming the first absent one. Instances exist only after every view was found, so no
 * public field is ever null.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetNotesHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as AppCompatButton; if the view found under this id is of another type, the assignment
   * in bind throws ClassCastException.
   */
  @NonNull
  public final AppCompatButton notesHelpDone;

  /**
   * The notes set: title, source, and create and use sections each split into a title and a body
   * text view.
   */
  @NonNull
  public final TextView notesHelpNotesCreateBody;

  @NonNull
  public final TextView notesHelpNotesCreateTitle;

  @NonNull
  public final TextView notesHelpNotesSource;

  @NonNull
  public final TextView notesHelpNotesTitle;

  @NonNull
  public final TextView notesHelpNotesUseBody;

  @NonNull
  public final TextView notesHelpNotesUseTitle;

  @NonNull
  public final TextView notesHelpOpen;

  /**
   * The scroll view is bound as a field of its own, so a caller can scroll it without searching
   * the tree.
   */
  @NonNull
  public final NestedScrollView notesHelpScroll;

  /**
   * The tasks set mirrors the notes set with the same six suffixes.
   */
  @NonNull
  public final TextView notesHelpTasksCreateBody;

  @NonNull
  public final TextView notesHelpTasksCreateTitle;

  @NonNull
  public final TextView notesHelpTasksSource;

  @NonNull
  public final TextView notesHelpTasksTitle;

  @NonNull
  public final TextView notesHelpTasksUseBody;

  @NonNull
  public final TextView notesHelpTasksUseTitle;

  /**
   * Private and called only from bind; the fifteen view arguments follow the same alphabetical
   * order as the fields.
   */
  private SheetNotesHelpBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton notesHelpDone, @NonNull TextView notesHelpNotesCreateBody,
      @NonNull TextView notesHelpNotesCreateTitle, @NonNull TextView notesHelpNotesSource,
      @NonNull TextView notesHelpNotesTitle, @NonNull TextView notesHelpNotesUseBody,
      @NonNull TextView notesHelpNotesUseTitle, @NonNull TextView notesHelpOpen,
      @NonNull NestedScrollView notesHelpScroll, @NonNull TextView notesHelpTasksCreateBody,
      @NonNull TextView notesHelpTasksCreateTitle, @NonNull TextView notesHelpTasksSource,
      @NonNull TextView notesHelpTasksTitle, @NonNull TextView notesHelpTasksUseBody,
      @NonNull TextView notesHelpTasksUseTitle) {
    this.rootView = rootView;
    this.notesHelpDone = notesHelpDone;
    this.notesHelpNotesCreateBody = notesHelpNotesCreateBody;
    this.notesHelpNotesCreateTitle = notesHelpNotesCreateTitle;
    this.notesHelpNotesSource = notesHelpNotesSource;
    this.notesHelpNotesTitle = notesHelpNotesTitle;
    this.notesHelpNotesUseBody = notesHelpNotesUseBody;
    this.notesHelpNotesUseTitle = notesHelpNotesUseTitle;
    this.notesHelpOpen = notesHelpOpen;
    this.notesHelpScroll = notesHelpScroll;
    this.notesHelpTasksCreateBody = notesHelpTasksCreateBody;
    this.notesHelpTasksCreateTitle = notesHelpTasksCreateTitle;
    this.notesHelpTasksSource = notesHelpTasksSource;
    this.notesHelpTasksTitle = notesHelpTasksTitle;
    this.notesHelpTasksUseBody = notesHelpTasksUseBody;
    this.notesHelpTasksUseTitle = notesHelpTasksUseTitle;
  }

  /**
   * Returns the LinearLayout passed to bind, narrowing the ViewBinding return type so callers need
   * no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent: the root is not attached and gets no container layout params.
   */
  @NonNull
  public static SheetNotesHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetNotesHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent without attaching so layout params match it; the root is added below
    // only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.sheet_notes_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of a sheet_notes_help tree or one with the same ids, since ids are
   * searched only below it.
   */
  @NonNull
  public static SheetNotesHelpBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    // Fifteen lookups run in alphabetical id order; the first null one breaks out, so later ids
    // are never looked up and a second absent view goes unreported.
    missingId: {
      id = R.id.notesHelpDone;
      AppCompatButton notesHelpDone = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpDone == null) {
        break missingId;
      }

      id = R.id.notesHelpNotesCreateBody;
      TextView notesHelpNotesCreateBody = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpNotesCreateBody == null) {
        break missingId;
      }

      id = R.id.notesHelpNotesCreateTitle;
      TextView notesHelpNotesCreateTitle = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpNotesCreateTitle == null) {
        break missingId;
      }

      id = R.id.notesHelpNotesSource;
      TextView notesHelpNotesSource = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpNotesSource == null) {
        break missingId;
      }

      id = R.id.notesHelpNotesTitle;
      TextView notesHelpNotesTitle = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpNotesTitle == null) {
        break missingId;
      }

      id = R.id.notesHelpNotesUseBody;
      TextView notesHelpNotesUseBody = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpNotesUseBody == null) {
        break missingId;
      }

      id = R.id.notesHelpNotesUseTitle;
      TextView notesHelpNotesUseTitle = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpNotesUseTitle == null) {
        break missingId;
      }

      id = R.id.notesHelpOpen;
      TextView notesHelpOpen = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpOpen == null) {
        break missingId;
      }

      id = R.id.notesHelpScroll;
      NestedScrollView notesHelpScroll = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpScroll == null) {
        break missingId;
      }

      id = R.id.notesHelpTasksCreateBody;
      TextView notesHelpTasksCreateBody = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpTasksCreateBody == null) {
        break missingId;
      }

      id = R.id.notesHelpTasksCreateTitle;
      TextView notesHelpTasksCreateTitle = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpTasksCreateTitle == null) {
        break missingId;
      }

      id = R.id.notesHelpTasksSource;
      TextView notesHelpTasksSource = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpTasksSource == null) {
        break missingId;
      }

      id = R.id.notesHelpTasksTitle;
      TextView notesHelpTasksTitle = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpTasksTitle == null) {
        break missingId;
      }

      id = R.id.notesHelpTasksUseBody;
      TextView notesHelpTasksUseBody = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpTasksUseBody == null) {
        break missingId;
      }

      id = R.id.notesHelpTasksUseTitle;
      TextView notesHelpTasksUseTitle = ViewBindings.findChildViewById(rootView, id);
      if (notesHelpTasksUseTitle == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded; the cast throws ClassCastException unless
      // rootView is a LinearLayout.
      return new SheetNotesHelpBinding((LinearLayout) rootView, notesHelpDone,
          notesHelpNotesCreateBody, notesHelpNotesCreateTitle, notesHelpNotesSource,
          notesHelpNotesTitle, notesHelpNotesUseBody, notesHelpNotesUseTitle, notesHelpOpen,
          notesHelpScroll, notesHelpTasksCreateBody, notesHelpTasksCreateTitle, notesHelpTasksSource,
          notesHelpTasksTitle, notesHelpTasksUseBody, notesHelpTasksUseTitle);
    }
    // For a layout without notesHelpOpen, id is still R.id.notesHelpOpen here and the message ends
    // with that entry's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
