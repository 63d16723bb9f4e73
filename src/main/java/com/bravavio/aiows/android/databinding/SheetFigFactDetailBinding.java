/*
 * Binds the five child views of the sheet_fig_fact_detail layout, rooted at a LinearLayout, to
 * public final fields. inflate builds the tree and passes its root to bind, which looks up each id
 * in turn and builds the binding only if all are present. If any is missing, bind throws and names
 * the first missing id.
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

/**
 * ViewBinding pour @layout/sheet_fig_fact_detail.
 */
public final class SheetFigFactDetailBinding implements ViewBinding {
  /**
   * The root passed to bind after the cast to LinearLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView factSheetBack;

  /**
   * A LinearLayout container, unlike the other four children, which are TextViews.
   */
  @NonNull
  public final LinearLayout factSheetItems;

  @NonNull
  public final TextView factSheetOpenMeeting;

  @NonNull
  public final TextView factSheetSubtitle;

  @NonNull
  public final TextView factSheetTime;

  private SheetFigFactDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView factSheetBack, @NonNull LinearLayout factSheetItems,
      @NonNull TextView factSheetOpenMeeting, @NonNull TextView factSheetSubtitle,
      @NonNull TextView factSheetTime) {
    this.rootView = rootView;
    this.factSheetBack = factSheetBack;
    this.factSheetItems = factSheetItems;
    this.factSheetOpenMeeting = factSheetOpenMeeting;
    this.factSheetSubtitle = factSheetSubtitle;
    this.factSheetTime = factSheetTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetFigFactDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetFigFactDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies LayoutParams here, and attaching is left to the addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_fig_fact_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetFigFactDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id set to the missing view's id, which skips the return.
    missingId: {
      id = R.id.factSheetBack;
      TextView factSheetBack = ViewBindings.findChildViewById(rootView, id);
      if (factSheetBack == null) {
        break missingId;
      }

      id = R.id.factSheetItems;
      LinearLayout factSheetItems = ViewBindings.findChildViewById(rootView, id);
      if (factSheetItems == null) {
        break missingId;
      }

      id = R.id.factSheetOpenMeeting;
      TextView factSheetOpenMeeting = ViewBindings.findChildViewById(rootView, id);
      if (factSheetOpenMeeting == null) {
        break missingId;
      }

      id = R.id.factSheetSubtitle;
      TextView factSheetSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (factSheetSubtitle == null) {
        break missingId;
      }

      id = R.id.factSheetTime;
      TextView factSheetTime = ViewBindings.findChildViewById(rootView, id);
      if (factSheetTime == null) {
        break missingId;
      }

      // The cast happens only after all five lookups succeed, so a root that is not a LinearLayout
      // throws ClassCastException here.
      return new SheetFigFactDetailBinding((LinearLayout) rootView, factSheetBack, factSheetItems,
          factSheetOpenMeeting, factSheetSubtitle, factSheetTime);
    }
    // Resolves the id to its package:id/name form so the exception message identifies the absent
    // view, e.g. com.bravavio.aiows.android:id/factSheetTime.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
