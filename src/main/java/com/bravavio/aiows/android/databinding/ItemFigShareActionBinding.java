/*
 * Binds a share action row, a LinearLayout root with an icon ImageView and title and subtitle
 * TextViews, to typed fields. Both inflate overloads lead to bind. bind finds each child by ID
 * under the root and builds the binding only if all three exist; otherwise it throws a
 * NullPointerException naming the first missing ID.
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

public final class ItemFigShareActionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView shareActionIcon;

  @NonNull
  public final TextView shareActionSubtitle;

  @NonNull
  public final TextView shareActionTitle;

  private ItemFigShareActionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView shareActionIcon, @NonNull TextView shareActionSubtitle,
      @NonNull TextView shareActionTitle) {
    this.rootView = rootView;
    this.shareActionIcon = shareActionIcon;
    this.shareActionSubtitle = shareActionSubtitle;
    this.shareActionTitle = shareActionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigShareActionBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no container supplies layout params and the row stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigShareActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_fig_share_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigShareActionBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go icon, subtitle, title. A break leaves id on the failed one, which the code after
    // the block turns into a resource name for the message.
    missingId: {
      id = R.id.shareActionIcon;
      ImageView shareActionIcon = ViewBindings.findChildViewById(rootView, id);
      if (shareActionIcon == null) {
        break missingId;
      }

      id = R.id.shareActionSubtitle;
      TextView shareActionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (shareActionSubtitle == null) {
        break missingId;
      }

      id = R.id.shareActionTitle;
      TextView shareActionTitle = ViewBindings.findChildViewById(rootView, id);
      if (shareActionTitle == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root is not a LinearLayout, and only after all
      // three children were found.
      return new ItemFigShareActionBinding((LinearLayout) rootView, shareActionIcon,
          shareActionSubtitle, shareActionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
