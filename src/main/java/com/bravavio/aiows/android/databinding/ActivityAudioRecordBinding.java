/*
 * Binds the activity_audio_record layout to typed view references. It either inflates the layout
 * or accepts an already inflated root, then looks up each required descendant by its id and stores
 * the results in one holder of public final fields. Both inflate overloads end in bind, and bind
 * is the only caller of the private constructor, so a binding exists only after every lookup has
 * found its view. A missing id makes bind throw NullPointerException naming the first absent
 * resource. The root must be a ConstraintLayout, and the same object serves as both getRoot() and
 * the main field.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.animation.TextGradientAnimationView;
import com.bravavio.aiows.android.common.view.FigBackdropView;
import com.bravavio.aiows.android.common.view.LoadingStateView;
import com.bravavio.aiows.android.common.view.PhoneRecordingLevelView;

/**
 * Implements ViewBinding so generic code can reach the inflated hierarchy through getRoot()
 * without knowing the concrete field set. Every field is final and assigned once, so a binding
 * keeps pointing at the views of the one hierarchy it was built from.
 */
public final class ActivityAudioRecordBinding implements ViewBinding {
  /**
   * Kept private and returned only through getRoot(). It is the same object as main, because bind
   * passes the cast root for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * offlineAudioWaveView has this same type but comes from a different id, so the two references
   * point at separate views.
   */
  @NonNull
  public final PhoneRecordingLevelView audioAnimation;

  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final ConstraintLayout bottomLayout;

  @NonNull
  public final TextView currentTime;

  @NonNull
  public final ImageView date;

  @NonNull
  public final TextGradientAnimationView loadingAnimationView;

  @NonNull
  public final LoadingStateView loadingStateView;

  /**
   * Not found by an id lookup: bind fills it with the root itself, so changes made through main
   * and through getRoot() affect the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextView markTag;

  @NonNull
  public final PhoneRecordingLevelView offlineAudioWaveView;

  @NonNull
  public final TextView offlineRecordingTime;

  @NonNull
  public final ConstraintLayout offlineRecordingVisualContainer;

  @NonNull
  public final TextView quotaBanner;

  @NonNull
  public final TextView realtimeRecordingTime;

  @NonNull
  public final ImageView recordCenterBtn;

  @NonNull
  public final TextView recordCenterText;

  @NonNull
  public final ImageView recordLeftBtn;

  @NonNull
  public final TextView recordLeftText;

  @NonNull
  public final ImageView recordRightBtn;

  @NonNull
  public final TextView recordRightText;

  @NonNull
  public final AppCompatImageView recordingMinimizeGlyph;

  @NonNull
  public final TextView recordingPageTitle;

  @NonNull
  public final TextView recordingStateLabel;

  @NonNull
  public final TextView title;

  @NonNull
  public final FrameLayout topLayout;

  @NonNull
  public final RecyclerView transResultRecyclerView;

  @NonNull
  public final LinearLayout transcribeLanguageEntry;

  @NonNull
  public final TextView transcribeLanguageLabel;

  @NonNull
  public final TextView voiceprintRecordingStatus;

  /**
   * Only reachable from bind, which passes views it has already checked for null. The arguments
   * are stored unchanged, one per field.
   */
  private ActivityAudioRecordBinding(@NonNull ConstraintLayout rootView,
      @NonNull PhoneRecordingLevelView audioAnimation, @NonNull LinearLayout backBtn,
      @NonNull FigBackdropView backdrop, @NonNull ConstraintLayout bottomLayout,
      @NonNull TextView currentTime, @NonNull ImageView date,
      @NonNull TextGradientAnimationView loadingAnimationView,
      @NonNull LoadingStateView loadingStateView, @NonNull ConstraintLayout main,
      @NonNull TextView markTag, @NonNull PhoneRecordingLevelView offlineAudioWaveView,
      @NonNull TextView offlineRecordingTime,
      @NonNull ConstraintLayout offlineRecordingVisualContainer, @NonNull TextView quotaBanner,
      @NonNull TextView realtimeRecordingTime, @NonNull ImageView recordCenterBtn,
      @NonNull TextView recordCenterText, @NonNull ImageView recordLeftBtn,
      @NonNull TextView recordLeftText, @NonNull ImageView recordRightBtn,
      @NonNull TextView recordRightText, @NonNull AppCompatImageView recordingMinimizeGlyph,
      @NonNull TextView recordingPageTitle, @NonNull TextView recordingStateLabel,
      @NonNull TextView title, @NonNull FrameLayout topLayout,
      @NonNull RecyclerView transResultRecyclerView, @NonNull LinearLayout transcribeLanguageEntry,
      @NonNull TextView transcribeLanguageLabel, @NonNull TextView voiceprintRecordingStatus) {
    this.rootView = rootView;
    this.audioAnimation = audioAnimation;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.bottomLayout = bottomLayout;
    this.currentTime = currentTime;
    this.date = date;
    this.loadingAnimationView = loadingAnimationView;
    this.loadingStateView = loadingStateView;
    this.main = main;
    this.markTag = markTag;
    this.offlineAudioWaveView = offlineAudioWaveView;
    this.offlineRecordingTime = offlineRecordingTime;
    this.offlineRecordingVisualContainer = offlineRecordingVisualContainer;
    this.quotaBanner = quotaBanner;
    this.realtimeRecordingTime = realtimeRecordingTime;
    this.recordCenterBtn = recordCenterBtn;
    this.recordCenterText = recordCenterText;
    this.recordLeftBtn = recordLeftBtn;
    this.recordLeftText = recordLeftText;
    this.recordRightBtn = recordRightBtn;
    this.recordRightText = recordRightText;
    this.recordingMinimizeGlyph = recordingMinimizeGlyph;
    this.recordingPageTitle = recordingPageTitle;
    this.recordingStateLabel = recordingStateLabel;
    this.title = title;
    this.topLayout = topLayout;
    this.transResultRecyclerView = transResultRecyclerView;
    this.transcribeLanguageEntry = transcribeLanguageEntry;
    this.transcribeLanguageLabel = transcribeLanguageLabel;
    this.voiceprintRecordingStatus = voiceprintRecordingStatus;
  }

