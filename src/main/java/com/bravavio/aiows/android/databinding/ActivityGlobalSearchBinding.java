/*
 * Binds the activity_global_search layout to typed, final view references so callers reach each
 * view without their own lookups. inflate builds the layout and hands its root to bind. bind looks
 * up every required child by id in a fixed order, then either builds the binding through the
 * private constructor or throws on the first id it cannot find. The root must be a
 * ConstraintLayout and is exposed twice, through getRoot() and as searchRoot. Once built, the
 * binding holds nothing but these references.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityGlobalSearchBinding implements ViewBinding {
  /**
   * Same object as searchRoot, handed out through getRoot() to meet the ViewBinding contract.
   */
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final LinearLayout searchAskHera;

  @NonNull public final TextView searchAskHeraLabel;

  @NonNull public final FigBackdropView searchBackdrop;

  @NonNull public final TextView searchCancel;

  @NonNull public final ImageView searchClear;

  @NonNull public final LinearLayout searchEmptyPanel;

  @NonNull public final LinearLayout searchFailedPanel;

  @NonNull public final TextView searchFailedText;

  @NonNull public final ConstraintLayout searchField;

  @NonNull public final ImageView searchFieldIcon;

  @NonNull public final View searchFilterDot;

  @NonNull public final FrameLayout searchFilterEntry;

  @NonNull public final EditText searchInput;

  @NonNull public final LinearLayout searchLoadingPanel;

  @NonNull public final RecyclerView searchResults;

  @NonNull public final TextView searchRetry;

  @NonNull public final ConstraintLayout searchRoot;

  @NonNull public final ConstraintLayout searchToolbar;

  /**
   * Private, so bind is the only way to get an instance; bind has already checked every argument
   * for null, and the fields never change once set.
   */
  private ActivityGlobalSearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout searchAskHera, @NonNull TextView searchAskHeraLabel,
      @NonNull FigBackdropView searchBackdrop, @NonNull TextView searchCancel,
      @NonNull ImageView searchClear, @NonNull LinearLayout searchEmptyPanel,
      @NonNull LinearLayout searchFailedPanel, @NonNull TextView searchFailedText,
      @NonNull ConstraintLayout searchField, @NonNull ImageView searchFieldIcon,
      @NonNull View searchFilterDot, @NonNull FrameLayout searchFilterEntry,
      @NonNull EditText searchInput, @NonNull LinearLayout searchLoadingPanel,
      @NonNull RecyclerView searchResults, @NonNull TextView searchRetry,
      @NonNull ConstraintLayout searchRoot, @NonNull ConstraintLayout searchToolbar) {
    this.rootView = rootView;
    this.searchAskHera = searchAskHera;
    this.searchAskHeraLabel = searchAskHeraLabel;
    this.searchBackdrop = searchBackdrop;
    this.searchCancel = searchCancel;
    this.searchClear = searchClear;
    this.searchEmptyPanel = searchEmptyPanel;
    this.searchFailedPanel = searchFailedPanel;
    this.searchFailedText = searchFailedText;
    this.searchField = searchField;
    this.searchFieldIcon = searchFieldIcon;
    this.searchFilterDot = searchFilterDot;
    this.searchFilterEntry = searchFilterEntry;
    this.searchInput = searchInput;
    this.searchLoadingPanel = searchLoadingPanel;
    this.searchResults = searchResults;
    this.searchRetry = searchRetry;
    this.searchRoot = searchRoot;
    this.searchToolbar = searchToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGlobalSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes have nothing to be read against, and the
    // caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGlobalSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater returns the layout root rather than the parent; a given
    // parent still supplies layout params for the root, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_global_search, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGlobalSearchBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Reaching the return inside this block means every view was found; any break jumps past it to
    // the error path with id still holding the id that failed. Ids are checked in the order
    // written, so if both searchClear and searchInput are missing, the message names searchClear.
    missingId: {
      id = R.id.searchAskHera;
      // findChildViewById searches only below rootView; a view of the wrong class under this id
      // fails with ClassCastException at the assignment, not with the missing-view error.
      LinearLayout searchAskHera = ViewBindings.findChildViewById(rootView, id);
      if (searchAskHera == null) {
        break missingId;
      }

      id = R.id.searchAskHeraLabel;
      TextView searchAskHeraLabel = ViewBindings.findChildViewById(rootView, id);
      if (searchAskHeraLabel == null) {
        break missingId;
      }

      id = R.id.searchBackdrop;
      FigBackdropView searchBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (searchBackdrop == null) {
        break missingId;
      }

      id = R.id.searchCancel;
      TextView searchCancel = ViewBindings.findChildViewById(rootView, id);
      if (searchCancel == null) {
        break missingId;
      }

      id = R.id.searchClear;
      ImageView searchClear = ViewBindings.findChildViewById(rootView, id);
      if (searchClear == null) {
        break missingId;
      }

      id = R.id.searchEmptyPanel;
      LinearLayout searchEmptyPanel = ViewBindings.findChildViewById(rootView, id);
      if (searchEmptyPanel == null) {
        break missingId;
      }

      id = R.id.searchFailedPanel;
      LinearLayout searchFailedPanel = ViewBindings.findChildViewById(rootView, id);
      if (searchFailedPanel == null) {
        break missingId;
      }

      id = R.id.searchFailedText;
      TextView searchFailedText = ViewBindings.findChildViewById(rootView, id);
      if (searchFailedText == null) {
        break missingId;
      }

      id = R.id.searchField;
      ConstraintLayout searchField = ViewBindings.findChildViewById(rootView, id);
      if (searchField == null) {
        break missingId;
      }

      id = R.id.searchFieldIcon;
      ImageView searchFieldIcon = ViewBindings.findChildViewById(rootView, id);
      if (searchFieldIcon == null) {
        break missingId;
      }

      id = R.id.searchFilterDot;
      View searchFilterDot = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterDot == null) {
        break missingId;
      }

      id = R.id.searchFilterEntry;
      FrameLayout searchFilterEntry = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterEntry == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchLoadingPanel;
      LinearLayout searchLoadingPanel = ViewBindings.findChildViewById(rootView, id);
      if (searchLoadingPanel == null) {
        break missingId;
      }

      id = R.id.searchResults;
      RecyclerView searchResults = ViewBindings.findChildViewById(rootView, id);
      if (searchResults == null) {
        break missingId;
      }

      id = R.id.searchRetry;
      TextView searchRetry = ViewBindings.findChildViewById(rootView, id);
      if (searchRetry == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because findChildViewById does not match rootView
      // itself; a root of another class throws ClassCastException here, before searchToolbar is
      // checked.
      ConstraintLayout searchRoot = (ConstraintLayout) rootView;

      id = R.id.searchToolbar;
      ConstraintLayout searchToolbar = ViewBindings.findChildViewById(rootView, id);
      if (searchToolbar == null) {
        break missingId;
      }

      // rootView and searchRoot are the same view, passed twice to fill both the private rootView
      // and the public searchRoot field.
      return new ActivityGlobalSearchBinding((ConstraintLayout) rootView, searchAskHera,
          searchAskHeraLabel, searchBackdrop, searchCancel, searchClear, searchEmptyPanel,
          searchFailedPanel, searchFailedText, searchField, searchFieldIcon, searchFilterDot,
          searchFilterEntry, searchInput, searchLoadingPanel, searchResults, searchRetry,
          searchRoot, searchToolbar);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/entry name so the message shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned: a caller gets every view or this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
