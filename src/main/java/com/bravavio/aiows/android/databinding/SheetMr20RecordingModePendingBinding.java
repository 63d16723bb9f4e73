/*
 * Gives typed access to the sheet_mr20_recording_mode_pending layout: a LinearLayout root with
 * action, message and unknownInfo text views and a close image. inflate builds the view tree and
 * hands its root to bind, which resolves all four ids or throws naming the first absent one, and
 * only then constructs the instance.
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

public final class SheetMr20RecordingModePendingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView action;

  @NonNull
  public final ImageView close;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView unknownInfo;

  private SheetMr20RecordingModePendingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView action, @NonNull ImageView close, @NonNull TextView message,
      @NonNull TextView unknownInfo) {
    this.rootView = rootView;
    this.action = action;
    this.close = close;
    this.message = message;
    this.unknownInfo = unknownInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind received, narrowing the ViewBinding return type.
    return rootView;
  }

  @NonNull
  public static SheetMr20RecordingModePendingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated against parent without attaching, which gives it layout params for that
   * parent, and is added afterwards only when attachToParent is true; a null parent with true
   * fails at addView.
   */
  @NonNull
  public static SheetMr20RecordingModePendingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_mr20_recording_mode_pending, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetMr20RecordingModePendingBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    // Checks run action, close, message, unknownInfo, so if message and unknownInfo are both
    // absent the exception names message.
    missingId: {
      id = R.id.action;
      TextView action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.unknownInfo;
      TextView unknownInfo = ViewBindings.findChildViewById(rootView, id);
      if (unknownInfo == null) {
        break missingId;
      }

      // Every field is non-null at this point; the cast throws ClassCastException if rootView is
      // not a LinearLayout.
      return new SheetMr20RecordingModePendingBinding((LinearLayout) rootView, action, close,
          message, unknownInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
