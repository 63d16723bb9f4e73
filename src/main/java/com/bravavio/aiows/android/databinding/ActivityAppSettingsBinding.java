/*
 * Wraps the app-settings layout in typed references to its views. inflate() builds the tree from
 * R.layout.activity_app_settings and passes it to bind(); callers that already hold the tree can
 * call bind() directly. bind() looks up each required child by id in a fixed order and stops at
 * the first miss with a NullPointerException naming that id, so a returned instance never holds a
 * null reference. The top ConstraintLayout serves both as getRoot() and as the main field. One
 * reference is the project's own FigBackdropView; all the others are platform widgets.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * Holds one public final reference for each required view and keeps the root privately. Instances
 * come only from bind(), because the constructor is private.
 */
public final class ActivityAppSettingsBinding implements ViewBinding {
  /**
   * Holds the object that getRoot() returns; bind() passes the same rootView here and to main.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout backBtn;

  /**
   * The project's FigBackdropView. Its lookup needs the view with this id to be that exact class
   * or a subclass; any other class makes bind() throw ClassCastException.
   */
  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final LinearLayout btnAbout;

  @NonNull
  public final LinearLayout btnDeviceManagement;

  @NonNull
  public final LinearLayout btnFeedback;

  @NonNull
  public final LinearLayout btnHomeRecordActionsGuide;

  @NonNull
  public final LinearLayout btnLanguage;

  @NonNull
  public final LinearLayout btnLogOut;

  @NonNull
  public final LinearLayout btnPrivacyLegal;

  @NonNull
  public final LinearLayout btnSubscription;

  @NonNull
  public final LinearLayout btnSupport;

  @NonNull
  public final LinearLayout btnTrash;

  @NonNull
  public final LinearLayout btnVoiceprint;

  @NonNull
  public final LinearLayout cardAccount;

  /**
   * Declared as plain View, so any widget type carrying this id passes the lookup; callers reach
   * only View methods without casting.
   */
  @NonNull
  public final View dividerSubscription;

