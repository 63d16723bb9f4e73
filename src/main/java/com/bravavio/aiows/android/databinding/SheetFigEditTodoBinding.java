/*
 * Binds the child views of the sheet_fig_edit_todo layout to public final fields, so callers reach
 * each one without repeated id lookups. The inflate overloads build the view tree from that layout
 * and hand its root to bind. bind resolves nineteen required ids in a fixed order and only then
 * builds the binding through the private constructor. The first absent id stops binding with an
 * exception naming it, so a layout edit that removes or renames one of these ids fails at bind
 * time. All fields are assigned once in the constructor and never reassigned.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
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
 * ViewBinding pour @layout/sheet_fig_edit_todo.
 */
public final class SheetFigEditTodoBinding implements ViewBinding {
  /**
   * The root handed to bind, held as a NestedScrollView after the cast in bind and returned
   * unchanged by getRoot.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public field below is non-null once the binding exists, because bind throws before
   * construction if any lookup comes back empty.
   */
  @NonNull
  public final EditText editTodoAssignee;

  /**
   * Declared as a plain View, so widget-specific methods are not available on it without a cast.
   */
  @NonNull
  public final View editTodoAssigneeDivider;

  @NonNull
  public final LinearLayout editTodoCalendar;

  @NonNull
  public final GridLayout editTodoCalendarGrid;

  @NonNull
  public final LinearLayout editTodoCalendarMonthPicker;

  @NonNull
  public final TextView editTodoCalendarMonthTitle;

  @NonNull
  public final ImageView editTodoCalendarNext;

  @NonNull
  public final ImageView editTodoCalendarPrev;

  @NonNull
  public final ImageButton editTodoDelete;

  @NonNull
  public final TextView editTodoDueRawHint;

  @NonNull
  public final LinearLayout editTodoPriorityCard;

  @NonNull
  public final TextView editTodoPriorityHigh;

  @NonNull
  public final TextView editTodoPriorityLow;

  @NonNull
  public final TextView editTodoPriorityMedium;

  @NonNull
  public final TextView editTodoSave;

  @NonNull
  public final TextView editTodoSaveError;

  @NonNull
  public final EditText editTodoTask;

  @NonNull
  public final MaterialSwitch editTodoTimeSwitch;

  @NonNull
  public final TextView editTodoTitle;

  /**
   * Private, so instances come only from bind, and every argument is a view that bind has already
   * located under rootView.
   */
  private SheetFigEditTodoBinding(@NonNull NestedScrollView rootView,
      @NonNull EditText editTodoAssignee, @NonNull View editTodoAssigneeDivider,
      @NonNull LinearLayout editTodoCalendar, @NonNull GridLayout editTodoCalendarGrid,
      @NonNull LinearLayout editTodoCalendarMonthPicker,
      @NonNull TextView editTodoCalendarMonthTitle, @NonNull ImageView editTodoCalendarNext,
      @NonNull ImageView editTodoCalendarPrev, @NonNull ImageButton editTodoDelete,
      @NonNull TextView editTodoDueRawHint, @NonNull LinearLayout editTodoPriorityCard,
      @NonNull TextView editTodoPriorityHigh, @NonNull TextView editTodoPriorityLow,
      @NonNull TextView editTodoPriorityMedium, @NonNull TextView editTodoSave,
      @NonNull TextView editTodoSaveError, @NonNull EditText editTodoTask,
      @NonNull MaterialSwitch editTodoTimeSwitch, @NonNull TextView editTodoTitle) {
    this.rootView = rootView;
    this.editTodoAssignee = editTodoAssignee;
    this.editTodoAssigneeDivider = editTodoAssigneeDivider;
    this.editTodoCalendar = editTodoCalendar;
    this.editTodoCalendarGrid = editTodoCalendarGrid;
    this.editTodoCalendarMonthPicker = editTodoCalendarMonthPicker;
    this.editTodoCalendarMonthTitle = editTodoCalendarMonthTitle;
    this.editTodoCalendarNext = editTodoCalendarNext;
    this.editTodoCalendarPrev = editTodoCalendarPrev;
    this.editTodoDelete = editTodoDelete;
    this.editTodoDueRawHint = editTodoDueRawHint;
    this.editTodoPriorityCard = editTodoPriorityCard;
    this.editTodoPriorityHigh = editTodoPriorityHigh;
    this.editTodoPriorityLow = editTodoPriorityLow;
    this.editTodoPriorityMedium = editTodoPriorityMedium;
    this.editTodoSave = editTodoSave;
    this.editTodoSaveError = editTodoSaveError;
    this.editTodoTask = editTodoTask;
    this.editTodoTimeSwitch = editTodoTimeSwitch;
    this.editTodoTitle = editTodoTitle;
  }

