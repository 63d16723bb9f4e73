/*
 * Binds the privacy and legal settings layout, whose ConstraintLayout root contains a back button,
 * four tappable LinearLayout entries, a usage-statistics switch, a scroll view, a toolbar and a
 * diagnostics state text. inflate builds the tree and bind resolves every child once by ID into
 * final public fields, so screen code works with typed references. The root is cast instead of
 * looked up and is held as both rootView and main. The first required ID not found ends binding
 * with a NullPointerException that names it.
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

import com.google.android.material.materialswitch.MaterialSwitch;
import com.bravavio.aiows.android.R;

/**
 * A view binding class for layout/activity_privacy_legal.xml.
 *
 * <p>Intended to be bound to a {@link View} that contains that layout's root view.
 *
 * @see ActivityPrivacyLegalBinding#bind(View)
 * @see ActivityPrivacyLegalBinding#inflate(LayoutInflater)
 * @see ActivityPrivacyLegalBinding#inflate(LayoutInflater, ViewGroup, boolean)
 */
@SuppressWarnings({"warnings", "unused", "nullness"})
public final class ActivityPrivacyLegalBinding implements ViewBinding {
  // Same object as main; returned by getRoot.
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * 返回按钮
   */
  @NonNull
  public final FrameLayout backBtn;

  /**
   * ai_data_usage entry
   */
  @NonNull
  public final LinearLayout btnAiDataUsage;

  /**
   * diagnostics_control entry
   */
  @NonNull
  public final LinearLayout btnDiagnosticsControl;

  /**
   * privacy_policy entry
   */
  @NonNull
  public final LinearLayout btnPrivacyPolicy;

  /**
   * voiceprint_consent entry
   */
  @NonNull
  public final LinearLayout btnVoiceprintConsent;

  /**
   * 全局根布局
   */
  @NonNull
  public final ConstraintLayout main;

  // Resolved from R.id.settings_scroll. The search covers the whole subtree below the root, so
  // this view may be nested at any depth.
  @NonNull
  public final ScrollView settingsScroll;

  /**
   * 使用统计开关控件
   */
  @NonNull
  public final MaterialSwitch switchUsageStats;

  /**
   * Top toolbar
   */
  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * diagnostics_control entry 的状态摘要
   */
  @NonNull
  public final TextView tvDiagnosticsState;

  // Only bind calls this, after every lookup has returned non-null.
  private ActivityPrivacyLegalBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout backBtn, @NonNull LinearLayout btnAiDataUsage,
      @NonNull LinearLayout btnDiagnosticsControl, @NonNull LinearLayout btnPrivacyPolicy,
      @NonNull LinearLayout btnVoiceprintConsent, @NonNull ConstraintLayout main,
      @NonNull ScrollView settingsScroll, @NonNull MaterialSwitch switchUsageStats,
      @NonNull ConstraintLayout toolbar, @NonNull TextView tvDiagnosticsState) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.btnAiDataUsage = btnAiDataUsage;
    this.btnDiagnosticsControl = btnDiagnosticsControl;
    this.btnPrivacyPolicy = btnPrivacyPolicy;
    this.btnVoiceprintConsent = btnVoiceprintConsent;
    this.main = main;
    this.settingsScroll = settingsScroll;
    this.switchUsageStats = switchUsageStats;
    this.toolbar = toolbar;
    this.tvDiagnosticsState = tvDiagnosticsState;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrivacyLegalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  // attachToRoot is fixed to false so the returned view is the layout root; parent, if given,
  // supplies LayoutParams only.
  @NonNull
  public static ActivityPrivacyLegalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_privacy_legal, parent, false);
    // A true attachToParent with a null parent fails here with NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  // IDs are tried in field order, and each is written to id before its lookup so that a break
  // leaves id on the view not found. For example, if btn_privacy_policy is absent, the four
  // earlier lookups succeed and the exception names btn_privacy_policy.
  @NonNull
  public static ActivityPrivacyLegalBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.backBtn;
      FrameLayout backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.btn_ai_data_usage;
      LinearLayout btnAiDataUsage = ViewBindings.findChildViewById(rootView, id);
      if (btnAiDataUsage == null) {
        break missingId;
      }

      id = R.id.btn_diagnostics_control;
      LinearLayout btnDiagnosticsControl = ViewBindings.findChildViewById(rootView, id);
      if (btnDiagnosticsControl == null) {
        break missingId;
      }

      id = R.id.btn_privacy_policy;
      LinearLayout btnPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.btn_voiceprint_consent;
      LinearLayout btnVoiceprintConsent = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceprintConsent == null) {
        break missingId;
      }

      // The root is not looked up, because findChildViewById does not return the view it starts
      // from. A non-ConstraintLayout root throws ClassCastException.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.settings_scroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      // This ID is camelCase while most IDs here are snake_case, so error messages show each entry
      // name exactly as written in the layout.
      id = R.id.switchUsageStats;
      MaterialSwitch switchUsageStats = ViewBindings.findChildViewById(rootView, id);
      if (switchUsageStats == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_diagnostics_state;
      TextView tvDiagnosticsState = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnosticsState == null) {
        break missingId;
      }

      return new ActivityPrivacyLegalBinding((ConstraintLayout) rootView, backBtn, btnAiDataUsage,
          btnDiagnosticsControl, btnPrivacyPolicy, btnVoiceprintConsent, main, settingsScroll,
          switchUsageStats, toolbar, tvDiagnosticsState);
    }
    // Reached only through a break. getResourceName produces the package:type/entry form of the
    // absent ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
