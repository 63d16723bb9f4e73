/*
 * Turns the language settings screen's layout into one object whose public final fields hold typed
 * references to its views. inflate inflates the layout and passes the root to bind, or a caller
 * hands an existing root to bind directly. bind looks up each child by id and builds the instance
 * only if every lookup succeeds; otherwise it throws with the name of the first absent id. The
 * fields never change once set.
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

public final class ActivityLanguageSettingsBinding implements ViewBinding {
  /**
   * The top-level ConstraintLayout returned by getRoot; the same object as main.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout aiLanguageRow;

  @NonNull
  public final TextView aiLanguageValue;

  @NonNull
  public final TextView aiNoteHelpApp;

  @NonNull
  public final TextView aiNoteHelpDaily;

  @NonNull
  public final TextView aiNoteHelpFixed;

  @NonNull
  public final TextView aiNoteHelpFollowApp;

  @NonNull
  public final TextView aiNoteHelpFollowTranscript;

  @NonNull
  public final TextView aiNoteHelpHistory;

  @NonNull
  public final TextView aiNoteHelpOriginal;

  @NonNull
  public final TextView aiNoteHelpScope;

  @NonNull
  public final LinearLayout appLanguageRow;

  @NonNull
  public final TextView appLanguageValue;

  /**
   * A FrameLayout here, while the import-task binding's backBtn is a LinearLayout; the declared
   * type must match the view in this layout resource or bind throws ClassCastException.
   */
  @NonNull
  public final FrameLayout backBtn;

  /**
   * Assigned from the root itself, not looked up, so it always equals getRoot().
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final ScrollView settingsScroll;

  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * Private, so bind is the only way to create an instance; every argument has already been
   * null-checked there.
   */
  private ActivityLanguageSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout aiLanguageRow, @NonNull TextView aiLanguageValue,
      @NonNull TextView aiNoteHelpApp, @NonNull TextView aiNoteHelpDaily,
      @NonNull TextView aiNoteHelpFixed, @NonNull TextView aiNoteHelpFollowApp,
      @NonNull TextView aiNoteHelpFollowTranscript, @NonNull TextView aiNoteHelpHistory,
      @NonNull TextView aiNoteHelpOriginal, @NonNull TextView aiNoteHelpScope,
      @NonNull LinearLayout appLanguageRow, @NonNull TextView appLanguageValue,
      @NonNull FrameLayout backBtn, @NonNull ConstraintLayout main,
      @NonNull ScrollView settingsScroll, @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.aiLanguageRow = aiLanguageRow;
    this.aiLanguageValue = aiLanguageValue;
    this.aiNoteHelpApp = aiNoteHelpApp;
    this.aiNoteHelpDaily = aiNoteHelpDaily;
    this.aiNoteHelpFixed = aiNoteHelpFixed;
    this.aiNoteHelpFollowApp = aiNoteHelpFollowApp;
    this.aiNoteHelpFollowTranscript = aiNoteHelpFollowTranscript;
    this.aiNoteHelpHistory = aiNoteHelpHistory;
    this.aiNoteHelpOriginal = aiNoteHelpOriginal;
    this.aiNoteHelpScope = aiNoteHelpScope;
    this.appLanguageRow = appLanguageRow;
    this.appLanguageValue = appLanguageValue;
    this.backBtn = backBtn;
    this.main = main;
    this.settingsScroll = settingsScroll;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent and no attaching, leaving the root detached for the caller to place.
   */
  @NonNull
  public static ActivityLanguageSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is done with addView after inflation, so attachToParent true needs a non-null
   * parent. Since addView comes before bind, a missing id leaves the root already attached when
   * bind throws.
   */
  @NonNull
  public static ActivityLanguageSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_language_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, and each found view must match its field's class, or a
   * ClassCastException is thrown.
   */
  @NonNull
  public static ActivityLanguageSettingsBinding bind(@NonNull View rootView) {
    // Holds the id being checked, so on break it names the first missing view in lookup order; for
    // example, with ai_note_help_daily and toolbar both absent, ai_note_help_daily is reported.
    int id;
    // The exception after this block is reached only through a break, because passing every check
    // returns inside it.
    missingId: {
      id = R.id.ai_language_row;
      LinearLayout aiLanguageRow = ViewBindings.findChildViewById(rootView, id);
      if (aiLanguageRow == null) {
        break missingId;
      }

      id = R.id.ai_language_value;
      TextView aiLanguageValue = ViewBindings.findChildViewById(rootView, id);
      if (aiLanguageValue == null) {
        break missingId;
      }

      id = R.id.ai_note_help_app;
      TextView aiNoteHelpApp = ViewBindings.findChildViewById(rootView, id);
      if (aiNoteHelpApp == null) {
        break missingId;
      }

      id = R.id.ai_note_help_daily;
      TextView aiNoteHelpDaily = ViewBindings.findChildViewById(rootView, id);
      if (aiNoteHelpDaily == null) {
        break missingId;
      }

      id = R.id.ai_note_help_fixed;
      TextView aiNoteHelpFixed = ViewBindings.findChildViewById(rootView, id);
      if (aiNoteHelpFixed == null) {
        break missingId;
      }

      id = R.id.ai_note_help_follow_app;
      TextView aiNoteHelpFollowApp = ViewBindings.findChildViewById(rootView, id);
      if (aiNoteHelpFollowApp == null) {
        break missingId;
      }

      id = R.id.ai_note_help_follow_transcript;
      TextView aiNoteHelpFollowTranscript = ViewBindings.findChildViewById(rootView, id);
      if (aiNoteHelpFollowTranscript == null) {
        break missingId;
      }

      id = R.id.ai_note_help_history;
      TextView aiNoteHelpHistory = ViewBindings.findChildViewById(rootView, id);
      if (aiNoteHelpHistory == null) {
        break missingId;
      }

      id = R.id.ai_note_help_original;
      TextView aiNoteHelpOriginal = ViewBindings.findChildViewById(rootView, id);
      if (aiNoteHelpOriginal == null) {
        break missingId;
      }

      id = R.id.ai_note_help_scope;
      TextView aiNoteHelpScope = ViewBindings.findChildViewById(rootView, id);
      if (aiNoteHelpScope == null) {
        break missingId;
      }

      id = R.id.app_language_row;
      LinearLayout appLanguageRow = ViewBindings.findChildViewById(rootView, id);
      if (appLanguageRow == null) {
        break missingId;
      }

      id = R.id.app_language_value;
      TextView appLanguageValue = ViewBindings.findChildViewById(rootView, id);
      if (appLanguageValue == null) {
        break missingId;
      }

      id = R.id.backBtn;
      FrameLayout backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      // No lookup and no break possible; id keeps backBtn's value, which does no harm.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.settings_scroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Arguments must match the constructor's parameter order, where many TextViews sit side by
      // side and could be swapped without a compile error.
      return new ActivityLanguageSettingsBinding((ConstraintLayout) rootView, aiLanguageRow,
          aiLanguageValue, aiNoteHelpApp, aiNoteHelpDaily, aiNoteHelpFixed, aiNoteHelpFollowApp,
          aiNoteHelpFollowTranscript, aiNoteHelpHistory, aiNoteHelpOriginal, aiNoteHelpScope,
          appLanguageRow, appLanguageValue, backBtn, main, settingsScroll, toolbar);
    }
    // getResourceName gives the full resource name of the missing id for the message; the
    // exception goes uncaught to the caller of bind or inflate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
