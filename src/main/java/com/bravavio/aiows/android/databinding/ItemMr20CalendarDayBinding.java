/*
 * Inflates or wraps the item_mr20_calendar_day layout and exposes its FrameLayout root plus two
 * children. eventDot is typed only as View, and number is a TextView. bind resolves them in that
 * order and throws a NullPointerException naming the first missing ID.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemMr20CalendarDayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as plain View, so only View methods such as visibility or background are available
   * without a cast.
   */
  @NonNull
  public final View eventDot;

  @NonNull
  public final TextView number;

  private ItemMr20CalendarDayBinding(@NonNull FrameLayout rootView, @NonNull View eventDot,
      @NonNull TextView number) {
    this.rootView = rootView;
    this.eventDot = eventDot;
    this.number = number;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMr20CalendarDayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMr20CalendarDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_mr20_calendar_day, parent, false);
    // A null parent combined with attachToParent true throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMr20CalendarDayBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its ID.
    int id;
    missingId: {
      id = R.id.eventDot;
      // Example: if the layout lacks eventDot, the break runs with id equal to R.id.eventDot and
      // number is never searched.
      View eventDot = ViewBindings.findChildViewById(rootView, id);
      if (eventDot == null) {
        break missingId;
      }

      id = R.id.number;
      TextView number = ViewBindings.findChildViewById(rootView, id);
      if (number == null) {
        break missingId;
      }

      // Reached only after both lookups succeed; a root that is not a FrameLayout throws
      // ClassCastException.
      return new ItemMr20CalendarDayBinding((FrameLayout) rootView, eventDot, number);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
