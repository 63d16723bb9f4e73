/*
 * Binds the item_device_switcher layout, a LinearLayout row with device artwork, name, mac and
 * status text, a current marker, an action label, a switch progress bar and a group of
 * account-unbind views. The inflate overloads create the tree and delegate to bind. bind finds ten
 * children by id and takes one, root, from the root view itself. It returns the binding only if
 * every lookup succeeded, and otherwise throws a NullPointerException naming the first missing id.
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

public final class ItemDeviceSwitcherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountUnbindAction;

  /**
   * The FrameLayout that holds the account-unbind views; bind looks it up separately, so it is
   * checked as its own required view.
   */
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
   * The same object as rootView: bind fills it by casting the root rather than by lookup, so
   * getRoot() and root refer to one LinearLayout.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView status;

  @NonNull
  public final ProgressBar switchProgress;

  /**
   * Takes rootView and root as two arguments even though bind passes the same view for both.
   */
  private ItemDeviceSwitcherBinding(@NonNull LinearLayout rootView,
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
  public static ItemDeviceSwitcherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceSwitcherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params during inflation; the tree joins parent solely through
    // the addView call, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_device_switcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceSwitcherBinding bind(@NonNull View rootView) {
    int id;
    // Each id is assigned before its search, so breaking out of this block leaves id at the
    // failing view; if mac is missing, the throw reports R.id.mac after the seven earlier finds
    // succeeded.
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

      // The search only covers views under rootView, so the root itself is taken by cast; this
      // cast runs before the status lookup, so a root that is not a LinearLayout throws
      // ClassCastException even if later children are missing.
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

      return new ItemDeviceSwitcherBinding((LinearLayout) rootView, accountUnbindAction,
          accountUnbindActions, accountUnbindHint, accountUnbindProgress, action, artwork,
          currentMarker, mac, name, root, status, switchProgress);
    }
    // getResourceName converts the failing id into its full package:type/entry name for the
    // message, and throws Resources.NotFoundException if the id is not known to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
