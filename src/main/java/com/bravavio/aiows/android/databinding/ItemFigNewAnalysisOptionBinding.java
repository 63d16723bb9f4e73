/*
 * Binds an analysis-option row: a LinearLayout root holding an icon, a label, an "added" text, an
 * arrow image and a plain View named newAnalysisCheck. inflate builds the layout from its resource
 * and hands the root to bind. bind resolves the five children by ID in a fixed order and exposes
 * the root a second time as newAnalysisRoot. A missing child ends binding with a
 * NullPointerException that names its resource.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemFigNewAnalysisOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView newAnalysisAdded;

  @NonNull
  public final ImageView newAnalysisArrow;

  /**
   * Typed only as View, so any view class under this ID satisfies the lookup, and callers get no
   * widget-specific methods.
   */
  @NonNull
  public final View newAnalysisCheck;

  @NonNull
  public final ImageView newAnalysisIcon;

  @NonNull
  public final TextView newAnalysisLabel;

  /**
   * The same object as rootView, taken by casting the root rather than by a child lookup.
   */
  @NonNull
  public final LinearLayout newAnalysisRoot;

  private ItemFigNewAnalysisOptionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView newAnalysisAdded, @NonNull ImageView newAnalysisArrow,
      @NonNull View newAnalysisCheck, @NonNull ImageView newAnalysisIcon,
      @NonNull TextView newAnalysisLabel, @NonNull LinearLayout newAnalysisRoot) {
    this.rootView = rootView;
    this.newAnalysisAdded = newAnalysisAdded;
    this.newAnalysisArrow = newAnalysisArrow;
    this.newAnalysisCheck = newAnalysisCheck;
    this.newAnalysisIcon = newAnalysisIcon;
    this.newAnalysisLabel = newAnalysisLabel;
    this.newAnalysisRoot = newAnalysisRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigNewAnalysisOptionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build the root's layout params from, so layout_
    // attributes on the root element are not applied and the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigNewAnalysisOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_fig_new_analysis_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigNewAnalysisOptionBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID here before searching, so the exception below reports the first
    // absent view in this order: added, arrow, check, icon, label.
    int id;
    missingId: {
      id = R.id.newAnalysisAdded;
      // findChildViewById is generic, so the result is cast to TextView on assignment. A view of
      // another class under this ID throws ClassCastException instead of the missing-view error.
      TextView newAnalysisAdded = ViewBindings.findChildViewById(rootView, id);
      if (newAnalysisAdded == null) {
        break missingId;
      }

      id = R.id.newAnalysisArrow;
      ImageView newAnalysisArrow = ViewBindings.findChildViewById(rootView, id);
      if (newAnalysisArrow == null) {
        break missingId;
      }

      id = R.id.newAnalysisCheck;
      View newAnalysisCheck = ViewBindings.findChildViewById(rootView, id);
      if (newAnalysisCheck == null) {
        break missingId;
      }

      id = R.id.newAnalysisIcon;
      ImageView newAnalysisIcon = ViewBindings.findChildViewById(rootView, id);
      if (newAnalysisIcon == null) {
        break missingId;
      }

      id = R.id.newAnalysisLabel;
      TextView newAnalysisLabel = ViewBindings.findChildViewById(rootView, id);
      if (newAnalysisLabel == null) {
        break missingId;
      }

      // The root's own view is taken by cast, not by lookup, because findChildViewById searches
      // only beneath the root. A root that is not a LinearLayout throws ClassCastException here.
      LinearLayout newAnalysisRoot = (LinearLayout) rootView;

      return new ItemFigNewAnalysisOptionBinding((LinearLayout) rootView, newAnalysisAdded,
          newAnalysisArrow, newAnalysisCheck, newAnalysisIcon, newAnalysisLabel, newAnalysisRoot);
    }
    // getResourceName turns the int ID into its full "package:type/entry" name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
