/*
 * Binds the item_ble_device layout, a CardView containing an icon, name, status and bound-badge
 * texts, and a connect control that is itself a TextView. inflate creates the views and passes
 * them to bind. bind resolves the five children by ID one after another and returns a binding, or
 * throws on the first ID it cannot find. The root CardView is exposed both through getRoot and as
 * the public deviceCard field.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemBleDeviceBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView btnConnect;

  @NonNull
  public final CardView deviceCard;

  @NonNull
  public final ImageView ivDeviceIcon;

  @NonNull
  public final TextView tvBoundBadge;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvDeviceStatus;

  private ItemBleDeviceBinding(@NonNull CardView rootView, @NonNull TextView btnConnect,
      @NonNull CardView deviceCard, @NonNull ImageView ivDeviceIcon,
      @NonNull TextView tvBoundBadge, @NonNull TextView tvDeviceName,
      @NonNull TextView tvDeviceStatus) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.deviceCard = deviceCard;
    this.ivDeviceIcon = ivDeviceIcon;
    this.tvBoundBadge = tvBoundBadge;
    this.tvDeviceName = tvDeviceName;
    this.tvDeviceStatus = tvDeviceStatus;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBleDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBleDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters only. With attachToParent true it must be non-null,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.item_ble_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBleDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup so that, after a break, it names the missing view. With
    // btn_connect present but iv_device_icon absent, the message reports iv_device_icon and the
    // three text views are skipped.
    missingId: {
      id = R.id.btn_connect;
      TextView btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      // deviceCard is the root cast, not a lookup, so it cannot be missing and is the same object
      // as rootView. A root that is not a CardView throws ClassCastException.
      CardView deviceCard = (CardView) rootView;

      id = R.id.iv_device_icon;
      ImageView ivDeviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivDeviceIcon == null) {
        break missingId;
      }

      id = R.id.tv_bound_badge;
      TextView tvBoundBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBoundBadge == null) {
        break missingId;
      }

      id = R.id.tv_device_name;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_device_status;
      TextView tvDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceStatus == null) {
        break missingId;
      }

      return new ItemBleDeviceBinding((CardView) rootView, btnConnect, deviceCard, ivDeviceIcon,
          tvBoundBadge, tvDeviceName, tvDeviceStatus);
    }
    // Reached only through a break; getResourceName gives the full resource name of the failed ID
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
