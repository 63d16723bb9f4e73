/*
 * Binds the views of the activity_pro_voice layout to typed fields so callers can reach each
 * widget without their own lookups. Callers either inflate the layout through inflate, which hands
 * the new tree to bind, or pass an existing tree straight to bind. bind looks up twenty-one
 * required descendants by id in a fixed order and fails on the first one that is absent, so a
 * constructed instance has every field non-null. All references are final and set once in the
 * private constructor, so the binding reflects the view tree as it was at bind time.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

/**
 * The constructor is private, so instances come only from bind. The views stay owned by the layout
 * tree, and the binding holds references to them.
 */
public final class ActivityProVoiceBinding implements ViewBinding {
  /**
   * Root of the bound tree, exposed only through getRoot. Every public field below is one of its
   * descendants.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field is found beneath the root by its matching R.id and checked non-null in bind,
   * so callers can use the fields without null checks.
   */
  @NonNull
  public final AppCompatImageButton back;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final MaterialButton editManusKey;

  @NonNull
  public final LinearLayout historyList;

  @NonNull
  public final TextView historyStatus;

  @NonNull
  public final LinearLayout liveContent;

  @NonNull
  public final LinearLayout manusHistory;

  @NonNull
  public final TextView manusHistoryEmpty;

  @NonNull
  public final TextView manusHistoryError;

  @NonNull
  public final LinearLayout manusHistoryList;

  @NonNull
  public final TextView manusKeyError;

  @NonNull
  public final LinearLayout manusKeySettings;

  @NonNull
  public final TextView manusKeyStatus;

  @NonNull
  public final LinearLayout manusPageActions;

  @NonNull
  public final MaterialButton newConversation;

  @NonNull
  public final SwitchCompat proVoiceWebSearch;

  @NonNull
  public final LinearLayout pttContent;

  @NonNull
  public final MaterialButton refreshManusHistory;

  @NonNull
  public final TextView voicePageTitle;

  @NonNull
  public final TextView voiceWebSearchError;

  @NonNull
  public final LinearLayout voiceWebSearchSettings;

