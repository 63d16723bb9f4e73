/*
 * Gives typed access to the views of the sheet_memory_search layout, a LinearLayout root holding
 * an input field, a results container, a retry text, a scroll view and a status text. Both inflate
 * overloads end in bind, which looks up each id below the root and builds an instance only when
 * all five are found, throwing otherwise. The fields are final, so an instance stays tied to the
 * one view tree it was bound from.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetMemorySearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final LinearLayout searchResults;

  @NonNull
  public final TextView searchRetry;

  @NonNull
  public final NestedScrollView searchScroll;

  @NonNull
  public final TextView searchStatus;

  /**
   * Private, so instances come only from bind, after every lookup has returned a non-null view.
   */
  private SheetMemorySearchBinding(@NonNull LinearLayout rootView, @NonNull EditText searchInput,
      @NonNull LinearLayout searchResults, @NonNull TextView searchRetry,
      @NonNull NestedScrollView searchScroll, @NonNull TextView searchStatus) {
    this.rootView = rootView;
    this.searchInput = searchInput;
    this.searchResults = searchResults;
    this.searchRetry = searchRetry;
    this.searchScroll = searchScroll;
    this.searchStatus = searchStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetMemorySearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater with attach set to false so the root's layout params fit that
   * parent, and the root is then added by hand; passing true with a null parent fails at addView.
   */
  @NonNull
  public static SheetMemorySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_memory_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The id lookups run only below rootView, and the final cast throws ClassCastException unless
   * rootView is a LinearLayout.
   */
  @NonNull
  public static SheetMemorySearchBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchResults;
      LinearLayout searchResults = ViewBindings.findChildViewById(rootView, id);
      if (searchResults == null) {
        break missingId;
      }

      id = R.id.searchRetry;
      TextView searchRetry = ViewBindings.findChildViewById(rootView, id);
      if (searchRetry == null) {
        break missingId;
      }

      id = R.id.searchScroll;
      NestedScrollView searchScroll = ViewBindings.findChildViewById(rootView, id);
      if (searchScroll == null) {
        break missingId;
      }

      id = R.id.searchStatus;
      TextView searchStatus = ViewBindings.findChildViewById(rootView, id);
      if (searchStatus == null) {
        break missingId;
      }

      return new SheetMemorySearchBinding((LinearLayout) rootView, searchInput, searchResults,
          searchRetry, searchScroll, searchStatus);
    }
    // Only reached through a break, with id still holding the first absent view, so a layout
    // lacking both searchRetry and searchScroll reports searchRetry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
