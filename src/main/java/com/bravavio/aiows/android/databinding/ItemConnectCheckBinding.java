/*
 * Binds the item_connect_check layout: a LinearLayout root holding a check icon, a title text and
 * a description text. inflate produces the view tree and passes it to bind. bind finds the three
 * children by ID and returns a binding, or throws naming the first child it failed to find.
 * getRoot returns the root, and the children are public fields.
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

public final class ItemConnectCheckBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCheckIcon;

  @NonNull
  public final TextView tvCheckDesc;

  @NonNull
  public final TextView tvCheckTitle;

  private ItemConnectCheckBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivCheckIcon, @NonNull TextView tvCheckDesc,
      @NonNull TextView tvCheckTitle) {
    this.rootView = rootView;
    this.ivCheckIcon = ivCheckIcon;
    this.tvCheckDesc = tvCheckDesc;
    this.tvCheckTitle = tvCheckTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConnectCheckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConnectCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout parameters only; attaching with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_connect_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConnectCheckBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order is icon, description, then title. id is assigned before each search, so a break
    // leaves it on the failing ID; for example, a missing tv_check_desc reports that ID and
    // tv_check_title is not searched.
    missingId: {
      id = R.id.iv_check_icon;
      ImageView ivCheckIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCheckIcon == null) {
        break missingId;
      }

      id = R.id.tv_check_desc;
      TextView tvCheckDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckDesc == null) {
        break missingId;
      }

      id = R.id.tv_check_title;
      TextView tvCheckTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckTitle == null) {
        break missingId;
      }

      // The root is cast only after all three children are found. A root that is not a
      // LinearLayout therefore throws ClassCastException only when the children are all present.
      return new ItemConnectCheckBinding((LinearLayout) rootView, ivCheckIcon, tvCheckDesc,
          tvCheckTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
