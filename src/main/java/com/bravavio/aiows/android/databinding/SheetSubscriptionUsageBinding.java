/*
 * Wraps the sheet_subscription_usage layout, exposing its LinearLayout root, a done button, a
 * description TextView, a handle view and a nested binding for the usage panel. inflate always
 * ends in bind, which resolves each child in a fixed order. For the panel, bind hands the found
 * view to ViewSubscriptionUsageContentBinding.bind.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetSubscriptionUsageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton btnUsageDone;

  @NonNull
  public final TextView tvUsageSheetDesc;

  /**
   * Typed as plain View, so any widget under usage_handle satisfies the lookup.
   */
  @NonNull
  public final View usageHandle;

  /**
   * Holds a child binding rather than a view; it is built from the view found under usage_panel.
   */
  @NonNull
  public final ViewSubscriptionUsageContentBinding usagePanel;

  private SheetSubscriptionUsageBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnUsageDone, @NonNull TextView tvUsageSheetDesc,
      @NonNull View usageHandle, @NonNull ViewSubscriptionUsageContentBinding usagePanel) {
    this.rootView = rootView;
    this.btnUsageDone = btnUsageDone;
    this.tvUsageSheetDesc = tvUsageSheetDesc;
    this.usageHandle = usageHandle;
    this.usagePanel = usagePanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSubscriptionUsageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSubscriptionUsageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, while the parent still supplies layout
    // params; a true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.sheet_subscription_usage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSubscriptionUsageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_usage_done;
      AppCompatButton btnUsageDone = ViewBindings.findChildViewById(rootView, id);
      if (btnUsageDone == null) {
        break missingId;
      }

      id = R.id.tv_usage_sheet_desc;
      TextView tvUsageSheetDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvUsageSheetDesc == null) {
        break missingId;
      }

      id = R.id.usage_handle;
      View usageHandle = ViewBindings.findChildViewById(rootView, id);
      if (usageHandle == null) {
        break missingId;
      }

      id = R.id.usage_panel;
      // Only the panel's own view is checked for presence here; anything inside it is left to the
      // nested bind call.
      View usagePanel = ViewBindings.findChildViewById(rootView, id);
      if (usagePanel == null) {
        break missingId;
      }
      // A failure inside the nested bind propagates straight out of this method and does not reach
      // the missing-id exception below.
      ViewSubscriptionUsageContentBinding binding_usagePanel =
          ViewSubscriptionUsageContentBinding.bind(usagePanel);

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new SheetSubscriptionUsageBinding((LinearLayout) rootView, btnUsageDone,
          tvUsageSheetDesc, usageHandle, binding_usagePanel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
