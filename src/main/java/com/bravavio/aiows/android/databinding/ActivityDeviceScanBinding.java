/*
 * Gives typed access to the views of the device-scan screen layout. Either inflate overload builds
 * the view tree from that layout and hands its root to bind. bind looks up each required child by
 * id, stops at the first one that is absent and throws, and otherwise passes every view into the
 * private constructor. The resulting object only holds these references and keeps no other state,
 * and getRoot returns the top ConstraintLayout that a caller places on screen.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * Declares the ViewBinding relationships for <code>activity_device_scan.xml</code>.
 */
public final class ActivityDeviceScanBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot. bind casts the given view to ConstraintLayout,
   * so a root of any other type fails with ClassCastException rather than with the missing-id
   * error.
   */
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final LinearLayout backBtn;

  @NonNull public final FigBackdropView backdrop;

  @NonNull public final LinearLayout bottomActions;

  @NonNull public final TextView btnReSearch;

  @NonNull public final CardView deviceCard;

  @NonNull public final CardView deviceCard2;

  @NonNull public final RecyclerView deviceRecyclerView;

  @NonNull public final ScrollView guideContainer;

  /**
   * A container for the help instructions.
   */
  @NonNull public final LinearLayout helpContainer;

  @NonNull public final ImageView ivBleDeviceExample;

  @NonNull public final ImageView ivSearchingDot;

  /**
   * The power button icon for step 1.
   */
  @NonNull public final ImageView ivStep1Power;

  /**
   * The main container view.
   */
  @NonNull public final ConstraintLayout main;

  /**
   * A container for the not found state.
   */
  @NonNull public final LinearLayout noDeviceFound;

  @NonNull public final LinearLayout rightLayout;

  /**
   * A container for the searching state.
   */
  @NonNull public final LinearLayout searchingIndicator;

  @NonNull public final TextView titleText;

  @NonNull public final ConstraintLayout toolbar;

  /**
   * The not found state text.
   */
  @NonNull public final TextView tvNotFoundText;

  /**
   * The searching state text.
   */
  @NonNull public final TextView tvSearchingText;

  @NonNull public final TextView tvStep1Text;

  @NonNull public final TextView tvStep2Text;

  /**
   * Private, so instances come only from bind after every lookup has succeeded; each field is
   * therefore non-null for the object's lifetime.
   */
  private ActivityDeviceScanBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull LinearLayout bottomActions, @NonNull TextView btnReSearch,
      @NonNull CardView deviceCard, @NonNull CardView deviceCard2,
      @NonNull RecyclerView deviceRecyclerView, @NonNull ScrollView guideContainer,
      @NonNull LinearLayout helpContainer, @NonNull ImageView ivBleDeviceExample,
      @NonNull ImageView ivSearchingDot, @NonNull ImageView ivStep1Power,
      @NonNull ConstraintLayout main, @NonNull LinearLayout noDeviceFound,
      @NonNull LinearLayout rightLayout, @NonNull LinearLayout searchingIndicator,
      @NonNull TextView titleText, @NonNull ConstraintLayout toolbar,
      @NonNull TextView tvNotFoundText, @NonNull TextView tvSearchingText,
      @NonNull TextView tvStep1Text, @NonNull TextView tvStep2Text) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.bottomActions = bottomActions;
    this.btnReSearch = btnReSearch;
    this.deviceCard = deviceCard;
    this.deviceCard2 = deviceCard2;
    this.deviceRecyclerView = deviceRecyclerView;
    this.guideContainer = guideContainer;
    this.helpContainer = helpContainer;
    this.ivBleDeviceExample = ivBleDeviceExample;
    this.ivSearchingDot = ivSearchingDot;
    this.ivStep1Power = ivStep1Power;
    this.main = main;
    this.noDeviceFound = noDeviceFound;
    this.rightLayout = rightLayout;
    this.searchingIndicator = searchingIndicator;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.tvNotFoundText = tvNotFoundText;
    this.tvSearchingText = tvSearchingText;
    this.tvStep1Text = tvStep1Text;
    this.tvStep2Text = tvStep2Text;
  }

  /**
   * Returns the same object that bind received, and the main field refers to this view too.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so nothing is attached and the root's layout_ attributes have no
   * container to produce LayoutParams from; the caller attaches the root itself.
   */
  @NonNull
  public static ActivityDeviceScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still lets a non-null parent supply LayoutParams for the
    // root, while the addView below attaches only when asked. attachToParent true with a null
    // parent fails there with NullPointerException.
    View root = inflater.inflate(R.layout.activity_device_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookup and validation live in bind, which is also usable directly on a view that is already
    // inflated.
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceScanBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so that after a break it names the first view that
    // was not found.
    int id;
    // Labeled block: each failed lookup breaks out of it to the throw below, and only a full pass
    // reaches the return inside it. Lookups run in a fixed order, so if both backBtn and toolbar
    // are missing, only backBtn is reported.
    missingId: {
      id = R.id.backBtn;
      // findChildViewById searches below the root and returns null when no view has this id. Its
      // generic result is cast to the declared local type, so a view with the right id but another
      // class throws ClassCastException instead of taking the missing-id path.
      LinearLayout backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.backdrop;
      FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.bottom_actions;
      LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.btn_re_search;
      TextView btnReSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnReSearch == null) {
        break missingId;
      }

      id = R.id.device_card;
      CardView deviceCard = ViewBindings.findChildViewById(rootView, id);
      if (deviceCard == null) {
        break missingId;
      }

      id = R.id.device_card2;
      CardView deviceCard2 = ViewBindings.findChildViewById(rootView, id);
      if (deviceCard2 == null) {
        break missingId;
      }

      id = R.id.device_recycler_view;
      RecyclerView deviceRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (deviceRecyclerView == null) {
        break missingId;
      }

      id = R.id.guide_container;
      ScrollView guideContainer = ViewBindings.findChildViewById(rootView, id);
      if (guideContainer == null) {
        break missingId;
      }

      id = R.id.help_container;
      LinearLayout helpContainer = ViewBindings.findChildViewById(rootView, id);
      if (helpContainer == null) {
        break missingId;
      }

      id = R.id.iv_ble_device_example;
      ImageView ivBleDeviceExample = ViewBindings.findChildViewById(rootView, id);
      if (ivBleDeviceExample == null) {
        break missingId;
      }

      id = R.id.iv_searching_dot;
      ImageView ivSearchingDot = ViewBindings.findChildViewById(rootView, id);
      if (ivSearchingDot == null) {
        break missingId;
      }

      id = R.id.iv_step1_power;
      ImageView ivStep1Power = ViewBindings.findChildViewById(rootView, id);
      if (ivStep1Power == null) {
        break missingId;
      }

      // No lookup for main: it is the root itself, cast to ConstraintLayout, so main and getRoot()
      // return the same object.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.no_device_found;
      LinearLayout noDeviceFound = ViewBindings.findChildViewById(rootView, id);
      if (noDeviceFound == null) {
        break missingId;
      }

      id = R.id.rightLayout;
      LinearLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
      if (rightLayout == null) {
        break missingId;
      }

      id = R.id.searching_indicator;
      LinearLayout searchingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (searchingIndicator == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_not_found_text;
      TextView tvNotFoundText = ViewBindings.findChildViewById(rootView, id);
      if (tvNotFoundText == null) {
        break missingId;
      }

      id = R.id.tv_searching_text;
      TextView tvSearchingText = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchingText == null) {
        break missingId;
      }

      id = R.id.tv_step1_text;
      TextView tvStep1Text = ViewBindings.findChildViewById(rootView, id);
      if (tvStep1Text == null) {
        break missingId;
      }

      id = R.id.tv_step2_text;
      TextView tvStep2Text = ViewBindings.findChildViewById(rootView, id);
      if (tvStep2Text == null) {
        break missingId;
      }

      // Reached only when every lookup found a view; the root is passed twice, once as rootView
      // and once as main.
      return new ActivityDeviceScanBinding((ConstraintLayout) rootView, backBtn, backdrop,
          bottomActions, btnReSearch, deviceCard, deviceCard2, deviceRecyclerView, guideContainer,
          helpContainer, ivBleDeviceExample, ivSearchingDot, ivStep1Power, main, noDeviceFound,
          rightLayout, searchingIndicator, titleText, toolbar, tvNotFoundText, tvSearchingText,
          tvStep1Text, tvStep2Text);
    }
    // getResourceName turns the numeric id into its full package:type/entry name so the message
    // identifies the view. For example, a missing tv_step2_text leaves id at R.id.tv_step2_text,
    // and the message ends with that entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning means callers never receive a binding with absent views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
