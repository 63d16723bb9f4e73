/*
 * Binds the view_pairing_success_header layout, keeping final references to its root LinearLayout
 * and four required child views: two images and two text views. inflate inflates the layout and
 * hands the root to bind, which checks the four ids in order and throws for the first one not
 * found.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ViewPairingSuccessHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivSuccessCelebration;

  @NonNull
  public final ImageView ivSuccessDeviceArtwork;

  @NonNull
  public final TextView tvSuccessDesc;

  @NonNull
  public final TextView tvSuccessTitle;

  /**
   * Private and called only from bind once every lookup has returned a view, so none of the four
   * fields is null; the two ImageView and two TextView parameters must stay in the order bind
   * passes them.
   */
  private ViewPairingSuccessHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivSuccessCelebration, @NonNull ImageView ivSuccessDeviceArtwork,
      @NonNull TextView tvSuccessDesc, @NonNull TextView tvSuccessTitle) {
    this.rootView = rootView;
    this.ivSuccessCelebration = ivSuccessCelebration;
    this.ivSuccessDeviceArtwork = ivSuccessDeviceArtwork;
    this.tvSuccessDesc = tvSuccessDesc;
    this.tvSuccessTitle = tvSuccessTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPairingSuccessHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPairingSuccessHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is this layout's root; attaching, if
    // requested, is done by addView below and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_pairing_success_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPairingSuccessHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run celebration image, device artwork, description, then title; when several are
    // missing, the message names the earliest in that order.
    missingId: {
      id = R.id.iv_success_celebration;
      ImageView ivSuccessCelebration = ViewBindings.findChildViewById(rootView, id);
      if (ivSuccessCelebration == null) {
        break missingId;
      }

      id = R.id.iv_success_device_artwork;
      ImageView ivSuccessDeviceArtwork = ViewBindings.findChildViewById(rootView, id);
      if (ivSuccessDeviceArtwork == null) {
        break missingId;
      }

      id = R.id.tv_success_desc;
      TextView tvSuccessDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessDesc == null) {
        break missingId;
      }

      id = R.id.tv_success_title;
      TextView tvSuccessTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessTitle == null) {
        break missingId;
      }

      return new ViewPairingSuccessHeaderBinding((LinearLayout) rootView, ivSuccessCelebration,
          ivSuccessDeviceArtwork, tvSuccessDesc, tvSuccessTitle);
    }
    // getResourceName yields the full name, for example package:id/tv_success_title when only the
    // title is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
