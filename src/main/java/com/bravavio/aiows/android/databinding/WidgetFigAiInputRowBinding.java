/*
 * Binds the widget_fig_ai_input_row layout to five typed fields: two project views from the common
 * animation package, an edit text and two image views. inflate produces the root and hands it to
 * bind, which looks children up by ID in a fixed order and throws naming the first one absent.
 * Otherwise it returns a holder of final references.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.animation.AudioWaveRecordingView;
import com.bravavio.aiows.android.common.animation.TextGradientAnimationView;

public final class WidgetFigAiInputRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the project's AudioWaveRecordingView, so the layout must use that class or a subclass
   * under this ID; a plain View there makes bind throw ClassCastException.
   */
  @NonNull
  public final AudioWaveRecordingView audioAnimation;

  @NonNull
  public final EditText inputEdit;

  @NonNull
  public final ImageView inputMicBtn;

  @NonNull
  public final ImageView inputPlusBtn;

  @NonNull
  public final TextGradientAnimationView loadingAnimationView;

  private WidgetFigAiInputRowBinding(@NonNull LinearLayout rootView,
      @NonNull AudioWaveRecordingView audioAnimation, @NonNull EditText inputEdit,
      @NonNull ImageView inputMicBtn, @NonNull ImageView inputPlusBtn,
      @NonNull TextGradientAnimationView loadingAnimationView) {
    this.rootView = rootView;
    this.audioAnimation = audioAnimation;
    this.inputEdit = inputEdit;
    this.inputMicBtn = inputMicBtn;
    this.inputPlusBtn = inputPlusBtn;
    this.loadingAnimationView = loadingAnimationView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetFigAiInputRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, leaving placement of the returned root to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetFigAiInputRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching so the return is the layout's root, which bind casts; a
    // true attachToParent requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.widget_fig_ai_input_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetFigAiInputRowBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its ID kept for the error message.
    int id;
    missingId: {
      id = R.id.audioAnimation;
      AudioWaveRecordingView audioAnimation = ViewBindings.findChildViewById(rootView, id);
      if (audioAnimation == null) {
        break missingId;
      }

      id = R.id.inputEdit;
      EditText inputEdit = ViewBindings.findChildViewById(rootView, id);
      if (inputEdit == null) {
        break missingId;
      }

      id = R.id.inputMicBtn;
      ImageView inputMicBtn = ViewBindings.findChildViewById(rootView, id);
      if (inputMicBtn == null) {
        break missingId;
      }

      id = R.id.inputPlusBtn;
      ImageView inputPlusBtn = ViewBindings.findChildViewById(rootView, id);
      if (inputPlusBtn == null) {
        break missingId;
      }

      id = R.id.loadingAnimationView;
      // The same type rule holds for TextGradientAnimationView: the assignment casts the generic
      // lookup result.
      TextGradientAnimationView loadingAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (loadingAnimationView == null) {
        break missingId;
      }

      // Constructor arguments must stay in this order; inputMicBtn and inputPlusBtn share the
      // ImageView type, so swapping them would compile and bind the wrong buttons.
      return new WidgetFigAiInputRowBinding((LinearLayout) rootView, audioAnimation, inputEdit,
          inputMicBtn, inputPlusBtn, loadingAnimationView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
