/*
 * Binds the view_transcript_find_replace layout to eighteen typed child views. Both inflate
 * variants hand the inflated root to bind, which fetches every child by ID in alphabetical order
 * and stops at the first one missing, throwing with that ID's resource name. Only when all are
 * found does it call the private constructor. The result holds final references only, so callers
 * read views from its fields and getRoot without any further lookup.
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

public final class ViewTranscriptFindReplaceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is assigned once in the constructor and never changes, so it names the same
   * inflated view for the binding's lifetime.
   */
  @NonNull
  public final TextView transcriptReplaceAll;

  /**
   * Typed as EditText, so the layout's view with this ID must be an EditText or a subclass, or
   * bind fails with ClassCastException.
   */
  @NonNull
  public final EditText transcriptReplaceInput;

  @NonNull
  public final TextView transcriptReplaceOne;

  @NonNull
  public final LinearLayout transcriptReplaceRow;

  @NonNull
  public final TextView transcriptReplaceStatus;

  @NonNull
  public final TextView transcriptReplaceUndo;

  @NonNull
  public final LinearLayout transcriptReplaceUndoRow;

  /**
   * ImageView rather than TextView here and for the next and previous controls; changing a
   * widget's class in the layout requires the matching type change in this field, the constructor
   * and bind.
   */
  @NonNull
  public final ImageView transcriptSearchClear;

  @NonNull
  public final TextView transcriptSearchClose;

  @NonNull
  public final TextView transcriptSearchCount;

  @NonNull
  public final LinearLayout transcriptSearchFooter;

  @NonNull
  public final EditText transcriptSearchInput;

  @NonNull
  public final ProgressBar transcriptSearchLoading;

  @NonNull
  public final LinearLayout transcriptSearchMode;

  @NonNull
  public final LinearLayout transcriptSearchNavigation;

  @NonNull
  public final ImageView transcriptSearchNext;

  @NonNull
  public final ImageView transcriptSearchPrev;

  @NonNull
  public final TextView transcriptSearchScope;

  /**
   * Arguments are in the same alphabetical-by-ID order as the fields; several share a type, so
   * swapping two TextView or LinearLayout arguments here or in bind's call would still compile but
   * wire the wrong views.
   */
  private ViewTranscriptFindReplaceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView transcriptReplaceAll, @NonNull EditText transcriptReplaceInput,
      @NonNull TextView transcriptReplaceOne, @NonNull LinearLayout transcriptReplaceRow,
      @NonNull TextView transcriptReplaceStatus, @NonNull TextView transcriptReplaceUndo,
      @NonNull LinearLayout transcriptReplaceUndoRow, @NonNull ImageView transcriptSearchClear,
      @NonNull TextView transcriptSearchClose, @NonNull TextView transcriptSearchCount,
      @NonNull LinearLayout transcriptSearchFooter, @NonNull EditText transcriptSearchInput,
      @NonNull ProgressBar transcriptSearchLoading, @NonNull LinearLayout transcriptSearchMode,
      @NonNull LinearLayout transcriptSearchNavigation, @NonNull ImageView transcriptSearchNext,
      @NonNull ImageView transcriptSearchPrev, @NonNull TextView transcriptSearchScope) {
    this.rootView = rootView;
    this.transcriptReplaceAll = transcriptReplaceAll;
    this.transcriptReplaceInput = transcriptReplaceInput;
    this.transcriptReplaceOne = transcriptReplaceOne;
    this.transcriptReplaceRow = transcriptReplaceRow;
    this.transcriptReplaceStatus = transcriptReplaceStatus;
    this.transcriptReplaceUndo = transcriptReplaceUndo;
    this.transcriptReplaceUndoRow = transcriptReplaceUndoRow;
    this.transcriptSearchClear = transcriptSearchClear;
    this.transcriptSearchClose = transcriptSearchClose;
    this.transcriptSearchCount = transcriptSearchCount;
    this.transcriptSearchFooter = transcriptSearchFooter;
    this.transcriptSearchInput = transcriptSearchInput;
    this.transcriptSearchLoading = transcriptSearchLoading;
    this.transcriptSearchMode = transcriptSearchMode;
    this.transcriptSearchNavigation = transcriptSearchNavigation;
    this.transcriptSearchNext = transcriptSearchNext;
    this.transcriptSearchPrev = transcriptSearchPrev;
    this.transcriptSearchScope = transcriptSearchScope;
  }

  /**
   * Returns the root as LinearLayout, the same object bind received, so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTranscriptFindReplaceBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment; the caller decides where the returned root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTranscriptFindReplaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the call returns the layout's root, not parent, which
    // bind then casts; parent is still passed so the root's layout params suit it.
    View root = inflater.inflate(R.layout.view_transcript_find_replace, parent, false);
    // A true attachToParent with a null parent fails on addView, so attaching needs a real
    // container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTranscriptFindReplaceBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its ID kept for the error message.
    int id;
    // Each lookup overwrites id before it runs, so after a break id holds exactly the child that
    // failed, and later children are never looked up.
    missingId: {
      id = R.id.transcriptReplaceAll;
      TextView transcriptReplaceAll = ViewBindings.findChildViewById(rootView, id);
      if (transcriptReplaceAll == null) {
        break missingId;
      }

      id = R.id.transcriptReplaceInput;
      EditText transcriptReplaceInput = ViewBindings.findChildViewById(rootView, id);
      if (transcriptReplaceInput == null) {
        break missingId;
      }

      id = R.id.transcriptReplaceOne;
      TextView transcriptReplaceOne = ViewBindings.findChildViewById(rootView, id);
      if (transcriptReplaceOne == null) {
        break missingId;
      }

      id = R.id.transcriptReplaceRow;
      LinearLayout transcriptReplaceRow = ViewBindings.findChildViewById(rootView, id);
      if (transcriptReplaceRow == null) {
        break missingId;
      }

      id = R.id.transcriptReplaceStatus;
      TextView transcriptReplaceStatus = ViewBindings.findChildViewById(rootView, id);
      if (transcriptReplaceStatus == null) {
        break missingId;
      }

      id = R.id.transcriptReplaceUndo;
      TextView transcriptReplaceUndo = ViewBindings.findChildViewById(rootView, id);
      if (transcriptReplaceUndo == null) {
        break missingId;
      }

      id = R.id.transcriptReplaceUndoRow;
      LinearLayout transcriptReplaceUndoRow = ViewBindings.findChildViewById(rootView, id);
      if (transcriptReplaceUndoRow == null) {
        break missingId;
      }

      id = R.id.transcriptSearchClear;
      ImageView transcriptSearchClear = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchClear == null) {
        break missingId;
      }

      id = R.id.transcriptSearchClose;
      TextView transcriptSearchClose = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchClose == null) {
        break missingId;
      }

      id = R.id.transcriptSearchCount;
      TextView transcriptSearchCount = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchCount == null) {
        break missingId;
      }

      id = R.id.transcriptSearchFooter;
      LinearLayout transcriptSearchFooter = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchFooter == null) {
        break missingId;
      }

      // The search input is the second EditText; its check sits between the footer and loading
      // lookups only because of alphabetical order, and no lookup depends on another's result.
      id = R.id.transcriptSearchInput;
      EditText transcriptSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchInput == null) {
        break missingId;
      }

      id = R.id.transcriptSearchLoading;
      ProgressBar transcriptSearchLoading = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchLoading == null) {
        break missingId;
      }

      id = R.id.transcriptSearchMode;
      LinearLayout transcriptSearchMode = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchMode == null) {
        break missingId;
      }

      id = R.id.transcriptSearchNavigation;
      LinearLayout transcriptSearchNavigation = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchNavigation == null) {
        break missingId;
      }

      id = R.id.transcriptSearchNext;
      ImageView transcriptSearchNext = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchNext == null) {
        break missingId;
      }

      id = R.id.transcriptSearchPrev;
      ImageView transcriptSearchPrev = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchPrev == null) {
        break missingId;
      }

      id = R.id.transcriptSearchScope;
      TextView transcriptSearchScope = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchScope == null) {
        break missingId;
      }

      // The cast is the last check: a root holding all eighteen children but not itself a
      // LinearLayout still throws, as ClassCastException rather than the missing-view error.
      return new ViewTranscriptFindReplaceBinding((LinearLayout) rootView, transcriptReplaceAll,
          transcriptReplaceInput, transcriptReplaceOne, transcriptReplaceRow,
          transcriptReplaceStatus, transcriptReplaceUndo, transcriptReplaceUndoRow,
          transcriptSearchClear, transcriptSearchClose, transcriptSearchCount,
          transcriptSearchFooter, transcriptSearchInput, transcriptSearchLoading,
          transcriptSearchMode, transcriptSearchNavigation, transcriptSearchNext,
          transcriptSearchPrev, transcriptSearchScope);
    }
    // For example, if transcriptReplaceRow and transcriptSearchScope are both absent, the fourth
    // lookup breaks first, so only transcriptReplaceRow appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
