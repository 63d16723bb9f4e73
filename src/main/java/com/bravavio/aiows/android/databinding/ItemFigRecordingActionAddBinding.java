/*
 * Binds a layout whose only part is its LinearLayout root. The same root is exposed as both
 * getRoot and recordingActionAddRoot, and bind does no child lookups. It fails only on a null view
 * or a root of another class.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bravavio.aiows.android.R;

public final class ItemFigRecordingActionAddBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout recordingActionAddRoot;

  private ItemFigRecordingActionAddBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout recordingActionAddRoot) {
    this.rootView = rootView;
    this.recordingActionAddRoot = recordingActionAddRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigRecordingActionAddBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_ attributes are not applied and the view is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigRecordingActionAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only shapes layout params; attachment happens below when
    // requested.
    View root = inflater.inflate(R.layout.item_fig_recording_action_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigRecordingActionAddBinding bind(@NonNull View rootView) {
    // There are no children to look up, so this explicit check is the only guard, and a null root
    // gives a NullPointerException with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Cast rather than found, since the root is the view itself; a non-LinearLayout root throws
    // ClassCastException.
    LinearLayout recordingActionAddRoot = (LinearLayout) rootView;

    return new ItemFigRecordingActionAddBinding((LinearLayout) rootView, recordingActionAddRoot);
  }
}
