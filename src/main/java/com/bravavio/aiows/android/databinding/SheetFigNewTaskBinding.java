/*
 * Binds the fourteen child views of the sheet_fig_new_task layout, rooted at a NestedScrollView,
 * to public final fields. The inflate overloads build the view tree from that layout and pass its
 * root to bind. bind looks up every required id in a fixed order and builds the binding through
 * the private constructor only after all are found. The first absent id ends binding with an
 * exception that names it, so callers never get a binding with a null field. Fields are set once
 * and never reassigned.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.bravavio.aiows.android.R;

/**
 * ViewBinding pour @layout/sheet_fig_new_task.
 */
public final class SheetFigNewTaskBinding implements ViewBinding {
  /**
   * The root handed to bind, held as a NestedScrollView after the cast and returned unchanged by
   * getRoot.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final GridLayout calendarGrid;

  @NonNull
  public final LinearLayout calendarMonthPicker;

  @NonNull
  public final TextView calendarMonthTitle;

  @NonNull
  public final ImageView calendarNext;

  @NonNull
  public final ImageView calendarPrev;

  @NonNull
  public final EditText sheetAgent;

  /**
   * Plain View type, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View sheetAgentDivider;

  @NonNull
  public final LinearLayout sheetCalendar;

  @NonNull
  public final TextView sheetCancel;

  @NonNull
  public final EditText sheetContent;

  @NonNull
  public final TextView sheetSave;

  @NonNull
  public final TextView sheetSaveError;

  @NonNull
  public final MaterialSwitch sheetTimeSwitch;

  @NonNull
  public final TextView sheetTitle;

  /**
   * Private, so bind is the only way to get an instance, and it passes views already found under
   * rootView.
   */
  private SheetFigNewTaskBinding(@NonNull NestedScrollView rootView,
      @NonNull GridLayout calendarGrid, @NonNull LinearLayout calendarMonthPicker,
      @NonNull TextView calendarMonthTitle, @NonNull ImageView calendarNext,
      @NonNull ImageView calendarPrev, @NonNull EditText sheetAgent,
      @NonNull View sheetAgentDivider, @NonNull LinearLayout sheetCalendar,
      @NonNull TextView sheetCancel, @NonNull EditText sheetContent, @NonNull TextView sheetSave,
      @NonNull TextView sheetSaveError, @NonNull MaterialSwitch sheetTimeSwitch,
      @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.calendarGrid = calendarGrid;
    this.calendarMonthPicker = calendarMonthPicker;
    this.calendarMonthTitle = calendarMonthTitle;
    this.calendarNext = calendarNext;
    this.calendarPrev = calendarPrev;
    this.sheetAgent = sheetAgent;
    this.sheetAgentDivider = sheetAgentDivider;
    this.sheetCalendar = sheetCalendar;
    this.sheetCancel = sheetCancel;
    this.sheetContent = sheetContent;
    this.sheetSave = sheetSave;
    this.sheetSaveError = sheetSaveError;
    this.sheetTimeSwitch = sheetTimeSwitch;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetFigNewTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the root gets no container LayoutParams and the caller must
    // add it through getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetFigNewTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to generate LayoutParams; attaching happens only in the addView below.
    View root = inflater.inflate(R.layout.sheet_fig_new_task, parent, false);
    // With attachToParent true, parent must be non-null. The root is added before bind, so it
    // stays attached if a lookup then fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetFigNewTaskBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out here with id still holding the id that was not found.
    missingId: {
      // id is set before each lookup so the error path can name the view. For example, if
      // sheetCancel were absent, the eight lookups before it succeed and id is left as
      // R.id.sheetCancel.
      id = R.id.calendarGrid;
      // findChildViewById searches the descendants of rootView and returns null rather than
      // throwing when nothing matches.
      GridLayout calendarGrid = ViewBindings.findChildViewById(rootView, id);
      if (calendarGrid == null) {
        break missingId;
      }

      id = R.id.calendarMonthPicker;
      LinearLayout calendarMonthPicker = ViewBindings.findChildViewById(rootView, id);
      if (calendarMonthPicker == null) {
        break missingId;
      }

      id = R.id.calendarMonthTitle;
      TextView calendarMonthTitle = ViewBindings.findChildViewById(rootView, id);
      if (calendarMonthTitle == null) {
        break missingId;
      }

      id = R.id.calendarNext;
      ImageView calendarNext = ViewBindings.findChildViewById(rootView, id);
      if (calendarNext == null) {
        break missingId;
      }

      id = R.id.calendarPrev;
      ImageView calendarPrev = ViewBindings.findChildViewById(rootView, id);
      if (calendarPrev == null) {
        break missingId;
      }

      id = R.id.sheetAgent;
      EditText sheetAgent = ViewBindings.findChildViewById(rootView, id);
      if (sheetAgent == null) {
        break missingId;
      }

      id = R.id.sheetAgentDivider;
      View sheetAgentDivider = ViewBindings.findChildViewById(rootView, id);
      if (sheetAgentDivider == null) {
        break missingId;
      }

      id = R.id.sheetCalendar;
      LinearLayout sheetCalendar = ViewBindings.findChildViewById(rootView, id);
      if (sheetCalendar == null) {
        break missingId;
      }

      id = R.id.sheetCancel;
      TextView sheetCancel = ViewBindings.findChildViewById(rootView, id);
      if (sheetCancel == null) {
        break missingId;
      }

      id = R.id.sheetContent;
      EditText sheetContent = ViewBindings.findChildViewById(rootView, id);
      if (sheetContent == null) {
        break missingId;
      }

      id = R.id.sheetSave;
      TextView sheetSave = ViewBindings.findChildViewById(rootView, id);
      if (sheetSave == null) {
        break missingId;
      }

      id = R.id.sheetSaveError;
      TextView sheetSaveError = ViewBindings.findChildViewById(rootView, id);
      if (sheetSaveError == null) {
        break missingId;
      }

      id = R.id.sheetTimeSwitch;
      MaterialSwitch sheetTimeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (sheetTimeSwitch == null) {
        break missingId;
      }

      // Final lookup; reaching the return below means all fourteen views were found.
      id = R.id.sheetTitle;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      // The cast runs only once every lookup has succeeded, so a root of another type throws
      // ClassCastException here.
      return new SheetFigNewTaskBinding((NestedScrollView) rootView, calendarGrid,
          calendarMonthPicker, calendarMonthTitle, calendarNext, calendarPrev, sheetAgent,
          sheetAgentDivider, sheetCalendar, sheetCancel, sheetContent, sheetSave, sheetSaveError,
          sheetTimeSwitch, sheetTitle);
    }
    // getResourceName yields the full package:id/name form, e.g.
    // com.bravavio.aiows.android:id/sheetCancel, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id in lookup order is reported.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
