/*
 * Binds the activity_device_preference layout into a typed holder. Plain views go directly into
 * its fields, while two included sub-layouts are wrapped in their own binding classes. inflate
 * creates the tree and passes the root to bind. bind walks eleven IDs, hands each included view to
 * the matching binding class's bind, and constructs the holder only when every lookup has
 * succeeded. A missing ID ends the walk with a NullPointerException that names it. Callers reach
 * nested views through modeTutorial and successHeader rather than through this class's own fields.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.box.device.RecordingImportSettingsView;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * The holder is immutable: the private constructor is the only writer, and bind is its only
 * caller.
 */
public final class ActivityDevicePreferenceBinding implements ViewBinding {
  /**
   * The tree root returned by getRoot; main holds the same instance.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final LinearLayout bottomActions;

  @NonNull
  public final MaterialButton btnPrimary;

  @NonNull
  public final ConstraintLayout main;

  /**
   * Holds a nested binding, not a View, so views inside the included layout are reached as
   * modeTutorial's own fields.
   */
  @NonNull
  public final ViewPairingModeTutorialBinding modeTutorial;

  @NonNull
  public final LinearProgressIndicator preferenceProgress;

  @NonNull
  public final RecordingImportSettingsView settingsFields;

  /**
   * Like modeTutorial, this is the included layout's binding, not its root view.
   */
  @NonNull
  public final ViewPairingSuccessHeaderBinding successHeader;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvChangeLater;

  private ActivityDevicePreferenceBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull LinearLayout bottomActions, @NonNull MaterialButton btnPrimary,
      @NonNull ConstraintLayout main, @NonNull ViewPairingModeTutorialBinding modeTutorial,
      @NonNull LinearProgressIndicator preferenceProgress,
      @NonNull RecordingImportSettingsView settingsFields,
      @NonNull ViewPairingSuccessHeaderBinding successHeader, @NonNull TextView titleText,
      @NonNull ConstraintLayout toolbar, @NonNull TextView tvChangeLater) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.bottomActions = bottomActions;
    this.btnPrimary = btnPrimary;
    this.main = main;
    this.modeTutorial = modeTutorial;
    this.preferenceProgress = preferenceProgress;
    this.settingsFields = settingsFields;
    this.successHeader = successHeader;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.tvChangeLater = tvChangeLater;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflating with no parent leaves the root without layout params from a container, and it is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityDevicePreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attachment is done manually after bind's inputs are ready; passing attachToParent true with a
   * null parent makes addView throw.
   */
  @NonNull
  public static ActivityDevicePreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_device_preference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The walk order fixes which ID is reported when several are missing: id is overwritten just
   * before each lookup, so the break leaves it at the first absent one. For example, a missing
   * btn_primary is reported even if titleText is missing too.
   */
  @NonNull
  public static ActivityDevicePreferenceBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block and reports its ID.
    int id;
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

      // main is the root view itself, cast rather than searched for, so it cannot be the reason
      // the block is left.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.mode_tutorial;
      // The included layout is looked up as a plain View, because only its own binding knows the
      // types inside it.
      View modeTutorial = ViewBindings.findChildViewById(rootView, id);
      if (modeTutorial == null) {
        break missingId;
      }
      // This runs before the later lookups, so the nested layout is bound before
      // preference_progress is even checked.
      ViewPairingModeTutorialBinding binding_modeTutorial = ViewPairingModeTutorialBinding.bind(modeTutorial);

      id = R.id.preference_progress;
      LinearProgressIndicator preferenceProgress = ViewBindings.findChildViewById(rootView, id);
      if (preferenceProgress == null) {
        break missingId;
      }

      id = R.id.settings_fields;
      RecordingImportSettingsView settingsFields = ViewBindings.findChildViewById(rootView, id);
      if (settingsFields == null) {
        break missingId;
      }

      id = R.id.success_header;
      // Same pattern as mode_tutorial: find the included root, then wrap it in its binding class.
      View successHeader = ViewBindings.findChildViewById(rootView, id);
      if (successHeader == null) {
        break missingId;
      }
      ViewPairingSuccessHeaderBinding binding_successHeader = ViewPairingSuccessHeaderBinding.bind(successHeader);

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

      id = R.id.tv_change_later;
      TextView tvChangeLater = ViewBindings.findChildViewById(rootView, id);
      if (tvChangeLater == null) {
        break missingId;
      }

      // The constructor receives the nested bindings, not the raw included views, which is why
      // those fields have binding types.
      return new ActivityDevicePreferenceBinding((ConstraintLayout) rootView, backBtn, backdrop,
          bottomActions, btnPrimary, main, binding_modeTutorial, preferenceProgress, settingsFields,
          binding_successHeader, titleText, toolbar, tvChangeLater);
    }
    // Turns the failing numeric ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
