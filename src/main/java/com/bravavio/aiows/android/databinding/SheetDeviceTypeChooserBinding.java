/*
 * Connects the sheet_device_type_chooser layout to typed fields for its NestedScrollView root and
 * five views under it. inflate builds the tree from the layout and calls bind, and bind can also
 * be used on an existing tree. bind finds each view by ID before constructing the object, so the
 * final fields always refer to the views present at that time.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetDeviceTypeChooserBinding implements ViewBinding {
  /**
   * Private, and reached through getRoot() typed as NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final ImageView chooserBondArtwork;

  @NonNull
  public final ImageView chooserCardArtwork;

  @NonNull
  public final LinearLayout heraCardOption;

  /**
   * Typed as LinearLayout, like heraCardOption, so callers get container methods on it.
   */
  @NonNull
  public final LinearLayout mr20Option;

  private SheetDeviceTypeChooserBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView cancelButton, @NonNull ImageView chooserBondArtwork,
      @NonNull ImageView chooserCardArtwork, @NonNull LinearLayout heraCardOption,
      @NonNull LinearLayout mr20Option) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.chooserBondArtwork = chooserBondArtwork;
    this.chooserCardArtwork = chooserCardArtwork;
    this.heraCardOption = heraCardOption;
    this.mr20Option = mr20Option;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetDeviceTypeChooserBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view is not attached, and the root's layout_ attributes are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDeviceTypeChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout parameters only, and the add happens below. Passing true for
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.sheet_device_type_chooser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetDeviceTypeChooserBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id is updated before each lookup, so a break leaves it holding the missing ID. The earliest
    // missing view in the order cancel_button to mr20_option is reported.
    missingId: {
      id = R.id.cancel_button;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.chooser_bond_artwork;
      ImageView chooserBondArtwork = ViewBindings.findChildViewById(rootView, id);
      if (chooserBondArtwork == null) {
        break missingId;
      }

      id = R.id.chooser_card_artwork;
      ImageView chooserCardArtwork = ViewBindings.findChildViewById(rootView, id);
      if (chooserCardArtwork == null) {
        break missingId;
      }

      id = R.id.hera_card_option;
      LinearLayout heraCardOption = ViewBindings.findChildViewById(rootView, id);
      if (heraCardOption == null) {
        break missingId;
      }

      id = R.id.mr20_option;
      LinearLayout mr20Option = ViewBindings.findChildViewById(rootView, id);
      if (mr20Option == null) {
        break missingId;
      }

      // The layout's top-level view must be a NestedScrollView; any other type fails here with
      // ClassCastException.
      return new SheetDeviceTypeChooserBinding((NestedScrollView) rootView, cancelButton,
          chooserBondArtwork, chooserCardArtwork, heraCardOption, mr20Option);
    }
    // Builds the message from the resource name, so a missing mr20_option is named rather than
    // shown as a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
