/*
 * Binds the activity_device_cellular_optin layout to typed fields. The two inflate overloads
 * create the view tree, and bind resolves nineteen required children by ID in a fixed order. bind
 * also reuses the root itself as main. Only when every lookup succeeds does bind call the private
 * constructor, which copies the references into public final fields. Callers then work with the
 * widgets through those fields without casting. The first missing view stops binding with an
 * exception that names its resource.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * Each declared field type must match the widget class that the layout uses for that ID. A layout
 * change, such as turning a LinearLayout into another view group, needs the same change here,
 * because the lookup result is assigned to the declared type and a mismatch throws
 * ClassCastException during bind.
 */
public final class ActivityDeviceCellularOptinBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a LinearLayout rather than a button, so any click handling is attached to the
   * container view.
   */
  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final LinearLayout bottomActions;

  @NonNull
  public final MaterialButton btnPrimary;

  @NonNull
  public final TextView btnSkip;

  @NonNull
  public final ScrollView contentScroll;

  @NonNull
  public final TextView deliveryError;

  /**
   * Same object as rootView and getRoot(), exposed under the layout root's ID name.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final LinearLayout onboardingChecks;

  @NonNull
  public final TextView onboardingDescription;

  @NonNull
  public final TextView onboardingFooter;

  /**
   * Together with onboardingStatusBluetooth and onboardingStatusVoice, these are three separate
   * TextViews that must all exist in the layout for bind to succeed.
   */
  @NonNull
  public final TextView onboardingStatus4g;

  @NonNull
  public final TextView onboardingStatusBluetooth;

  @NonNull
  public final TextView onboardingStatusVoice;

  @NonNull
  public final TextView onboardingTitle;

  @NonNull
  public final LinearProgressIndicator progressOptin;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final LinearLayout voiceSearchSection;

  @NonNull
  public final TextView voiceSearchStatus;

  @NonNull
  public final SwitchCompat voiceSearchSwitch;

  /**
   * Parameter order is positional and must line up with the argument list in bind. Several
   * neighbouring parameters share the TextView type, so a swap would still compile and would
   * silently bind one text view to another's field.
   */
  private ActivityDeviceCellularOptinBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull LinearLayout bottomActions, @NonNull MaterialButton btnPrimary,
      @NonNull TextView btnSkip, @NonNull ScrollView contentScroll,
      @NonNull TextView deliveryError, @NonNull ConstraintLayout main,
      @NonNull LinearLayout onboardingChecks, @NonNull TextView onboardingDescription,
      @NonNull TextView onboardingFooter, @NonNull TextView onboardingStatus4g,
      @NonNull TextView onboardingStatusBluetooth, @NonNull TextView onboardingStatusVoice,
      @NonNull TextView onboardingTitle, @NonNull LinearProgressIndicator progressOptin,
      @NonNull ConstraintLayout toolbar, @NonNull LinearLayout voiceSearchSection,
      @NonNull TextView voiceSearchStatus, @NonNull SwitchCompat voiceSearchSwitch) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.bottomActions = bottomActions;
    this.btnPrimary = btnPrimary;
    this.btnSkip = btnSkip;
    this.contentScroll = contentScroll;
    this.deliveryError = deliveryError;
    this.main = main;
    this.onboardingChecks = onboardingChecks;
    this.onboardingDescription = onboardingDescription;
    this.onboardingFooter = onboardingFooter;
    this.onboardingStatus4g = onboardingStatus4g;
    this.onboardingStatusBluetooth = onboardingStatusBluetooth;
    this.onboardingStatusVoice = onboardingStatusVoice;
    this.onboardingTitle = onboardingTitle;
    this.progressOptin = progressOptin;
    this.toolbar = toolbar;
    this.voiceSearchSection = voiceSearchSection;
    this.voiceSearchStatus = voiceSearchStatus;
    this.voiceSearchSwitch = voiceSearchSwitch;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceCellularOptinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceCellularOptinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when a parent is given. The parent only supplies layout
    // parameters, and the returned view is the layout's own root.
    View root = inflater.inflate(R.layout.activity_device_cellular_optin, parent, false);
    if (attachToParent) {
      // Adding manually after inflation gives the same tree as attaching during inflation, while
      // bind still gets the inflated root rather than the parent. parent must not be null when
      // attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceCellularOptinBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block gives every failed lookup one shared exit. The lookups run in the order
    // listed, so if several views are absent, only the first one reached is reported.
    missingId: {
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

      // Resource IDs in this layout mix snake_case and camelCase, such as bottom_actions and
      // onboardingChecks. The field names use camelCase in every case, so a field's name is not
      // always its ID.
      id = R.id.bottom_actions;
      LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.btn_primary;
      MaterialButton btnPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.btn_skip;
      TextView btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      id = R.id.content_scroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.deliveryError;
      TextView deliveryError = ViewBindings.findChildViewById(rootView, id);
      if (deliveryError == null) {
        break missingId;
      }

      // Taken directly from the root rather than looked up. This cast and the one in the return
      // statement both require the layout's root to be a ConstraintLayout.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.onboardingChecks;
      LinearLayout onboardingChecks = ViewBindings.findChildViewById(rootView, id);
      if (onboardingChecks == null) {
        break missingId;
      }

      id = R.id.onboardingDescription;
      TextView onboardingDescription = ViewBindings.findChildViewById(rootView, id);
      if (onboardingDescription == null) {
        break missingId;
      }

      id = R.id.onboardingFooter;
      TextView onboardingFooter = ViewBindings.findChildViewById(rootView, id);
      if (onboardingFooter == null) {
        break missingId;
      }

      id = R.id.onboardingStatus4g;
      TextView onboardingStatus4g = ViewBindings.findChildViewById(rootView, id);
      if (onboardingStatus4g == null) {
        break missingId;
      }

      id = R.id.onboardingStatusBluetooth;
      TextView onboardingStatusBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (onboardingStatusBluetooth == null) {
        break missingId;
      }

      id = R.id.onboardingStatusVoice;
      TextView onboardingStatusVoice = ViewBindings.findChildViewById(rootView, id);
      if (onboardingStatusVoice == null) {
        break missingId;
      }

      id = R.id.onboardingTitle;
      TextView onboardingTitle = ViewBindings.findChildViewById(rootView, id);
      if (onboardingTitle == null) {
        break missingId;
      }

      id = R.id.progress_optin;
      LinearProgressIndicator progressOptin = ViewBindings.findChildViewById(rootView, id);
      if (progressOptin == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // A second ConstraintLayout found under the root, distinct from main and rootView.
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.voiceSearchSection;
      LinearLayout voiceSearchSection = ViewBindings.findChildViewById(rootView, id);
      if (voiceSearchSection == null) {
        break missingId;
      }

      id = R.id.voiceSearchStatus;
      TextView voiceSearchStatus = ViewBindings.findChildViewById(rootView, id);
      if (voiceSearchStatus == null) {
        break missingId;
      }

      id = R.id.voiceSearchSwitch;
      // SwitchCompat from AppCompat, not the Material switch, so its type here must follow the
      // layout's choice of class.
      SwitchCompat voiceSearchSwitch = ViewBindings.findChildViewById(rootView, id);
      if (voiceSearchSwitch == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups return non-null, which is what lets every field
      // carry the NonNull annotation. The root is passed twice, once as rootView and once as main.
      return new ActivityDeviceCellularOptinBinding((ConstraintLayout) rootView, backBtn, backdrop,
          bottomActions, btnPrimary, btnSkip, contentScroll, deliveryError, main, onboardingChecks,
          onboardingDescription, onboardingFooter, onboardingStatus4g, onboardingStatusBluetooth,
          onboardingStatusVoice, onboardingTitle, progressOptin, toolbar, voiceSearchSection,
          voiceSearchStatus, voiceSearchSwitch);
    }
    // Runs only after a break, when id still holds the ID of the view that was not found.
    // getResourceName turns it into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown to signal a layout that lacks a required view, so the failure
    // shows up at bind time rather than at a later use of the field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
