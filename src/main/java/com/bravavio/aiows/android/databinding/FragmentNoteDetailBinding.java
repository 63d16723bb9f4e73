/*
 * Binds the four required children of the fragment_note_detail layout, whose root is a
 * FrameLayout, to final fields. Both inflate methods end in bind, which looks the ids up in order
 * and throws a NullPointerException naming the first one it cannot find.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * Built only by bind, so contentScroll, emptyHint, noteContent and noteTitle are always views from
 * the same tree as getRoot().
 */
public final class FragmentNoteDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final NestedScrollView contentScroll;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final TextView noteContent;

  @NonNull
  public final TextView noteTitle;

  private FragmentNoteDetailBinding(@NonNull FrameLayout rootView,
      @NonNull NestedScrollView contentScroll, @NonNull TextView emptyHint,
      @NonNull TextView noteContent, @NonNull TextView noteTitle) {
    this.rootView = rootView;
    this.contentScroll = contentScroll;
    this.emptyHint = emptyHint;
    this.noteContent = noteContent;
    this.noteTitle = noteTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNoteDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNoteDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and attached by hand afterwards, so the view passed to bind is the
    // layout root; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_note_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNoteDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id on the missing view; a layout
    // without noteTitle reaches the throw with id equal to R.id.noteTitle.
    missingId: {
      id = R.id.contentScroll;
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.emptyHint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.noteContent;
      TextView noteContent = ViewBindings.findChildViewById(rootView, id);
      if (noteContent == null) {
        break missingId;
      }

      id = R.id.noteTitle;
      TextView noteTitle = ViewBindings.findChildViewById(rootView, id);
      if (noteTitle == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException after all four
      // lookups pass.
      return new FragmentNoteDetailBinding((FrameLayout) rootView, contentScroll, emptyHint,
          noteContent, noteTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
