/*
 * Wraps view_ai_consent_disclosure, exposing its LinearLayout root, two TextViews and a
 * MaterialButton as typed fields. inflate always ends in bind, which resolves the three children
 * once. The binding holds only view references and sets no listeners or text.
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

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

public final class ViewAiConsentDisclosureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView processorsDetails;

  /**
   * Typed as MaterialButton, so the view under processors_toggle must be that class or a subclass,
   * or bind throws ClassCastException.
   */
  @NonNull
  public final MaterialButton processorsToggle;

  @NonNull
  public final TextView summaryText;

  /**
   * Private; bind is the only caller and passes each child after its null check.
   */
  private ViewAiConsentDisclosureBinding(@NonNull LinearLayout rootView,
      @NonNull TextView processorsDetails, @NonNull MaterialButton processorsToggle,
      @NonNull TextView summaryText) {
    this.rootView = rootView;
    this.processorsDetails = processorsDetails;
    this.processorsToggle = processorsToggle;
    this.summaryText = summaryText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAiConsentDisclosureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAiConsentDisclosureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attaching is done by addView below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_ai_consent_disclosure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAiConsentDisclosureBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With processors_details found but processors_toggle missing, id still holds
    // R.id.processors_toggle at the break, so that is the name reported and summary_text is never
    // searched.
    missingId: {
      id = R.id.processors_details;
      TextView processorsDetails = ViewBindings.findChildViewById(rootView, id);
      if (processorsDetails == null) {
        break missingId;
      }

      id = R.id.processors_toggle;
      MaterialButton processorsToggle = ViewBindings.findChildViewById(rootView, id);
      if (processorsToggle == null) {
        break missingId;
      }

      id = R.id.summary_text;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      return new ViewAiConsentDisclosureBinding((LinearLayout) rootView, processorsDetails,
          processorsToggle, summaryText);
    }
    // Turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