  /**
   * Returns the inflated layout root, the same ConstraintLayout that bind received.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no layout params from a parent and is not
   * added anywhere; the caller must attach getRoot() itself.
   */
  @NonNull
  public static ActivityAudioRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, optionally attaches it, then hands the root to bind; lookup failures from
   * bind reach the caller unchanged.
   */
  @NonNull
  public static ActivityAudioRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so LayoutInflater can build layout params for the root from it.
    // attachToRoot is false so that the call returns the layout's own root rather than the parent;
    // attaching happens separately just below.
    View root = inflater.inflate(R.layout.activity_audio_record, parent, false);
    // With attachToParent true, parent must be non-null, otherwise addView throws
    // NullPointerException; with false, parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so the root is already inside the parent when bind does its
    // lookups.
    return bind(root);
  }

  /**
   * Builds a binding from a root that is already inflated. Every listed id must be present beneath
   * the root, and the root must be a ConstraintLayout.
   */
  @NonNull
  public static ActivityAudioRecordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block used as the single exit for failures: each failed lookup breaks out of it and
    // skips the return, so control reaches the throw below only when some view was not found.
    missingId: {
      // id is assigned before each lookup and not reset afterwards, so when a check fails it still
      // holds the id of the missing view, which the error message then reports.
      id = R.id.audioAnimation;
      // findChildViewById is generic, so the found view is cast to the declared local type on
      // assignment. A view of another class under this id throws ClassCastException here rather
      // than yielding null.
      PhoneRecordingLevelView audioAnimation = ViewBindings.findChildViewById(rootView, id);
      // A null result means no descendant carries this id. The method stops at the first such
      // miss, so later ids are never checked and only one missing view is reported per call.
      if (audioAnimation == null) {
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

      id = R.id.bottom_layout;
      ConstraintLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.currentTime;
      TextView currentTime = ViewBindings.findChildViewById(rootView, id);
      if (currentTime == null) {
        break missingId;
      }

      id = R.id.date;
      ImageView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.loadingAnimationView;
      TextGradientAnimationView loadingAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (loadingAnimationView == null) {
        break missingId;
      }

      id = R.id.loadingStateView;
      LoadingStateView loadingStateView = ViewBindings.findChildViewById(rootView, id);
      if (loadingStateView == null) {
        break missingId;
      }

      // The root stands in for the main view, so it is cast instead of looked up. A root that is
      // not a ConstraintLayout throws ClassCastException here, before the remaining lookups run.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.markTag;
      TextView markTag = ViewBindings.findChildViewById(rootView, id);
      if (markTag == null) {
        break missingId;
      }

      id = R.id.offline_audio_wave_view;
      PhoneRecordingLevelView offlineAudioWaveView = ViewBindings.findChildViewById(rootView, id);
      if (offlineAudioWaveView == null) {
        break missingId;
      }

      id = R.id.offline_recording_time;
      TextView offlineRecordingTime = ViewBindings.findChildViewById(rootView, id);
      if (offlineRecordingTime == null) {
        break missingId;
      }

      id = R.id.offline_recording_visual_container;
      ConstraintLayout offlineRecordingVisualContainer = ViewBindings.findChildViewById(rootView, id);
      if (offlineRecordingVisualContainer == null) {
        break missingId;
      }

      id = R.id.quotaBanner;
      TextView quotaBanner = ViewBindings.findChildViewById(rootView, id);
      if (quotaBanner == null) {
        break missingId;
      }

      id = R.id.realtimeRecordingTime;
      TextView realtimeRecordingTime = ViewBindings.findChildViewById(rootView, id);
      if (realtimeRecordingTime == null) {
        break missingId;
      }

      id = R.id.recordCenterBtn;
      ImageView recordCenterBtn = ViewBindings.findChildViewById(rootView, id);
      if (recordCenterBtn == null) {
        break missingId;
      }

      id = R.id.recordCenterText;
      TextView recordCenterText = ViewBindings.findChildViewById(rootView, id);
      if (recordCenterText == null) {
        break missingId;
      }

      id = R.id.recordLeftBtn;
      ImageView recordLeftBtn = ViewBindings.findChildViewById(rootView, id);
      if (recordLeftBtn == null) {
        break missingId;
      }

      id = R.id.recordLeftText;
      TextView recordLeftText = ViewBindings.findChildViewById(rootView, id);
      if (recordLeftText == null) {
        break missingId;
      }

      id = R.id.recordRightBtn;
      ImageView recordRightBtn = ViewBindings.findChildViewById(rootView, id);
      if (recordRightBtn == null) {
        break missingId;
      }

      id = R.id.recordRightText;
      TextView recordRightText = ViewBindings.findChildViewById(rootView, id);
      if (recordRightText == null) {
        break missingId;
      }

      id = R.id.recordingMinimizeGlyph;
      AppCompatImageView recordingMinimizeGlyph = ViewBindings.findChildViewById(rootView, id);
      if (recordingMinimizeGlyph == null) {
        break missingId;
      }

      id = R.id.recordingPageTitle;
      TextView recordingPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (recordingPageTitle == null) {
        break missingId;
      }

      id = R.id.recordingStateLabel;
      TextView recordingStateLabel = ViewBindings.findChildViewById(rootView, id);
      if (recordingStateLabel == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topLayout;
      FrameLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = R.id.trans_result_recycler_view;
      RecyclerView transResultRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (transResultRecyclerView == null) {
        break missingId;
      }

      id = R.id.transcribe_language_entry;
      LinearLayout transcribeLanguageEntry = ViewBindings.findChildViewById(rootView, id);
      if (transcribeLanguageEntry == null) {
        break missingId;
      }

      id = R.id.transcribe_language_label;
      TextView transcribeLanguageLabel = ViewBindings.findChildViewById(rootView, id);
      if (transcribeLanguageLabel == null) {
        break missingId;
      }

      id = R.id.voiceprint_recording_status;
      TextView voiceprintRecordingStatus = ViewBindings.findChildViewById(rootView, id);
      if (voiceprintRecordingStatus == null) {
        break missingId;
      }

      // Reached only if every lookup succeeded. The root is cast again for the rootView field, so
      // rootView and main name the same object.
      return new ActivityAudioRecordBinding((ConstraintLayout) rootView, audioAnimation, backBtn,
          backdrop, bottomLayout, currentTime, date, loadingAnimationView, loadingStateView, main,
          markTag, offlineAudioWaveView, offlineRecordingTime, offlineRecordingVisualContainer,
          quotaBanner, realtimeRecordingTime, recordCenterBtn, recordCenterText, recordLeftBtn,
          recordLeftText, recordRightBtn, recordRightText, recordingMinimizeGlyph,
          recordingPageTitle, recordingStateLabel, title, topLayout, transResultRecyclerView,
          transcribeLanguageEntry, transcribeLanguageLabel, voiceprintRecordingStatus);
    }
    // Example: if audioAnimation is found but backBtn is not, id still holds R.id.backBtn.
    // getResourceName then returns a name ending in id/backBtn, and the message becomes "Missing
    // required view with ID: " followed by that name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, matching the @NonNull return type, so callers never
    // receive a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
