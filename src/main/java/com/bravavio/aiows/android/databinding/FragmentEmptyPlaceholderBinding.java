/*
 * Binds the fragment_empty_placeholder layout, a FrameLayout root with one required TextView, to
 * typed fields; inflate builds the tree and bind resolves the title or throws.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class FragmentEmptyPlaceholderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView placeholderTitle;

  private FragmentEmptyPlaceholderBinding(@NonNull FrameLayout rootView,
      @NonNull TextView placeholderTitle) {
    this.rootView = rootView;
    this.placeholderTitle = placeholderTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEmptyPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEmptyPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it only supplies layout parameters; attachment is done separately,
    // so bind receives the inflated view itself.
    View root = inflater.inflate(R.layout.fragment_empty_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEmptyPlaceholderBinding bind(@NonNull View rootView) {
    // With a single required child no labeled block is needed: the one lookup either succeeds or
    // throws at once with the id's full resource name.
    int id = R.id.placeholderTitle;
    TextView placeholderTitle = ViewBindings.findChildViewById(rootView, id);
    if (placeholderTitle == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    // The root is cast to FrameLayout, so a root of another type fails here with
    // ClassCastException after the title was found.
    return new FragmentEmptyPlaceholderBinding((FrameLayout) rootView, placeholderTitle);
  }
}
