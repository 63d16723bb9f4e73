/*
 * Binds the transcript search bar: a text input, a match count, a loading spinner and clear,
 * close, previous and next icons, all under a LinearLayout root. inflate builds the layout
 * detached, optionally adds it to parent, and calls bind. bind searches below the root for each ID
 * in field-name order, stops at the first ID it cannot find, and reports that ID's resource name.
 * It builds the binding only after all seven are present.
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

public final class ViewFigTranscriptSearchBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView transcriptSearchClear;

  @NonNull
  public final ImageView transcriptSearchClose;

  @NonNull
  public final TextView transcriptSearchCount;

  @NonNull
  public final EditText transcriptSearchInput;

  @NonNull
  public final ProgressBar transcriptSearchLoading;

  @NonNull
  public final ImageView transcriptSearchNext;

  @NonNull
  public final ImageView transcriptSearchPrev;

  private ViewFigTranscriptSearchBarBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView transcriptSearchClear, @NonNull ImageView transcriptSearchClose,
      @NonNull TextView transcriptSearchCount, @NonNull EditText transcriptSearchInput,
      @NonNull ProgressBar transcriptSearchLoading, @NonNull ImageView transcriptSearchNext,
      @NonNull ImageView transcriptSearchPrev) {
    this.rootView = rootView;
    this.transcriptSearchClear = transcriptSearchClear;
    this.transcriptSearchClose = transcriptSearchClose;
    this.transcriptSearchCount = transcriptSearchCount;
    this.transcriptSearchInput = transcriptSearchInput;
    this.transcriptSearchLoading = transcriptSearchLoading;
    this.transcriptSearchNext = transcriptSearchNext;
    this.transcriptSearchPrev = transcriptSearchPrev;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFigTranscriptSearchBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFigTranscriptSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so parent only supplies layout parameters;
    // attaching happens at most once, below.
    View root = inflater.inflate(R.layout.view_fig_transcript_search_bar, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFigTranscriptSearchBarBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup, so the error path can name the one that failed.
    int id;
    missingId: {
      id = R.id.transcriptSearchClear;
      ImageView transcriptSearchClear = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchClear == null) {
        break missingId;
      }

      id = R.id.transcriptSearchClose;
      ImageView transcriptSearchClose = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchClose == null) {
        break missingId;
      }

      id = R.id.transcriptSearchCount;
      TextView transcriptSearchCount = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchCount == null) {
        break missingId;
      }

      id = R.id.transcriptSearchInput;
      // The view under this ID must be an EditText or a subclass of it; otherwise the assignment
      // throws ClassCastException rather than breaking out.
      EditText transcriptSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchInput == null) {
        break missingId;
      }

      id = R.id.transcriptSearchLoading;
      ProgressBar transcriptSearchLoading = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchLoading == null) {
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

      // Reached only when all seven lookups found a view; the root cast happens here, after them.
      return new ViewFigTranscriptSearchBarBinding((LinearLayout) rootView, transcriptSearchClear,
          transcriptSearchClose, transcriptSearchCount, transcriptSearchInput,
          transcriptSearchLoading, transcriptSearchNext, transcriptSearchPrev);
    }
    // For example, a layout without transcriptSearchPrev passes the first six lookups and ends
    // here with a message ending in id/transcriptSearchPrev.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
