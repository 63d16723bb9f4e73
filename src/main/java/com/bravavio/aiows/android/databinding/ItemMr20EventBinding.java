/*
 * Inflates or wraps the item_mr20_event layout and exposes its LinearLayout root and seven child
 * views as final fields. Both inflate overloads end in bind. bind looks up the seven IDs in a
 * fixed order and constructs the binding only when every lookup succeeds. The first ID not found
 * is named in a thrown NullPointerException, and the fields are set once by the private
 * constructor.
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

public final class ItemMr20EventBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cardMode;

  /**
   * Found by its own ID, independently of card_mode and card_mode_icon; bind does not check how
   * these three views are nested.
   */
  @NonNull
  public final LinearLayout cardModeGroup;

  @NonNull
  public final ImageView cardModeIcon;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView title;

  private ItemMr20EventBinding(@NonNull LinearLayout rootView, @NonNull TextView cardMode,
      @NonNull LinearLayout cardModeGroup, @NonNull ImageView cardModeIcon,
      @NonNull TextView description, @NonNull TextView duration, @NonNull TextView time,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.cardMode = cardMode;
    this.cardModeGroup = cardModeGroup;
    this.cardModeIcon = cardModeIcon;
    this.description = description;
    this.duration = duration;
    this.time = time;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMr20EventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMr20EventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the layout root as the return value while parent can still supply
    // its layout params; attaching happens separately below.
    View root = inflater.inflate(R.layout.item_mr20_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMr20EventBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its ID.
    int id;
    missingId: {
      // The layout mixes ID styles: card_mode and card_mode_icon use underscores while
      // cardModeGroup is camel case, so each field maps to the exact R.id name used here.
      id = R.id.card_mode;
      TextView cardMode = ViewBindings.findChildViewById(rootView, id);
      if (cardMode == null) {
        break missingId;
      }

      id = R.id.cardModeGroup;
      LinearLayout cardModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (cardModeGroup == null) {
        break missingId;
      }

      id = R.id.card_mode_icon;
      ImageView cardModeIcon = ViewBindings.findChildViewById(rootView, id);
      if (cardModeIcon == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // All seven children are non-null at this point; a root other than LinearLayout throws
      // ClassCastException.
      return new ItemMr20EventBinding((LinearLayout) rootView, cardMode, cardModeGroup,
          cardModeIcon, description, duration, time, title);
    }
    // Reached only by a break; getResourceName expands the numeric id to its package:type/entry
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
