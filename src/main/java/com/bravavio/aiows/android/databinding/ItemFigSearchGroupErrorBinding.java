/*
 * Wraps a layout whose root is itself a TextView, so searchGroupErrorText and the private root are
 * the same object. Callers either inflate the layout, which hands the new view to bind, or pass an
 * existing view straight to bind.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bravavio.aiows.android.R;

public final class ItemFigSearchGroupErrorBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView searchGroupErrorText;

  private ItemFigSearchGroupErrorBinding(@NonNull TextView rootView,
      @NonNull TextView searchGroupErrorText) {
    this.rootView = rootView;
    this.searchGroupErrorText = searchGroupErrorText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigSearchGroupErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigSearchGroupErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the new TextView rather than the parent, which bind
    // needs; attaching is done separately below.
    View root = inflater.inflate(R.layout.item_fig_search_group_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigSearchGroupErrorBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is made; a root of another type fails here with ClassCastException.
    TextView searchGroupErrorText = (TextView) rootView;

    return new ItemFigSearchGroupErrorBinding((TextView) rootView, searchGroupErrorText);
  }
}
