/*
 * Binds the item_dd_risk layout: a LinearLayout root containing a divider bound as a plain View
 * and a risk text. Both inflate overloads build the tree and call bind. bind finds the divider and
 * then the text by ID, and either returns the binding or throws naming the missing ID.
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

import com.bravavio.aiows.android.R;

public final class ItemDdRiskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View riskDivider;

  @NonNull
  public final TextView riskText;

  private ItemDdRiskBinding(@NonNull LinearLayout rootView, @NonNull View riskDivider,
      @NonNull TextView riskText) {
    this.rootView = rootView;
    this.riskDivider = riskDivider;
    this.riskText = riskText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDdRiskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDdRiskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only sets layout parameters; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_dd_risk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDdRiskBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups stop at the first null. Because id is set before each one, a tree missing both views
    // reports risk_divider, the earlier one.
    missingId: {
      id = R.id.risk_divider;
      View riskDivider = ViewBindings.findChildViewById(rootView, id);
      if (riskDivider == null) {
        break missingId;
      }

      id = R.id.risk_text;
      TextView riskText = ViewBindings.findChildViewById(rootView, id);
      if (riskText == null) {
        break missingId;
      }

      // The root is cast only here, after both children are found.
      return new ItemDdRiskBinding((LinearLayout) rootView, riskDivider, riskText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
