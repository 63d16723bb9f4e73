/*
 * Holds typed references to a filter-group row: a LinearLayout root with a title TextView and a
 * FigChipFlowLayout of chips. Callers either inflate the layout, optionally adding it to a parent,
 * or pass an already inflated root to bind. Both routes end in bind, which looks up each child by
 * ID and stops with an exception at the first one that is absent.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigChipFlowLayout;

public final class ItemFigFilterGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FigChipFlowLayout filterGroupChips;

  @NonNull
  public final TextView filterGroupTitle;

  private ItemFigFilterGroupBinding(@NonNull LinearLayout rootView,
      @NonNull FigChipFlowLayout filterGroupChips, @NonNull TextView filterGroupTitle) {
    this.rootView = rootView;
    this.filterGroupChips = filterGroupChips;
    this.filterGroupTitle = filterGroupTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigFilterGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigFilterGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater build the root's layout params
    // from the parent without adding the root to it. The root is added by hand only when the
    // caller asks.
    View root = inflater.inflate(R.layout.item_fig_filter_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigFilterGroupBinding bind(@NonNull View rootView) {
    // Holds the ID looked up most recently, so a break out of the block leaves the ID of the first
    // missing view for the error. For example, with the chips present and the title absent, id
    // equals R.id.filter_group_title at the break.
    int id;
    missingId: {
      id = R.id.filter_group_chips;
      FigChipFlowLayout filterGroupChips = ViewBindings.findChildViewById(rootView, id);
      if (filterGroupChips == null) {
        break missingId;
      }

      id = R.id.filter_group_title;
      TextView filterGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (filterGroupTitle == null) {
        break missingId;
      }

      return new ItemFigFilterGroupBinding((LinearLayout) rootView, filterGroupChips,
          filterGroupTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
