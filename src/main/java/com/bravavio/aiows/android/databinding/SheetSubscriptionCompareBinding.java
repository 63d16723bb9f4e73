/*
 * Binds the sheet_subscription_compare layout, a LinearLayout root, to three required children.
 * inflate creates the tree and passes the root to bind. bind checks btn_compare_done,
 * ll_compare_rows and tv_compare_unavailable in that order and throws on the first one absent;
 * otherwise it returns a binding whose fields are all non-null.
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

public final class SheetSubscriptionCompareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCompareDone;

  /**
   * Bound as a LinearLayout container, so the view with id ll_compare_rows must be that class or a
   * subclass.
   */
  @NonNull
  public final LinearLayout llCompareRows;

  @NonNull
  public final TextView tvCompareUnavailable;

  /**
   * Called only by bind after all three lookups succeeded.
   */
  private SheetSubscriptionCompareBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCompareDone, @NonNull LinearLayout llCompareRows,
      @NonNull TextView tvCompareUnavailable) {
    this.rootView = rootView;
    this.btnCompareDone = btnCompareDone;
    this.llCompareRows = llCompareRows;
    this.tvCompareUnavailable = tvCompareUnavailable;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSubscriptionCompareBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the caller must attach getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSubscriptionCompareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the sheet root, which is what bind requires.
    View root = inflater.inflate(R.layout.sheet_subscription_compare, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSubscriptionCompareBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so the first missing view can be reported.
    int id;
    // If ll_compare_rows is absent, id is R.id.ll_compare_rows at the break and
    // tv_compare_unavailable is never looked up.
    missingId: {
      id = R.id.btn_compare_done;
      TextView btnCompareDone = ViewBindings.findChildViewById(rootView, id);
      if (btnCompareDone == null) {
        break missingId;
      }

      id = R.id.ll_compare_rows;
      LinearLayout llCompareRows = ViewBindings.findChildViewById(rootView, id);
      if (llCompareRows == null) {
        break missingId;
      }

      id = R.id.tv_compare_unavailable;
      TextView tvCompareUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (tvCompareUnavailable == null) {
        break missingId;
      }

      // The root passed to bind must be a LinearLayout, or this cast throws ClassCastException.
      return new SheetSubscriptionCompareBinding((LinearLayout) rootView, btnCompareDone,
          llCompareRows, tvCompareUnavailable);
    }
    // getResourceName turns the first absent id into readable text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
