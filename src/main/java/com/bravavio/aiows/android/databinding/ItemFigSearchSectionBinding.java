/*
 * Binds a section header layout, a ConstraintLayout root with one ProgressBar and two TextViews,
 * to typed fields. inflate builds the view and hands it to bind. bind resolves each child by ID
 * and either returns a complete binding or throws, so no field of a returned binding is null.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemFigSearchSectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar searchSectionProgress;

  @NonNull
  public final TextView searchSectionTitle;

  @NonNull
  public final TextView searchSectionViewAll;

  private ItemFigSearchSectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar searchSectionProgress, @NonNull TextView searchSectionTitle,
      @NonNull TextView searchSectionViewAll) {
    this.rootView = rootView;
    this.searchSectionProgress = searchSectionProgress;
    this.searchSectionTitle = searchSectionTitle;
    this.searchSectionViewAll = searchSectionViewAll;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigSearchSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigSearchSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated root, not the parent, reaches bind; adding it with
    // addView afterwards keeps the layout params generated from parent.
    View root = inflater.inflate(R.layout.item_fig_search_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigSearchSectionBinding bind(@NonNull View rootView) {
    int id;
    // A null from any lookup jumps past the return to the throw, and id then names the child that
    // failed. If progress is present but title is absent, the message names searchSectionTitle and
    // viewAll is never searched.
    missingId: {
      id = R.id.searchSectionProgress;
      ProgressBar searchSectionProgress = ViewBindings.findChildViewById(rootView, id);
      if (searchSectionProgress == null) {
        break missingId;
      }

      id = R.id.searchSectionTitle;
      TextView searchSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchSectionTitle == null) {
        break missingId;
      }

      id = R.id.searchSectionViewAll;
      TextView searchSectionViewAll = ViewBindings.findChildViewById(rootView, id);
      if (searchSectionViewAll == null) {
        break missingId;
      }

      // The root cast happens last, so a root that is not a ConstraintLayout fails with
      // ClassCastException only after all three children are found.
      return new ItemFigSearchSectionBinding((ConstraintLayout) rootView, searchSectionProgress,
          searchSectionTitle, searchSectionViewAll);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
