/*
 * Binds the voiceprint recording screen's layout to typed fields, so code driving the recording
 * flow can reach the wave view, timer, record toggle, submit controls and success panel without
 * repeated lookups. inflate inflates activity_voiceprint_record and hands the root to bind. A
 * caller may also call bind directly on a view already inflated from that layout. bind resolves 27
 * child ids in a fixed order, takes the root itself as the main view, and either builds the holder
 * or throws naming the first id it could not find. After that the object only keeps those
 * references; showing or hiding panels is left to the code using it.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.box.recording.AudioWaveView;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * Instances exist only through bind, whose null checks run before the private constructor. Each
 * public field therefore refers to a view that was present in the tree when bind ran.
 */
public final class ActivityVoiceprintRecordBinding implements ViewBinding {
  /**
   * Same object as main; kept private and exposed through getRoot as ViewBinding requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Custom view from the recording package. bind resolves it like any other child, so its class
   * must match the view declared at audio_wave_view.
   */
  @NonNull
  public final AudioWaveView audioWaveView;

  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final LinearLayout bottomActions;

  @NonNull
  public final TextView btnDone;

  @NonNull
  public final TextView btnPreview;

  @NonNull
  public final FrameLayout btnRecordCore;

  @NonNull
  public final ImageView btnRecordIcon;

  @NonNull
  public final FrameLayout btnRecordToggle;

  @NonNull
  public final TextView btnRerecord;

  @NonNull
  public final TextView btnSubmit;

  @NonNull
  public final FrameLayout btnSubmitGroup;

  @NonNull
  public final ScrollView contentScroll;

  /**
   * Filled by casting the root in bind, not by an id lookup, so it is identical to getRoot().
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final LinearLayout readingCard;

  @NonNull
  public final FrameLayout recordButtonGroup;

  @NonNull
  public final LinearLayout recordedActions;

  @NonNull
  public final ProgressBar submitProgress;

  @NonNull
  public final LinearLayout successPanel;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvDurationHint;

  @NonNull
  public final TextView tvErrorHint;

  @NonNull
  public final TextView tvHeadline;

  @NonNull
  public final TextView tvReadingText;

  @NonNull
  public final TextView tvRecordHint;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTimer;

  /**
   * Private so that the only path to an instance is bind, which has already rejected null for
   * every argument.
   */
  private ActivityVoiceprintRecordBinding(@NonNull ConstraintLayout rootView,
      @NonNull AudioWaveView audioWaveView, @NonNull LinearLayout backBtn,
      @NonNull FigBackdropView backdrop, @NonNull LinearLayout bottomActions,
      @NonNull TextView btnDone, @NonNull TextView btnPreview, @NonNull FrameLayout btnRecordCore,
      @NonNull ImageView btnRecordIcon, @NonNull FrameLayout btnRecordToggle,
      @NonNull TextView btnRerecord, @NonNull TextView btnSubmit,
      @NonNull FrameLayout btnSubmitGroup, @NonNull ScrollView contentScroll,
      @NonNull ConstraintLayout main, @NonNull LinearLayout readingCard,
      @NonNull FrameLayout recordButtonGroup, @NonNull LinearLayout recordedActions,
      @NonNull ProgressBar submitProgress, @NonNull LinearLayout successPanel,
      @NonNull TextView titleText, @NonNull ConstraintLayout toolbar,
      @NonNull TextView tvDurationHint, @NonNull TextView tvErrorHint, @NonNull TextView tvHeadline,
      @NonNull TextView tvReadingText, @NonNull TextView tvRecordHint, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTimer) {
    this.rootView = rootView;
    this.audioWaveView = audioWaveView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.bottomActions = bottomActions;
    this.btnDone = btnDone;
    this.btnPreview = btnPreview;
    this.btnRecordCore = btnRecordCore;
    this.btnRecordIcon = btnRecordIcon;
    this.btnRecordToggle = btnRecordToggle;
    this.btnRerecord = btnRerecord;
    this.btnSubmit = btnSubmit;
    this.btnSubmitGroup = btnSubmitGroup;
    this.contentScroll = contentScroll;
    this.main = main;
    this.readingCard = readingCard;
    this.recordButtonGroup = recordButtonGroup;
    this.recordedActions = recordedActions;
    this.submitProgress = submitProgress;
    this.successPanel = successPanel;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.tvDurationHint = tvDurationHint;
    this.tvErrorHint = tvErrorHint;
    this.tvHeadline = tvHeadline;
    this.tvReadingText = tvReadingText;
    this.tvRecordHint = tvRecordHint;
    this.tvSubtitle = tvSubtitle;
    this.tvTimer = tvTimer;
  }

