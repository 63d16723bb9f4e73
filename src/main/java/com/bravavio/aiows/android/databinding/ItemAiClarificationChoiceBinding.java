/*
 * Wraps the item_ai_clarification_choice layout, whose whole content is a single MaterialButton
 * used as the root. Inflation goes through bind, which rejects a null view and casts it. getRoot
 * returns the button typed as MaterialButton, so callers need no cast.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

public final class ItemAiClarificationChoiceBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  private ItemAiClarificationChoiceBinding(@NonNull MaterialButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAiClarificationChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAiClarificationChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the button the parent's layout parameters.
    // If attachToParent is true, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.item_ai_clarification_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiClarificationChoiceBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a MaterialButton throws ClassCastException here.
    return new ItemAiClarificationChoiceBinding((MaterialButton) rootView);
  }
}