  /**
   * Returns the same object passed to bind, typed as NestedScrollView through a covariant override
   * of the ViewBinding method.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no LayoutParams from a container and is not
   * attached; the caller must add getRoot() where it belongs.
   */
  @NonNull
  public static SheetFigEditTodoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetFigEditTodoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attachToRoot false lets the inflater build LayoutParams for the
    // root from parent without adding it, which leaves the addView below as the only attach step.
    View root = inflater.inflate(R.layout.sheet_fig_edit_todo, parent, false);
    // When attachToParent is true, parent must be non-null because it is dereferenced here.
    // Attaching happens before bind, so the root is already in parent if a lookup then fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a NestedScrollView holding all nineteen ids, whether it
   * came from inflate or was inflated elsewhere.
   */
  @NonNull
  public static SheetFigEditTodoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this block with id still set to the id that was not found,
    // which skips the return and reaches the error path below.
    missingId: {
      // Setting id before each lookup lets the error path name the right view. For example, if
      // editTodoDelete were absent, the first eight lookups succeed, id holds R.id.editTodoDelete,
      // and the break leaves it there.
      id = R.id.editTodoAssignee;
      // findChildViewById searches the descendants of rootView and returns null instead of
      // throwing when the id is absent.
      EditText editTodoAssignee = ViewBindings.findChildViewById(rootView, id);
      if (editTodoAssignee == null) {
        break missingId;
      }

      id = R.id.editTodoAssigneeDivider;
      View editTodoAssigneeDivider = ViewBindings.findChildViewById(rootView, id);
      if (editTodoAssigneeDivider == null) {
        break missingId;
      }

      id = R.id.editTodoCalendar;
      LinearLayout editTodoCalendar = ViewBindings.findChildViewById(rootView, id);
      if (editTodoCalendar == null) {
        break missingId;
      }

      id = R.id.editTodoCalendarGrid;
      GridLayout editTodoCalendarGrid = ViewBindings.findChildViewById(rootView, id);
      if (editTodoCalendarGrid == null) {
        break missingId;
      }

      id = R.id.editTodoCalendarMonthPicker;
      LinearLayout editTodoCalendarMonthPicker = ViewBindings.findChildViewById(rootView, id);
      if (editTodoCalendarMonthPicker == null) {
        break missingId;
      }

      id = R.id.editTodoCalendarMonthTitle;
      TextView editTodoCalendarMonthTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTodoCalendarMonthTitle == null) {
        break missingId;
      }

      id = R.id.editTodoCalendarNext;
      ImageView editTodoCalendarNext = ViewBindings.findChildViewById(rootView, id);
      if (editTodoCalendarNext == null) {
        break missingId;
      }

      id = R.id.editTodoCalendarPrev;
      ImageView editTodoCalendarPrev = ViewBindings.findChildViewById(rootView, id);
      if (editTodoCalendarPrev == null) {
        break missingId;
      }

      id = R.id.editTodoDelete;
      ImageButton editTodoDelete = ViewBindings.findChildViewById(rootView, id);
      if (editTodoDelete == null) {
        break missingId;
      }

      id = R.id.editTodoDueRawHint;
      TextView editTodoDueRawHint = ViewBindings.findChildViewById(rootView, id);
      if (editTodoDueRawHint == null) {
        break missingId;
      }

      id = R.id.editTodoPriorityCard;
      LinearLayout editTodoPriorityCard = ViewBindings.findChildViewById(rootView, id);
      if (editTodoPriorityCard == null) {
        break missingId;
      }

      id = R.id.editTodoPriorityHigh;
      TextView editTodoPriorityHigh = ViewBindings.findChildViewById(rootView, id);
      if (editTodoPriorityHigh == null) {
        break missingId;
      }

      id = R.id.editTodoPriorityLow;
      TextView editTodoPriorityLow = ViewBindings.findChildViewById(rootView, id);
      if (editTodoPriorityLow == null) {
        break missingId;
      }

      id = R.id.editTodoPriorityMedium;
      TextView editTodoPriorityMedium = ViewBindings.findChildViewById(rootView, id);
      if (editTodoPriorityMedium == null) {
        break missingId;
      }

      id = R.id.editTodoSave;
      TextView editTodoSave = ViewBindings.findChildViewById(rootView, id);
      if (editTodoSave == null) {
        break missingId;
      }

      id = R.id.editTodoSaveError;
      TextView editTodoSaveError = ViewBindings.findChildViewById(rootView, id);
      if (editTodoSaveError == null) {
        break missingId;
      }

      id = R.id.editTodoTask;
      EditText editTodoTask = ViewBindings.findChildViewById(rootView, id);
      if (editTodoTask == null) {
        break missingId;
      }

      id = R.id.editTodoTimeSwitch;
      MaterialSwitch editTodoTimeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editTodoTimeSwitch == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all nineteen views were found.
      id = R.id.editTodoTitle;
      TextView editTodoTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTodoTitle == null) {
        break missingId;
      }

      // The cast runs only after every lookup succeeds, so a root of another type throws
      // ClassCastException here instead of the missing-view error.
      return new SheetFigEditTodoBinding((NestedScrollView) rootView, editTodoAssignee,
          editTodoAssigneeDivider, editTodoCalendar, editTodoCalendarGrid,
          editTodoCalendarMonthPicker, editTodoCalendarMonthTitle, editTodoCalendarNext,
          editTodoCalendarPrev, editTodoDelete, editTodoDueRawHint, editTodoPriorityCard,
          editTodoPriorityHigh, editTodoPriorityLow, editTodoPriorityMedium, editTodoSave,
          editTodoSaveError, editTodoTask, editTodoTimeSwitch, editTodoTitle);
    }
    // getResourceName turns the numeric id into its full package:type/entry form, so the message
    // names the view, e.g. com.bravavio.aiows.android:id/editTodoDelete.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id in lookup order is reported, even when later ones are also absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
