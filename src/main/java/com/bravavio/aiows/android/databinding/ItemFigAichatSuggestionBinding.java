/*
 * Binds the item_fig_aichat_suggestion layout, a LinearLayout row with an icon and a suggestion
 * text. The row root is exposed both through getRoot and as aichatSugRoot. bind looks up the icon
 * and text by id and takes aichatSugRoot from the root itself. It throws a NullPointerException
 * naming whichever lookup failed first.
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

public final class ItemFigAichatSuggestionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aichatSugIcon;

  /**
   * The same object as rootView, because bind takes it from the root by cast rather than by
   * searching for it.
   */
  @NonNull
  public final LinearLayout aichatSugRoot;

  @NonNull
  public final TextView aichatSugText;

  /**
   * rootView and aichatSugRoot arrive as separate arguments, but bind always passes the same
   * LinearLayout for both.
   */
  private ItemFigAichatSuggestionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView aichatSugIcon, @NonNull LinearLayout aichatSugRoot,
      @NonNull TextView aichatSugText) {
    this.rootView = rootView;
    this.aichatSugIcon = aichatSugIcon;
    this.aichatSugRoot = aichatSugRoot;
    this.aichatSugText = aichatSugText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigAichatSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigAichatSuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_fig_aichat_suggestion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigAichatSuggestionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.aichatSugIcon;
      ImageView aichatSugIcon = ViewBindings.findChildViewById(rootView, id);
      if (aichatSugIcon == null) {
        break missingId;
      }

      // The child search covers only views under rootView, so the root is taken by cast instead;
      // this cast comes before the text lookup, so a non-LinearLayout root throws
      // ClassCastException even if aichatSugText is also missing.
      LinearLayout aichatSugRoot = (LinearLayout) rootView;

      id = R.id.aichatSugText;
      TextView aichatSugText = ViewBindings.findChildViewById(rootView, id);
      if (aichatSugText == null) {
        break missingId;
      }

      return new ItemFigAichatSuggestionBinding((LinearLayout) rootView, aichatSugIcon,
          aichatSugRoot, aichatSugText);
    }
    // Reached only through a break, with id still holding the failing lookup, for example
    // R.id.aichatSugText; getResourceName turns it into readable package:type/entry text for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
