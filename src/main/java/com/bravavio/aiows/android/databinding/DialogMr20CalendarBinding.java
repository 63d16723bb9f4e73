/*
 * Binds the calendar dialog layout dialog_mr20_calendar, which sits in a ScrollView, to seven
 * typed views: two GridLayouts, three TextViews and two AppCompatImageViews. The inflate overloads
 * inflate the layout and pass the root to bind, which looks up each view and throws on the first
 * one it can't find. Neither grid is filled here; their cells are left to the code holding the
 * binding.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class DialogMr20CalendarBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final GridLayout days;

  @NonNull
  public final TextView eventStatus;

  @NonNull
  public final TextView monthTitle;

  @NonNull
  public final AppCompatImageView nextMonth;

  @NonNull
  public final AppCompatImageView previousMonth;

  @NonNull
  public final TextView today;

  @NonNull
  public final GridLayout weekdays;

  private DialogMr20CalendarBinding(@NonNull ScrollView rootView, @NonNull GridLayout days,
      @NonNull TextView eventStatus, @NonNull TextView monthTitle,
      @NonNull AppCompatImageView nextMonth, @NonNull AppCompatImageView previousMonth,
      @NonNull TextView today, @NonNull GridLayout weekdays) {
    this.rootView = rootView;
    this.days = days;
    this.eventStatus = eventStatus;
    this.monthTitle = monthTitle;
    this.nextMonth = nextMonth;
    this.previousMonth = previousMonth;
    this.today = today;
    this.weekdays = weekdays;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMr20CalendarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMr20CalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. With attachToParent true the root is added to parent afterwards,
    // so parent can't be null then.
    View root = inflater.inflate(R.layout.dialog_mr20_calendar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMr20CalendarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups follow alphabetical ID order, days through weekdays, and the first null breaks out
    // with id still set to that ID.
    missingId: {
      id = R.id.days;
      GridLayout days = ViewBindings.findChildViewById(rootView, id);
      if (days == null) {
        break missingId;
      }

      id = R.id.eventStatus;
      TextView eventStatus = ViewBindings.findChildViewById(rootView, id);
      if (eventStatus == null) {
        break missingId;
      }

      id = R.id.monthTitle;
      TextView monthTitle = ViewBindings.findChildViewById(rootView, id);
      if (monthTitle == null) {
        break missingId;
      }

      // nextMonth and previousMonth share a type, so the lookups cannot catch their IDs being
      // swapped in the layout. Only the ID decides which field gets which view.
      id = R.id.nextMonth;
      AppCompatImageView nextMonth = ViewBindings.findChildViewById(rootView, id);
      if (nextMonth == null) {
        break missingId;
      }

      id = R.id.previousMonth;
      AppCompatImageView previousMonth = ViewBindings.findChildViewById(rootView, id);
      if (previousMonth == null) {
        break missingId;
      }

      id = R.id.today;
      TextView today = ViewBindings.findChildViewById(rootView, id);
      if (today == null) {
        break missingId;
      }

      id = R.id.weekdays;
      GridLayout weekdays = ViewBindings.findChildViewById(rootView, id);
      if (weekdays == null) {
        break missingId;
      }

      // A root that is not a ScrollView throws ClassCastException here, after all seven views have
      // been found.
      return new DialogMr20CalendarBinding((ScrollView) rootView, days, eventStatus, monthTitle,
          nextMonth, previousMonth, today, weekdays);
    }
    // If, say, monthTitle is missing while days and eventStatus exist, the message ends with
    // <package>:id/monthTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
