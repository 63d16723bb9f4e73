/*
 * Gives typed access to the activity_device_account_removal layout: the ConstraintLayout root and
 * sixteen children, among them a CheckBox, a NestedScrollView and several LinearLayout containers
 * and TextViews. Both inflate methods end in bind, and a view inflated elsewhere can be passed to
 * bind directly. bind resolves each child by id in a fixed order and either builds the binding or
 * throws a NullPointerException naming the first absent id. The constructor is private, so every
 * instance has passed all these checks.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityDeviceAccountRemovalBinding implements ViewBinding {
  /**
   * Holds the same object as main; getRoot returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  /**
   * Not looked up: bind assigns the root view itself here.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextView removalAction;

  @NonNull
  public final CheckBox removalCheckbox;

  @NonNull
  public final LinearLayout removalConfirmRow;

  @NonNull
  public final LinearLayout removalDeviceList;

  @NonNull
  public final TextView removalDoneAction;

  @NonNull
  public final LinearLayout removalDoneContainer;

  @NonNull
  public final TextView removalError;

  @NonNull
  public final LinearLayout removalRiskContainer;

  @NonNull
  public final LinearLayout removalRiskList;

  @NonNull
  public final NestedScrollView removalScroll;

  @NonNull
  public final LinearLayout removalSelectionContainer;

  @NonNull
  public final TextView removalSelectionEmpty;

  @NonNull
  public final TextView removalTargetLabel;

  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * Argument order must match the call in bind. Many parameters share LinearLayout or TextView, so
   * a swapped pair would compile and bind views to the wrong fields.
   */
  private ActivityDeviceAccountRemovalBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull ConstraintLayout main, @NonNull TextView removalAction,
      @NonNull CheckBox removalCheckbox, @NonNull LinearLayout removalConfirmRow,
      @NonNull LinearLayout removalDeviceList, @NonNull TextView removalDoneAction,
      @NonNull LinearLayout removalDoneContainer, @NonNull TextView removalError,
      @NonNull LinearLayout removalRiskContainer, @NonNull LinearLayout removalRiskList,
      @NonNull NestedScrollView removalScroll, @NonNull LinearLayout removalSelectionContainer,
      @NonNull TextView removalSelectionEmpty, @NonNull TextView removalTargetLabel,
      @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.main = main;
    this.removalAction = removalAction;
    this.removalCheckbox = removalCheckbox;
    this.removalConfirmRow = removalConfirmRow;
    this.removalDeviceList = removalDeviceList;
    this.removalDoneAction = removalDoneAction;
    this.removalDoneContainer = removalDoneContainer;
    this.removalError = removalError;
    this.removalRiskContainer = removalRiskContainer;
    this.removalRiskList = removalRiskList;
    this.removalScroll = removalScroll;
    this.removalSelectionContainer = removalSelectionContainer;
    this.removalSelectionEmpty = removalSelectionEmpty;
    this.removalTargetLabel = removalTargetLabel;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceAccountRemovalBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so the root's
    // layout attributes are not applied and the view stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceAccountRemovalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the parent from receiving the view during inflation, so root is the layout
    // itself. Attaching follows by hand, and requesting it with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_device_account_removal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceAccountRemovalBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in this sequence, so when several ids are absent only the first one checked is
      // reported.
      id = R.id.backBtn;
      LinearLayout backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.backdrop;
      FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      // The root is cast rather than searched for and sets no id, so its place between lookups
      // does not change which id a failure reports. A root that is not a ConstraintLayout throws
      // ClassCastException here.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.removal_action;
      TextView removalAction = ViewBindings.findChildViewById(rootView, id);
      if (removalAction == null) {
        break missingId;
      }

      id = R.id.removal_checkbox;
      // As with every lookup, the generic result is cast to the declared type on assignment, so a
      // view with this id but another class throws ClassCastException instead of breaking out.
      CheckBox removalCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (removalCheckbox == null) {
        break missingId;
      }

      id = R.id.removal_confirm_row;
      LinearLayout removalConfirmRow = ViewBindings.findChildViewById(rootView, id);
      if (removalConfirmRow == null) {
        break missingId;
      }

      id = R.id.removal_device_list;
      LinearLayout removalDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (removalDeviceList == null) {
        break missingId;
      }

      id = R.id.removal_done_action;
      TextView removalDoneAction = ViewBindings.findChildViewById(rootView, id);
      if (removalDoneAction == null) {
        break missingId;
      }

      id = R.id.removal_done_container;
      LinearLayout removalDoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (removalDoneContainer == null) {
        break missingId;
      }

      id = R.id.removal_error;
      TextView removalError = ViewBindings.findChildViewById(rootView, id);
      if (removalError == null) {
        break missingId;
      }

      id = R.id.removal_risk_container;
      LinearLayout removalRiskContainer = ViewBindings.findChildViewById(rootView, id);
      if (removalRiskContainer == null) {
        break missingId;
      }

      id = R.id.removal_risk_list;
      LinearLayout removalRiskList = ViewBindings.findChildViewById(rootView, id);
      if (removalRiskList == null) {
        break missingId;
      }

      id = R.id.removal_scroll;
      NestedScrollView removalScroll = ViewBindings.findChildViewById(rootView, id);
      if (removalScroll == null) {
        break missingId;
      }

      id = R.id.removal_selection_container;
      LinearLayout removalSelectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (removalSelectionContainer == null) {
        break missingId;
      }

      id = R.id.removal_selection_empty;
      TextView removalSelectionEmpty = ViewBindings.findChildViewById(rootView, id);
      if (removalSelectionEmpty == null) {
        break missingId;
      }

      id = R.id.removal_target_label;
      TextView removalTargetLabel = ViewBindings.findChildViewById(rootView, id);
      if (removalTargetLabel == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only once all sixteen lookups returned non-null. The root is cast again for
      // rootView, the same object already held by main.
      return new ActivityDeviceAccountRemovalBinding((ConstraintLayout) rootView, backBtn, backdrop,
          main, removalAction, removalCheckbox, removalConfirmRow, removalDeviceList,
          removalDoneAction, removalDoneContainer, removalError, removalRiskContainer,
          removalRiskList, removalScroll, removalSelectionContainer, removalSelectionEmpty,
          removalTargetLabel, toolbar);
    }
    // Example: with backBtn, backdrop and removal_action found but removal_checkbox absent, id
    // holds R.id.removal_checkbox when the break runs, so that resource's name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