  /**
   * Takes views that bind has already resolved and does no checks of its own, which is why it
   * stays private.
   */
  private ActivityProVoiceBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageButton back, @NonNull LinearLayout content,
      @NonNull MaterialButton editManusKey, @NonNull LinearLayout historyList,
      @NonNull TextView historyStatus, @NonNull LinearLayout liveContent,
      @NonNull LinearLayout manusHistory, @NonNull TextView manusHistoryEmpty,
      @NonNull TextView manusHistoryError, @NonNull LinearLayout manusHistoryList,
      @NonNull TextView manusKeyError, @NonNull LinearLayout manusKeySettings,
      @NonNull TextView manusKeyStatus, @NonNull LinearLayout manusPageActions,
      @NonNull MaterialButton newConversation, @NonNull SwitchCompat proVoiceWebSearch,
      @NonNull LinearLayout pttContent, @NonNull MaterialButton refreshManusHistory,
      @NonNull TextView voicePageTitle, @NonNull TextView voiceWebSearchError,
      @NonNull LinearLayout voiceWebSearchSettings) {
    this.rootView = rootView;
    this.back = back;
    this.content = content;
    this.editManusKey = editManusKey;
    this.historyList = historyList;
    this.historyStatus = historyStatus;
    this.liveContent = liveContent;
    this.manusHistory = manusHistory;
    this.manusHistoryEmpty = manusHistoryEmpty;
    this.manusHistoryError = manusHistoryError;
    this.manusHistoryList = manusHistoryList;
    this.manusKeyError = manusKeyError;
    this.manusKeySettings = manusKeySettings;
    this.manusKeyStatus = manusKeyStatus;
    this.manusPageActions = manusPageActions;
    this.newConversation = newConversation;
    this.proVoiceWebSearch = proVoiceWebSearch;
    this.pttContent = pttContent;
    this.refreshManusHistory = refreshManusHistory;
    this.voicePageTitle = voicePageTitle;
    this.voiceWebSearchError = voiceWebSearchError;
    this.voiceWebSearchSettings = voiceWebSearchSettings;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes get no layout params from a
   * container until it is attached somewhere.
   */
  @NonNull
  public static ActivityProVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes attachToRoot false even when attaching, so the inflater still uses parent to build the
   * root's layout params but returns the root itself rather than parent. The root is then added by
   * hand, so parent must be non-null whenever attachToParent is true.
   */
  @NonNull
  public static ActivityProVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_pro_voice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end in bind, so the same missing-view checks apply to them.
    return bind(root);
  }

  @NonNull
  public static ActivityProVoiceBinding bind(@NonNull View rootView) {
    // Always holds the id of the lookup in progress, so when the labeled block is left by break it
    // names the view that was not found.
    int id;
    // A break skips the return and falls through to the error below. Reaching the end of the block
    // means every lookup succeeded.
    missingId: {
      id = R.id.back;
      AppCompatImageButton back = ViewBindings.findChildViewById(rootView, id);
      // Each check stops at the first missing view, so later views are not looked up. For example,
      // if back is present but content is absent, id is R.id.content when the break runs.
      if (back == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.editManusKey;
      MaterialButton editManusKey = ViewBindings.findChildViewById(rootView, id);
      if (editManusKey == null) {
        break missingId;
      }

      id = R.id.historyList;
      LinearLayout historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.historyStatus;
      TextView historyStatus = ViewBindings.findChildViewById(rootView, id);
      if (historyStatus == null) {
        break missingId;
      }

      id = R.id.liveContent;
      LinearLayout liveContent = ViewBindings.findChildViewById(rootView, id);
      if (liveContent == null) {
        break missingId;
      }

      id = R.id.manusHistory;
      LinearLayout manusHistory = ViewBindings.findChildViewById(rootView, id);
      if (manusHistory == null) {
        break missingId;
      }

      id = R.id.manusHistoryEmpty;
      TextView manusHistoryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (manusHistoryEmpty == null) {
        break missingId;
      }

      id = R.id.manusHistoryError;
      TextView manusHistoryError = ViewBindings.findChildViewById(rootView, id);
      if (manusHistoryError == null) {
        break missingId;
      }

      id = R.id.manusHistoryList;
      LinearLayout manusHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (manusHistoryList == null) {
        break missingId;
      }

      id = R.id.manusKeyError;
      TextView manusKeyError = ViewBindings.findChildViewById(rootView, id);
      if (manusKeyError == null) {
        break missingId;
      }

      id = R.id.manusKeySettings;
      LinearLayout manusKeySettings = ViewBindings.findChildViewById(rootView, id);
      if (manusKeySettings == null) {
        break missingId;
      }

      id = R.id.manusKeyStatus;
      TextView manusKeyStatus = ViewBindings.findChildViewById(rootView, id);
      if (manusKeyStatus == null) {
        break missingId;
      }

      id = R.id.manusPageActions;
      LinearLayout manusPageActions = ViewBindings.findChildViewById(rootView, id);
      if (manusPageActions == null) {
        break missingId;
      }

      id = R.id.newConversation;
      MaterialButton newConversation = ViewBindings.findChildViewById(rootView, id);
      if (newConversation == null) {
        break missingId;
      }

      id = R.id.proVoiceWebSearch;
      SwitchCompat proVoiceWebSearch = ViewBindings.findChildViewById(rootView, id);
      if (proVoiceWebSearch == null) {
        break missingId;
      }

      id = R.id.pttContent;
      LinearLayout pttContent = ViewBindings.findChildViewById(rootView, id);
      if (pttContent == null) {
        break missingId;
      }

      id = R.id.refreshManusHistory;
      MaterialButton refreshManusHistory = ViewBindings.findChildViewById(rootView, id);
      if (refreshManusHistory == null) {
        break missingId;
      }

      id = R.id.voicePageTitle;
      TextView voicePageTitle = ViewBindings.findChildViewById(rootView, id);
      if (voicePageTitle == null) {
        break missingId;
      }

      id = R.id.voiceWebSearchError;
      TextView voiceWebSearchError = ViewBindings.findChildViewById(rootView, id);
      if (voiceWebSearchError == null) {
        break missingId;
      }

      id = R.id.voiceWebSearchSettings;
      LinearLayout voiceWebSearchSettings = ViewBindings.findChildViewById(rootView, id);
      if (voiceWebSearchSettings == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout only here, after all the lookups. A root of another type
      // passes every check and then throws ClassCastException at this point.
      return new ActivityProVoiceBinding((FrameLayout) rootView, back, content, editManusKey,
          historyList, historyStatus, liveContent, manusHistory, manusHistoryEmpty,
          manusHistoryError, manusHistoryList, manusKeyError, manusKeySettings, manusKeyStatus,
          manusPageActions, newConversation, proVoiceWebSearch, pttContent, refreshManusHistory,
          voicePageTitle, voiceWebSearchError, voiceWebSearchSettings);
    }
    // Turns the numeric id into its resource name in package:type/entry form, so the message reads
    // like ...:id/content rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is named, even if others are also absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