  /**
   * Filled by casting the root rather than by an id lookup, so it is the same object as rootView.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final LinearLayout settingsContainer;

  @NonNull
  public final ScrollView settingsScroll;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvAccountPrimary;

  @NonNull
  public final TextView tvAccountSecondary;

  @NonNull
  public final TextView tvAvatarInitials;

  @NonNull
  public final TextView tvDeviceStatus;

  @NonNull
  public final TextView tvLanguageValue;

  @NonNull
  public final TextView tvSubscriptionLabel;

  @NonNull
  public final TextView tvSubscriptionPlan;

  @NonNull
  public final TextView tvTrashValue;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvVoiceprintValue;

  /**
   * Copies each argument into its field without checking it; the non-null guarantee rests entirely
   * on bind(), which is its only caller here.
   */
  private ActivityAppSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull LinearLayout btnAbout, @NonNull LinearLayout btnDeviceManagement,
      @NonNull LinearLayout btnFeedback, @NonNull LinearLayout btnHomeRecordActionsGuide,
      @NonNull LinearLayout btnLanguage, @NonNull LinearLayout btnLogOut,
      @NonNull LinearLayout btnPrivacyLegal, @NonNull LinearLayout btnSubscription,
      @NonNull LinearLayout btnSupport, @NonNull LinearLayout btnTrash,
      @NonNull LinearLayout btnVoiceprint, @NonNull LinearLayout cardAccount,
      @NonNull View dividerSubscription, @NonNull ConstraintLayout main,
      @NonNull LinearLayout settingsContainer, @NonNull ScrollView settingsScroll,
      @NonNull TextView titleText, @NonNull ConstraintLayout toolbar,
      @NonNull TextView tvAccountPrimary, @NonNull TextView tvAccountSecondary,
      @NonNull TextView tvAvatarInitials, @NonNull TextView tvDeviceStatus,
      @NonNull TextView tvLanguageValue, @NonNull TextView tvSubscriptionLabel,
      @NonNull TextView tvSubscriptionPlan, @NonNull TextView tvTrashValue,
      @NonNull TextView tvVersion, @NonNull TextView tvVoiceprintValue) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.btnAbout = btnAbout;
    this.btnDeviceManagement = btnDeviceManagement;
    this.btnFeedback = btnFeedback;
    this.btnHomeRecordActionsGuide = btnHomeRecordActionsGuide;
    this.btnLanguage = btnLanguage;
    this.btnLogOut = btnLogOut;
    this.btnPrivacyLegal = btnPrivacyLegal;
    this.btnSubscription = btnSubscription;
    this.btnSupport = btnSupport;
    this.btnTrash = btnTrash;
    this.btnVoiceprint = btnVoiceprint;
    this.cardAccount = cardAccount;
    this.dividerSubscription = dividerSubscription;
    this.main = main;
    this.settingsContainer = settingsContainer;
    this.settingsScroll = settingsScroll;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.tvAccountPrimary = tvAccountPrimary;
    this.tvAccountSecondary = tvAccountSecondary;
    this.tvAvatarInitials = tvAvatarInitials;
    this.tvDeviceStatus = tvDeviceStatus;
    this.tvLanguageValue = tvLanguageValue;
    this.tvSubscriptionLabel = tvSubscriptionLabel;
    this.tvSubscriptionPlan = tvSubscriptionPlan;
    this.tvTrashValue = tvTrashValue;
    this.tvVersion = tvVersion;
    this.tvVoiceprintValue = tvVoiceprintValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the three-argument form with no parent and no attach step, leaving the caller to place
    // the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the tree; a non-null parent only lends
    // layout params, and attaching, if wanted, happens in the next step.
    View root = inflater.inflate(R.layout.activity_app_settings, parent, false);
    // With attachToParent true, parent must not be null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind() runs whether or not the tree was attached, so a missing view still throws after the
    // root has been added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityAppSettingsBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the first missing view.
    int id;
    // Each lookup assigns id first, so after a break id holds the first missing id. Later views
    // are never checked; with both btn_about and tv_version absent, only btn_about is reported.
    missingId: {
      id = R.id.backBtn;
      // The result type follows the variable declaration, so a view found with this id but of an
      // incompatible class throws ClassCastException here instead of breaking out.
      FrameLayout backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.backdrop;
      FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.btn_about;
      LinearLayout btnAbout = ViewBindings.findChildViewById(rootView, id);
      if (btnAbout == null) {
        break missingId;
      }

      id = R.id.btn_device_management;
      LinearLayout btnDeviceManagement = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceManagement == null) {
        break missingId;
      }

      id = R.id.btn_feedback;
      LinearLayout btnFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedback == null) {
        break missingId;
      }

      id = R.id.btn_home_record_actions_guide;
      LinearLayout btnHomeRecordActionsGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeRecordActionsGuide == null) {
        break missingId;
      }

      id = R.id.btn_language;
      LinearLayout btnLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnLanguage == null) {
        break missingId;
      }

      id = R.id.btn_log_out;
      LinearLayout btnLogOut = ViewBindings.findChildViewById(rootView, id);
      if (btnLogOut == null) {
        break missingId;
      }

      id = R.id.btn_privacy_legal;
      LinearLayout btnPrivacyLegal = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacyLegal == null) {
        break missingId;
      }

      id = R.id.btn_subscription;
      LinearLayout btnSubscription = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscription == null) {
        break missingId;
      }

      id = R.id.btn_support;
      LinearLayout btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.btn_trash;
      LinearLayout btnTrash = ViewBindings.findChildViewById(rootView, id);
      if (btnTrash == null) {
        break missingId;
      }

      id = R.id.btn_voiceprint;
      LinearLayout btnVoiceprint = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceprint == null) {
        break missingId;
      }

      id = R.id.card_account;
      LinearLayout cardAccount = ViewBindings.findChildViewById(rootView, id);
      if (cardAccount == null) {
        break missingId;
      }

      id = R.id.divider_subscription;
      View dividerSubscription = ViewBindings.findChildViewById(rootView, id);
      if (dividerSubscription == null) {
        break missingId;
      }

      // The root has to be a ConstraintLayout; any other root class fails this cast and throws
      // before the settings_container lookup runs.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.settings_container;
      LinearLayout settingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContainer == null) {
        break missingId;
      }

      id = R.id.settings_scroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Looks up a nested ConstraintLayout inside the root, distinct from main, which is the root
      // itself.
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_account_primary;
      TextView tvAccountPrimary = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountPrimary == null) {
        break missingId;
      }

      id = R.id.tv_account_secondary;
      TextView tvAccountSecondary = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountSecondary == null) {
        break missingId;
      }

      id = R.id.tv_avatar_initials;
      TextView tvAvatarInitials = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarInitials == null) {
        break missingId;
      }

      id = R.id.tv_device_status;
      TextView tvDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceStatus == null) {
        break missingId;
      }

      id = R.id.tv_language_value;
      TextView tvLanguageValue = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguageValue == null) {
        break missingId;
      }

      id = R.id.tv_subscription_label;
      TextView tvSubscriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscriptionLabel == null) {
        break missingId;
      }

      id = R.id.tv_subscription_plan;
      TextView tvSubscriptionPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscriptionPlan == null) {
        break missingId;
      }

      id = R.id.tv_trash_value;
      TextView tvTrashValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTrashValue == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Last of the required lookups; passing it means every earlier view was found too.
      id = R.id.tv_voiceprint_value;
      TextView tvVoiceprintValue = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceprintValue == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded; rootView is cast again here and ends up in both
      // the root field and main.
      return new ActivityAppSettingsBinding((ConstraintLayout) rootView, backBtn, backdrop,
          btnAbout, btnDeviceManagement, btnFeedback, btnHomeRecordActionsGuide, btnLanguage,
          btnLogOut, btnPrivacyLegal, btnSubscription, btnSupport, btnTrash, btnVoiceprint,
          cardAccount, dividerSubscription, main, settingsContainer, settingsScroll, titleText,
          toolbar, tvAccountPrimary, tvAccountSecondary, tvAvatarInitials, tvDeviceStatus,
          tvLanguageValue, tvSubscriptionLabel, tvSubscriptionPlan, tvTrashValue, tvVersion,
          tvVoiceprintValue);
    }
    // Maps the failing id to its full resource name, for example the entry name of tv_trash_value
    // if that view is absent, so the message identifies the view and not just a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
