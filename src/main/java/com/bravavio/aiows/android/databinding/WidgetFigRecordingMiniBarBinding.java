/*
 * Binds the recording mini-bar layout, whose root must be a LinearLayout, to four typed child
 * views. Callers either inflate the layout, optionally adding it to a parent, or pass an existing
 * root to bind. bind checks each id in order and throws, naming the first one absent.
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

/**
 * The root is held as a LinearLayout, so getRoot returns that type and callers need no cast.
 */
public final class WidgetFigRecordingMiniBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View miniBarDot;

  @NonNull
  public final ImageView miniBarPauseIcon;

  @NonNull
  public final TextView miniBarStatusText;

  @NonNull
  public final TextView miniBarTimeText;

  private WidgetFigRecordingMiniBarBinding(@NonNull LinearLayout rootView,
      @NonNull View miniBarDot, @NonNull ImageView miniBarPauseIcon,
      @NonNull TextView miniBarStatusText, @NonNull TextView miniBarTimeText) {
    this.rootView = rootView;
    this.miniBarDot = miniBarDot;
    this.miniBarPauseIcon = miniBarPauseIcon;
    this.miniBarStatusText = miniBarStatusText;
    this.miniBarTimeText = miniBarTimeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetFigRecordingMiniBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned root is detached and gets no layout params from a
    // container. The caller must add it to a view hierarchy to show it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetFigRecordingMiniBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: parent only supplies layout params for the root, and
    // attaching is done separately by addView. If attachToParent is true and parent is null,
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.widget_fig_recording_mini_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetFigRecordingMiniBarBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the block on the first missing view, leaving its id in `id`.
    int id;
    missingId: {
      id = R.id.miniBarDot;
      View miniBarDot = ViewBindings.findChildViewById(rootView, id);
      if (miniBarDot == null) {
        break missingId;
      }

      id = R.id.miniBarPauseIcon;
      ImageView miniBarPauseIcon = ViewBindings.findChildViewById(rootView, id);
      if (miniBarPauseIcon == null) {
        break missingId;
      }

      id = R.id.miniBarStatusText;
      TextView miniBarStatusText = ViewBindings.findChildViewById(rootView, id);
      if (miniBarStatusText == null) {
        break missingId;
      }

      id = R.id.miniBarTimeText;
      TextView miniBarTimeText = ViewBindings.findChildViewById(rootView, id);
      if (miniBarTimeText == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all four lookups succeed. A root of another class
      // that holds every id therefore fails here with ClassCastException, not with the
      // missing-view message.
      return new WidgetFigRecordingMiniBarBinding((LinearLayout) rootView, miniBarDot,
          miniBarPauseIcon, miniBarStatusText, miniBarTimeText);
    }
    // id holds the first missing view's id, which is turned into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
