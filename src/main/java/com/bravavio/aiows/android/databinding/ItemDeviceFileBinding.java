/*
 * Binds the item_device_file layout, whose root is a CardView, to eight typed child references:
 * several TextViews, a plain View named checkbox, an ImageView rowMore and an inner LinearLayout
 * rowRoot. Instances come only from bind; both inflate overloads create the tree and hand its root
 * to it. bind resolves the children one by one in the order of the fields and stops at the first
 * one missing, so any instance that exists has all eight references filled.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemDeviceFileBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView automaticImportPreference;

  /**
   * Declared only as View, so only View methods are reachable on it without a cast by the caller.
   */
  @NonNull
  public final View checkbox;

  @NonNull
  public final TextView durationText;

  @NonNull
  public final TextView recordingSource;

  @NonNull
  public final TextView recordingTime;

  @NonNull
  public final ImageView rowMore;

  /**
   * Found by a lookup under the CardView, so it is a child container and not the root; getRoot
   * returns the CardView.
   */
  @NonNull
  public final LinearLayout rowRoot;

  @NonNull
  public final TextView syncBadge;

  private ItemDeviceFileBinding(@NonNull CardView rootView,
      @NonNull TextView automaticImportPreference, @NonNull View checkbox,
      @NonNull TextView durationText, @NonNull TextView recordingSource,
      @NonNull TextView recordingTime, @NonNull ImageView rowMore,
      @NonNull LinearLayout rowRoot, @NonNull TextView syncBadge) {
    this.rootView = rootView;
    this.automaticImportPreference = automaticImportPreference;
    this.checkbox = checkbox;
    this.durationText = durationText;
    this.recordingSource = recordingSource;
    this.recordingTime = recordingTime;
    this.rowMore = rowMore;
    this.rowRoot = rowRoot;
    this.syncBadge = syncBadge;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to shape the layout params here; attaching happens just below and
    // only when asked, and then parent must not be null.
    View root = inflater.inflate(R.layout.item_device_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceFileBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before the search, so a break carries the failing id out of the
    // block; if rowMore is absent, the first five lookups succeed and id is R.id.rowMore when the
    // throw runs.
    missingId: {
      id = R.id.automaticImportPreference;
      TextView automaticImportPreference = ViewBindings.findChildViewById(rootView, id);
      if (automaticImportPreference == null) {
        break missingId;
      }

      id = R.id.checkbox;
      View checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.durationText;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.recordingSource;
      TextView recordingSource = ViewBindings.findChildViewById(rootView, id);
      if (recordingSource == null) {
        break missingId;
      }

      id = R.id.recordingTime;
      TextView recordingTime = ViewBindings.findChildViewById(rootView, id);
      if (recordingTime == null) {
        break missingId;
      }

      id = R.id.rowMore;
      ImageView rowMore = ViewBindings.findChildViewById(rootView, id);
      if (rowMore == null) {
        break missingId;
      }

      id = R.id.rowRoot;
      LinearLayout rowRoot = ViewBindings.findChildViewById(rootView, id);
      if (rowRoot == null) {
        break missingId;
      }

      id = R.id.syncBadge;
      TextView syncBadge = ViewBindings.findChildViewById(rootView, id);
      if (syncBadge == null) {
        break missingId;
      }

      // Casting rootView to CardView throws ClassCastException if the tree passed in has a
      // different root type, even when every child was found.
      return new ItemDeviceFileBinding((CardView) rootView, automaticImportPreference, checkbox,
          durationText, recordingSource, recordingTime, rowMore, rowRoot, syncBadge);
    }
    // getResourceName turns the int id back into its package:type/entry text so the message names
    // the view; it throws Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
