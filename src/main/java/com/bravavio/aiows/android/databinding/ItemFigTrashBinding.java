/*
 * Inflates or wraps the item_fig_trash layout and exposes its ConstraintLayout root plus nine
 * child views as typed final fields. Both inflate overloads pass the new view to bind. bind looks
 * up each child by resource ID in a fixed order and builds the binding only when all nine are
 * found. Otherwise it throws a NullPointerException naming the first ID not found.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemFigTrashBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is typed as ConstraintLayout because bind casts the view it is given
   * to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout trashItemActions;

  @NonNull
  public final ImageView trashItemCheck;

  @NonNull
  public final TextView trashItemDeviceStatus;

  @NonNull
  public final TextView trashItemMeta;

  @NonNull
  public final ImageView trashItemPurge;

  @NonNull
  public final TextView trashItemRestore;

  @NonNull
  public final TextView trashItemRetention;

  /**
   * Not found by ID lookup: bind stores the root view itself here, so this field and getRoot()
   * return the same object.
   */
  @NonNull
  public final ConstraintLayout trashItemRoot;

  @NonNull
  public final TextView trashItemTitle;

  @NonNull
  public final ImageView trashItemTypeIcon;

  private ItemFigTrashBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout trashItemActions, @NonNull ImageView trashItemCheck,
      @NonNull TextView trashItemDeviceStatus, @NonNull TextView trashItemMeta,
      @NonNull ImageView trashItemPurge, @NonNull TextView trashItemRestore,
      @NonNull TextView trashItemRetention, @NonNull ConstraintLayout trashItemRoot,
      @NonNull TextView trashItemTitle, @NonNull ImageView trashItemTypeIcon) {
    this.rootView = rootView;
    this.trashItemActions = trashItemActions;
    this.trashItemCheck = trashItemCheck;
    this.trashItemDeviceStatus = trashItemDeviceStatus;
    this.trashItemMeta = trashItemMeta;
    this.trashItemPurge = trashItemPurge;
    this.trashItemRestore = trashItemRestore;
    this.trashItemRetention = trashItemRetention;
    this.trashItemRoot = trashItemRoot;
    this.trashItemTitle = trashItemTitle;
    this.trashItemTypeIcon = trashItemTypeIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigTrashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigTrashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root rather than parent, while parent can
    // still supply its layout params; attaching is done separately below.
    View root = inflater.inflate(R.layout.item_fig_trash, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigTrashBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its ID.
    int id;
    // Example: if trashItemCheck is absent, id still holds R.id.trashItemCheck at the break, so
    // later views are never searched and the message names that ID.
    missingId: {
      id = R.id.trashItemActions;
      // findChildViewById searches the root's children and their descendants, not the root itself;
      // a root that is not a ViewGroup yields null and so leads to the error below.
      LinearLayout trashItemActions = ViewBindings.findChildViewById(rootView, id);
      if (trashItemActions == null) {
        break missingId;
      }

      id = R.id.trashItemCheck;
      ImageView trashItemCheck = ViewBindings.findChildViewById(rootView, id);
      if (trashItemCheck == null) {
        break missingId;
      }

      id = R.id.trashItemDeviceStatus;
      TextView trashItemDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (trashItemDeviceStatus == null) {
        break missingId;
      }

      id = R.id.trashItemMeta;
      TextView trashItemMeta = ViewBindings.findChildViewById(rootView, id);
      if (trashItemMeta == null) {
        break missingId;
      }

      id = R.id.trashItemPurge;
      ImageView trashItemPurge = ViewBindings.findChildViewById(rootView, id);
      if (trashItemPurge == null) {
        break missingId;
      }

      id = R.id.trashItemRestore;
      TextView trashItemRestore = ViewBindings.findChildViewById(rootView, id);
      if (trashItemRestore == null) {
        break missingId;
      }

      id = R.id.trashItemRetention;
      TextView trashItemRetention = ViewBindings.findChildViewById(rootView, id);
      if (trashItemRetention == null) {
        break missingId;
      }

      // The root is taken by cast because the child search never returns it; a root of another
      // class throws ClassCastException here.
      ConstraintLayout trashItemRoot = (ConstraintLayout) rootView;

      id = R.id.trashItemTitle;
      TextView trashItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (trashItemTitle == null) {
        break missingId;
      }

      id = R.id.trashItemTypeIcon;
      ImageView trashItemTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (trashItemTypeIcon == null) {
        break missingId;
      }

      return new ItemFigTrashBinding((ConstraintLayout) rootView, trashItemActions, trashItemCheck,
          trashItemDeviceStatus, trashItemMeta, trashItemPurge, trashItemRestore,
          trashItemRetention, trashItemRoot, trashItemTitle, trashItemTypeIcon);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // This unchecked exception propagates through both inflate overloads, so a layout lacking any
    // of these IDs fails at inflation.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
