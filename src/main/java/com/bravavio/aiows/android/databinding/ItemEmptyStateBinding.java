/*
 * Binds the item_empty_state layout, a LinearLayout holding an icon, a title, a subtitle and an
 * AppCompatButton for recording options. The inflate overloads create the tree and pass its root
 * to bind. bind looks up the four children by id, in field order. It builds the binding only when
 * all four are present, and otherwise throws a NullPointerException naming the first missing one.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemEmptyStateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView emptyIcon;

  /**
   * Typed as AppCompatButton, so the lookup in bind assigns it directly to that type and a view of
   * another class with this id fails with ClassCastException.
   */
  @NonNull
  public final AppCompatButton emptyRecordingOptions;

  @NonNull
  public final TextView emptySubtitle;

  @NonNull
  public final TextView emptyTitle;

  private ItemEmptyStateBinding(@NonNull LinearLayout rootView, @NonNull ImageView emptyIcon,
      @NonNull AppCompatButton emptyRecordingOptions, @NonNull TextView emptySubtitle,
      @NonNull TextView emptyTitle) {
    this.rootView = rootView;
    this.emptyIcon = emptyIcon;
    this.emptyRecordingOptions = emptyRecordingOptions;
    this.emptySubtitle = emptySubtitle;
    this.emptyTitle = emptyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEmptyStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEmptyStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only so the inflater can make matching layout params; attaching is left to
    // the following addView, which must not run with a null parent.
    View root = inflater.inflate(R.layout.item_empty_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEmptyStateBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so after a break it names the view that was missing; with
    // no empty_subtitle, for example, id ends at R.id.empty_subtitle and the icon and button
    // already found are dropped.
    missingId: {
      id = R.id.empty_icon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.empty_recording_options;
      AppCompatButton emptyRecordingOptions = ViewBindings.findChildViewById(rootView, id);
      if (emptyRecordingOptions == null) {
        break missingId;
      }

      id = R.id.empty_subtitle;
      TextView emptySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (emptySubtitle == null) {
        break missingId;
      }

      id = R.id.empty_title;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      // Reached only when all four lookups returned views; the cast then requires the root to be a
      // LinearLayout, or ClassCastException is thrown.
      return new ItemEmptyStateBinding((LinearLayout) rootView, emptyIcon, emptyRecordingOptions,
          emptySubtitle, emptyTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