  /**
   * Returns the top-level view of the layout. For an activity this is the view given to
   * setContentView.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passing no parent means the root gets no container LayoutParams, and nothing is attached.
   */
  @NonNull
  public static ActivityVoiceprintRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceprintRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here even when the caller asks to attach. With true the inflater
    // would return the parent, and bind would then search the wrong root. The parent is still
    // passed so that the root's LayoutParams match that container type.
    View root = inflater.inflate(R.layout.activity_voiceprint_record, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, and needs a non-null parent then.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceprintRecordBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the block on a missing view; id then names that view.
    int id;
    // The order of these lookups decides which id is reported when more than one view is absent.
    // The first one that findChildViewById cannot find among the root's descendants ends the
    // block.
    missingId: {
      id = R.id.audio_wave_view;
      // findChildViewById is generic, so the declared type is checked only by the cast at this
      // assignment. A view of another class under audio_wave_view throws ClassCastException here
      // instead of taking the missing-id branch.
      AudioWaveView audioWaveView = ViewBindings.findChildViewById(rootView, id);
      if (audioWaveView == null) {
        break missingId;
      }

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

      id = R.id.btn_done;
      TextView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btn_preview;
      TextView btnPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnPreview == null) {
        break missingId;
      }

      id = R.id.btn_record_core;
      FrameLayout btnRecordCore = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordCore == null) {
        break missingId;
      }

      id = R.id.btn_record_icon;
      ImageView btnRecordIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordIcon == null) {
        break missingId;
      }

      id = R.id.btn_record_toggle;
      FrameLayout btnRecordToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordToggle == null) {
        break missingId;
      }

      id = R.id.btn_rerecord;
      TextView btnRerecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRerecord == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      TextView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.btn_submit_group;
      FrameLayout btnSubmitGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitGroup == null) {
        break missingId;
      }

      id = R.id.content_scroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      // No lookup and no change to id happen here, so a failure in the next lookup reports
      // reading_card, not a stale id. If the root is not a ConstraintLayout, this cast throws
      // ClassCastException.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.reading_card;
      LinearLayout readingCard = ViewBindings.findChildViewById(rootView, id);
      if (readingCard == null) {
        break missingId;
      }

      id = R.id.record_button_group;
      FrameLayout recordButtonGroup = ViewBindings.findChildViewById(rootView, id);
      if (recordButtonGroup == null) {
        break missingId;
      }

      id = R.id.recorded_actions;
      LinearLayout recordedActions = ViewBindings.findChildViewById(rootView, id);
      if (recordedActions == null) {
        break missingId;
      }

      id = R.id.submit_progress;
      ProgressBar submitProgress = ViewBindings.findChildViewById(rootView, id);
      if (submitProgress == null) {
        break missingId;
      }

      id = R.id.success_panel;
      LinearLayout successPanel = ViewBindings.findChildViewById(rootView, id);
      if (successPanel == null) {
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

      id = R.id.tv_duration_hint;
      TextView tvDurationHint = ViewBindings.findChildViewById(rootView, id);
      if (tvDurationHint == null) {
        break missingId;
      }

      id = R.id.tv_error_hint;
      TextView tvErrorHint = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorHint == null) {
        break missingId;
      }

      id = R.id.tv_headline;
      TextView tvHeadline = ViewBindings.findChildViewById(rootView, id);
      if (tvHeadline == null) {
        break missingId;
      }

      id = R.id.tv_reading_text;
      TextView tvReadingText = ViewBindings.findChildViewById(rootView, id);
      if (tvReadingText == null) {
        break missingId;
      }

      id = R.id.tv_record_hint;
      TextView tvRecordHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordHint == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_timer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      // Reached only when all 27 lookups returned views. The root is passed both as rootView and
      // as main, so getRoot() and main refer to the same view.
      return new ActivityVoiceprintRecordBinding((ConstraintLayout) rootView, audioWaveView, backBtn,
          backdrop, bottomActions, btnDone, btnPreview, btnRecordCore, btnRecordIcon,
          btnRecordToggle, btnRerecord, btnSubmit, btnSubmitGroup, contentScroll, main, readingCard,
          recordButtonGroup, recordedActions, submitProgress, successPanel, titleText, toolbar,
          tvDurationHint, tvErrorHint, tvHeadline, tvReadingText, tvRecordHint, tvSubtitle,
          tvTimer);
    }
    // Converts the int id that failed into its package:type/entry resource name, for example one
    // ending in :id/tv_timer, so the error names the view as it appears in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view aborts the bind with NullPointerException instead of returning a holder with
    // null fields, which keeps the @NonNull declarations true for every instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
