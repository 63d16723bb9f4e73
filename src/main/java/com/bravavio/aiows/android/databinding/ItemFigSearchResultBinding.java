/*
 * Binds a search result row, a ConstraintLayout root holding four required TextViews, to typed
 * fields. inflate creates the row and passes it to bind, which looks each child up by ID and
 * builds the object only when all are found. searchResultRoot and the private root are the same
 * view.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemFigSearchResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView searchResultMeta;

  @NonNull
  public final TextView searchResultOriginalMatch;

  @NonNull
  public final ConstraintLayout searchResultRoot;

  @NonNull
  public final TextView searchResultSnippet;

  @NonNull
  public final TextView searchResultTitle;

  private ItemFigSearchResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView searchResultMeta, @NonNull TextView searchResultOriginalMatch,
      @NonNull ConstraintLayout searchResultRoot, @NonNull TextView searchResultSnippet,
      @NonNull TextView searchResultTitle) {
    this.rootView = rootView;
    this.searchResultMeta = searchResultMeta;
    this.searchResultOriginalMatch = searchResultOriginalMatch;
    this.searchResultRoot = searchResultRoot;
    this.searchResultSnippet = searchResultSnippet;
    this.searchResultTitle = searchResultTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the inflated row itself, because with attach set to
    // true LayoutInflater returns the parent instead; parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_fig_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigSearchResultBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below, with id still
    // holding the ID just searched. Lookups run in the order shown, so if meta and title were both
    // absent, only meta is named.
    missingId: {
      id = R.id.searchResultMeta;
      TextView searchResultMeta = ViewBindings.findChildViewById(rootView, id);
      if (searchResultMeta == null) {
        break missingId;
      }

      id = R.id.searchResultOriginalMatch;
      TextView searchResultOriginalMatch = ViewBindings.findChildViewById(rootView, id);
      if (searchResultOriginalMatch == null) {
        break missingId;
      }

      // The root comes from a cast rather than a lookup because findChildViewById searches below
      // rootView, not rootView itself. A root of another type throws ClassCastException here, and
      // only after meta and originalMatch were found.
      ConstraintLayout searchResultRoot = (ConstraintLayout) rootView;

      id = R.id.searchResultSnippet;
      TextView searchResultSnippet = ViewBindings.findChildViewById(rootView, id);
      if (searchResultSnippet == null) {
        break missingId;
      }

      id = R.id.searchResultTitle;
      TextView searchResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchResultTitle == null) {
        break missingId;
      }

      return new ItemFigSearchResultBinding((ConstraintLayout) rootView, searchResultMeta,
          searchResultOriginalMatch, searchResultRoot, searchResultSnippet, searchResultTitle);
    }
    // Resolved only on failure. For example, the message reads "Missing required view with ID:
    // com.bravavio.aiows.android:id/searchResultMeta".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
