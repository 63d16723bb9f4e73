/*
 * Binds the item_bound_device layout, a LinearLayout row with artwork, a current marker, name, MAC
 * and status texts, an action text with a switch progress bar, and a group of account-unbind views
 * (action text, FrameLayout, hint and progress bar). inflate builds the row and hands it to bind.
 * bind resolves eleven children by ID in a fixed sequence and wraps them with the root, or throws
 * on the first ID that is absent. The root appears twice: as the private rootView behind getRoot
 * and as the public root field.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemBoundDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountUnbindAction;

  @NonNull
  public final FrameLayout accountUnbindActions;

  @NonNull
  public final TextView accountUnbindHint;

  @NonNull
  public final ProgressBar accountUnbindProgress;

  @NonNull
  public final TextView action;

  @NonNull
  public final ImageView artwork;

  @NonNull
  public final ImageView currentMarker;

  @NonNull
  public final TextView mac;

  @NonNull
  public final TextView name;

  /**
   * Same object as rootView, exposed publicly under the name root; it comes from a cast, not a
   * lookup.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView status;

  @NonNull
  public final ProgressBar switchProgress;

  private ItemBoundDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView accountUnbindAction, @NonNull FrameLayout accountUnbindActions,
      @NonNull TextView accountUnbindHint, @NonNull ProgressBar accountUnbindProgress,
      @NonNull TextView action, @NonNull ImageView artwork, @NonNull ImageView currentMarker,
      @NonNull TextView mac, @NonNull TextView name, @NonNull LinearLayout root,
      @NonNull TextView status, @NonNull ProgressBar switchProgress) {
    this.rootView = rootView;
    this.accountUnbindAction = accountUnbindAction;
    this.accountUnbindActions = accountUnbindActions;
    this.accountUnbindHint = accountUnbindHint;
    this.accountUnbindProgress = accountUnbindProgress;
    this.action = action;
    this.artwork = artwork;
    this.currentMarker = currentMarker;
    this.mac = mac;
    this.name = name;
    this.root = root;
    this.status = status;
    this.switchProgress = switchProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBoundDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, since addView is called on
   * it. Otherwise parent is used only for layout parameters.
   */
  @NonNull
  public static ItemBoundDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_bound_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBoundDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in this order and stop at the first null. Each one assigns id first, so on a
    // break id identifies the missing view. For instance, if current_marker is missing, everything
    // before it was found, id equals R.id.current_marker, and mac, name, status and
    // switch_progress are never searched.
    missingId: {
      id = R.id.account_unbind_action;
      TextView accountUnbindAction = ViewBindings.findChildViewById(rootView, id);
      if (accountUnbindAction == null) {
        break missingId;
      }

      id = R.id.account_unbind_actions;
      FrameLayout accountUnbindActions = ViewBindings.findChildViewById(rootView, id);
      if (accountUnbindActions == null) {
        break missingId;
      }

      id = R.id.account_unbind_hint;
      TextView accountUnbindHint = ViewBindings.findChildViewById(rootView, id);
      if (accountUnbindHint == null) {
        break missingId;
      }

      id = R.id.account_unbind_progress;
      ProgressBar accountUnbindProgress = ViewBindings.findChildViewById(rootView, id);
      if (accountUnbindProgress == null) {
        break missingId;
      }

      // The result is cast to the variable's type on assignment. A view with this ID that is not a
      // TextView fails with ClassCastException rather than taking the missing-ID branch.
      id = R.id.action;
      TextView action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.artwork;
      ImageView artwork = ViewBindings.findChildViewById(rootView, id);
      if (artwork == null) {
        break missingId;
      }

      id = R.id.current_marker;
      ImageView currentMarker = ViewBindings.findChildViewById(rootView, id);
      if (currentMarker == null) {
        break missingId;
      }

      id = R.id.mac;
      TextView mac = ViewBindings.findChildViewById(rootView, id);
      if (mac == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Cast rather than looked up, so root can never trigger the missing-ID exception. A root
      // that is not a LinearLayout throws ClassCastException here.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.switch_progress;
      ProgressBar switchProgress = ViewBindings.findChildViewById(rootView, id);
      if (switchProgress == null) {
        break missingId;
      }

      return new ItemBoundDeviceBinding((LinearLayout) rootView, accountUnbindAction,
          accountUnbindActions, accountUnbindHint, accountUnbindProgress, action, artwork,
          currentMarker, mac, name, root, status, switchProgress);
    }
    // getResourceName expands the failed ID into its package-qualified resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
