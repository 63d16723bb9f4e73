/*
 * Wraps the sheet_dd_reset_confirm layout in typed fields. inflate builds the tree, bind looks up
 * ten children by id in a fixed order, and the private constructor stores them with the
 * NestedScrollView root. Both inflate overloads return bind's result, so an instance exists only
 * when all ten views were found; otherwise bind throws a NullPointerException naming the first
 * missing id. Nothing here sets text, listeners or checked state.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetDdResetConfirmBinding implements ViewBinding {
  /**
   * Root returned by getRoot. bind casts the incoming view to NestedScrollView, so this field
   * holds exactly the view bind was given.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView resetSheetAction;

  /**
   * The CheckBox is stored as found, so its checked state is whatever the layout defines until a
   * caller changes it.
   */
  @NonNull
  public final CheckBox resetSheetCheckbox;

  @NonNull
  public final ImageView resetSheetClose;

  @NonNull
  public final TextView resetSheetConfirmHint;

  @NonNull
  public final LinearLayout resetSheetConfirmRow;

  @NonNull
  public final TextView resetSheetMessage;

  @NonNull
  public final TextView resetSheetPendingFiles;

  @NonNull
  public final TextView resetSheetRemoveLink;

  @NonNull
  public final TextView resetSheetTitle;

  @NonNull
  public final TextView resetSheetUnbindNotice;

  /**
   * Only assigns fields; bind has already made sure every argument is non-null before calling.
   */
  private SheetDdResetConfirmBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView resetSheetAction, @NonNull CheckBox resetSheetCheckbox,
      @NonNull ImageView resetSheetClose, @NonNull TextView resetSheetConfirmHint,
      @NonNull LinearLayout resetSheetConfirmRow, @NonNull TextView resetSheetMessage,
      @NonNull TextView resetSheetPendingFiles, @NonNull TextView resetSheetRemoveLink,
      @NonNull TextView resetSheetTitle, @NonNull TextView resetSheetUnbindNotice) {
    this.rootView = rootView;
    this.resetSheetAction = resetSheetAction;
    this.resetSheetCheckbox = resetSheetCheckbox;
    this.resetSheetClose = resetSheetClose;
    this.resetSheetConfirmHint = resetSheetConfirmHint;
    this.resetSheetConfirmRow = resetSheetConfirmRow;
    this.resetSheetMessage = resetSheetMessage;
    this.resetSheetPendingFiles = resetSheetPendingFiles;
    this.resetSheetRemoveLink = resetSheetRemoveLink;
    this.resetSheetTitle = resetSheetTitle;
    this.resetSheetUnbindNotice = resetSheetUnbindNotice;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetDdResetConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching, so the caller gets a detached root and decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDdResetConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root that bind expects. Attaching
    // happens by hand next, and a true attachToParent with a null parent ends in
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.sheet_dd_reset_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetDdResetConfirmBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    // The ten lookups run top to bottom and stop at the first miss. If reset_sheet_confirm_row is
    // absent, the four views found before it are dropped and only that id is reported.
    missingId: {
      id = R.id.reset_sheet_action;
      TextView resetSheetAction = ViewBindings.findChildViewById(rootView, id);
      if (resetSheetAction == null) {
        break missingId;
      }

      id = R.id.reset_sheet_checkbox;
      CheckBox resetSheetCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (resetSheetCheckbox == null) {
        break missingId;
      }

      id = R.id.reset_sheet_close;
      ImageView resetSheetClose = ViewBindings.findChildViewById(rootView, id);
      if (resetSheetClose == null) {
        break missingId;
      }

      id = R.id.reset_sheet_confirm_hint;
      TextView resetSheetConfirmHint = ViewBindings.findChildViewById(rootView, id);
      if (resetSheetConfirmHint == null) {
        break missingId;
      }

      id = R.id.reset_sheet_confirm_row;
      LinearLayout resetSheetConfirmRow = ViewBindings.findChildViewById(rootView, id);
      if (resetSheetConfirmRow == null) {
        break missingId;
      }

      id = R.id.reset_sheet_message;
      TextView resetSheetMessage = ViewBindings.findChildViewById(rootView, id);
      if (resetSheetMessage == null) {
        break missingId;
      }

      id = R.id.reset_sheet_pending_files;
      TextView resetSheetPendingFiles = ViewBindings.findChildViewById(rootView, id);
      if (resetSheetPendingFiles == null) {
        break missingId;
      }

      id = R.id.reset_sheet_remove_link;
      TextView resetSheetRemoveLink = ViewBindings.findChildViewById(rootView, id);
      if (resetSheetRemoveLink == null) {
        break missingId;
      }

      id = R.id.reset_sheet_title;
      TextView resetSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (resetSheetTitle == null) {
        break missingId;
      }

      id = R.id.reset_sheet_unbind_notice;
      TextView resetSheetUnbindNotice = ViewBindings.findChildViewById(rootView, id);
      if (resetSheetUnbindNotice == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; a root that is not a NestedScrollView fails
      // this cast with ClassCastException.
      return new SheetDdResetConfirmBinding((NestedScrollView) rootView, resetSheetAction,
          resetSheetCheckbox, resetSheetClose, resetSheetConfirmHint, resetSheetConfirmRow,
          resetSheetMessage, resetSheetPendingFiles, resetSheetRemoveLink, resetSheetTitle,
          resetSheetUnbindNotice);
    }
    // getResourceName converts the int id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
