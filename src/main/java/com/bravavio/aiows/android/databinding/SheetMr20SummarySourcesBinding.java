/*
 * Gives typed access to the sheet_mr20_summary_sources layout: a LinearLayout root, a close image,
 * a title text and a rows LinearLayout. Both inflate overloads route through bind, which looks up
 * the three ids below the root and throws naming the first absent one.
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

public final class SheetMr20SummarySourcesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView close;

  /**
   * Typed as a LinearLayout, so callers can add child views to it directly.
   */
  @NonNull
  public final LinearLayout rows;

  @NonNull
  public final TextView title;

  private SheetMr20SummarySourcesBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView close, @NonNull LinearLayout rows, @NonNull TextView title) {
    this.rootView = rootView;
    this.close = close;
    this.rows = rows;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetMr20SummarySourcesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attach false and adding afterwards lets the root take parent's layout params;
   * attachToParent true needs a non-null parent.
   */
  @NonNull
  public static SheetMr20SummarySourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_mr20_summary_sources, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetMr20SummarySourcesBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.rows;
      LinearLayout rows = ViewBindings.findChildViewById(rootView, id);
      if (rows == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Only reached when close, rows and title were all found; a root that is not a LinearLayout
      // fails the cast.
      return new SheetMr20SummarySourcesBinding((LinearLayout) rootView, close, rows, title);
    }
    // id holds the resource id of the lookup that broke out, so a missing rows view is named even
    // if title is also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
