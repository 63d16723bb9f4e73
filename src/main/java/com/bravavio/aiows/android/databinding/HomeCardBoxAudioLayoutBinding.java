/*
 * Gives typed access to the audio home card layout: a ConstraintLayout root and twenty-five child
 * views covering title, time, duration, mode, status, unread marker, upload and reload controls,
 * badges, a failure feedback host, a selection indicator and a Lottie animation view. Both inflate
 * overloads build the tree and hand it to bind, which fetches each child by ID in a fixed order
 * and returns a binding only when none is missing. Every reference is final and set once by the
 * private constructor, so a binding stays tied to one view tree.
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
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.bravavio.aiows.android.R;

public final class HomeCardBoxAudioLayoutBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, whose ConstraintLayout type rests on the cast in bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView cardDetails;

  @NonNull
  public final TextView cardDuration;

  @NonNull
  public final LinearLayout cardDurationGroup;

  @NonNull
  public final LinearLayout cardHeaderActions;

  /**
   * A nested ConstraintLayout found by ID like the other children, not the root itself.
   */
  @NonNull
  public final ConstraintLayout cardMetaRow;

  @NonNull
  public final TextView cardMode;

  @NonNull
  public final LinearLayout cardModeGroup;

  @NonNull
  public final ImageView cardModeIcon;

  @NonNull
  public final AppCompatImageButton cardQuickCleanup;

  @NonNull
  public final TextView cardQuotaUpsell;

  @NonNull
  public final TextView cardSampleBadge;

  /**
   * Typed as plain View, so callers get only View methods without a cast of their own.
   */
  @NonNull
  public final View cardStatus;

  @NonNull
  public final TextView cardTime;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final LinearLayout failureFeedbackHost;

  @NonNull
  public final ImageView leftImg;

  @NonNull
  public final AppCompatImageButton localCloudAction;

  @NonNull
  public final ImageView reloadBtn;

  @NonNull
  public final ImageView selectIndicator;

  /**
   * Comes from the Lottie library, so loading this binding needs that library on the classpath.
   */
  @NonNull
  public final LottieAnimationView transStatusBtn;

  /**
   * Also a plain View and a separate lookup from unreadDotContainer, so both IDs must exist in the
   * layout.
   */
  @NonNull
  public final View unreadDot;

  @NonNull
  public final FrameLayout unreadDotContainer;

  @NonNull
  public final ImageView uploadBtn;

  @NonNull
  public final FrameLayout uploadBtnLayout;

  @NonNull
  public final TextView uploadStatusBtn;

  /**
   * Only bind calls this, after checking each argument is non-null, so every field holds a real
   * view.
   */
  private HomeCardBoxAudioLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView cardDetails, @NonNull TextView cardDuration,
      @NonNull LinearLayout cardDurationGroup, @NonNull LinearLayout cardHeaderActions,
      @NonNull ConstraintLayout cardMetaRow, @NonNull TextView cardMode,
      @NonNull LinearLayout cardModeGroup, @NonNull ImageView cardModeIcon,
      @NonNull AppCompatImageButton cardQuickCleanup, @NonNull TextView cardQuotaUpsell,
      @NonNull TextView cardSampleBadge, @NonNull View cardStatus, @NonNull TextView cardTime,
      @NonNull TextView cardTitle, @NonNull LinearLayout failureFeedbackHost,
      @NonNull ImageView leftImg, @NonNull AppCompatImageButton localCloudAction,
      @NonNull ImageView reloadBtn, @NonNull ImageView selectIndicator,
      @NonNull LottieAnimationView transStatusBtn, @NonNull View unreadDot,
      @NonNull FrameLayout unreadDotContainer, @NonNull ImageView uploadBtn,
      @NonNull FrameLayout uploadBtnLayout, @NonNull TextView uploadStatusBtn) {
    this.rootView = rootView;
    this.cardDetails = cardDetails;
    this.cardDuration = cardDuration;
    this.cardDurationGroup = cardDurationGroup;
    this.cardHeaderActions = cardHeaderActions;
    this.cardMetaRow = cardMetaRow;
    this.cardMode = cardMode;
    this.cardModeGroup = cardModeGroup;
    this.cardModeIcon = cardModeIcon;
    this.cardQuickCleanup = cardQuickCleanup;
    this.cardQuotaUpsell = cardQuotaUpsell;
    this.cardSampleBadge = cardSampleBadge;
    this.cardStatus = cardStatus;
    this.cardTime = cardTime;
    this.cardTitle = cardTitle;
    this.failureFeedbackHost = failureFeedbackHost;
    this.leftImg = leftImg;
    this.localCloudAction = localCloudAction;
    this.reloadBtn = reloadBtn;
    this.selectIndicator = selectIndicator;
    this.transStatusBtn = transStatusBtn;
    this.unreadDot = unreadDot;
    this.unreadDotContainer = unreadDotContainer;
    this.uploadBtn = uploadBtn;
    this.uploadBtnLayout = uploadBtnLayout;
    this.uploadStatusBtn = uploadStatusBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeCardBoxAudioLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the card detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeCardBoxAudioLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the card root rather than the parent; the
    // parent, when given, only shapes layout params.
    View root = inflater.inflate(R.layout.home_card_box_audio_layout, parent, false);
    // Attaching by hand means a null parent with attachToParent true fails here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeCardBoxAudioLayoutBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below.
    int id;
    // Twenty-five lookups run top to bottom and id always holds the ID being checked, so the first
    // absent view decides the message: if cardMode is missing, the five views before it were
    // found, the exception names cardMode, and the nineteen after it are never searched.
    missingId: {
      // Resource IDs mix snake_case, as here, with camelCase, while the fields are all camelCase;
      // renaming an ID in the layout means changing the matching R.id reference in this method.
      id = R.id.card_details;
      TextView cardDetails = ViewBindings.findChildViewById(rootView, id);
      if (cardDetails == null) {
        break missingId;
      }

      id = R.id.card_duration;
      TextView cardDuration = ViewBindings.findChildViewById(rootView, id);
      if (cardDuration == null) {
        break missingId;
      }

      id = R.id.cardDurationGroup;
      LinearLayout cardDurationGroup = ViewBindings.findChildViewById(rootView, id);
      if (cardDurationGroup == null) {
        break missingId;
      }

      id = R.id.cardHeaderActions;
      LinearLayout cardHeaderActions = ViewBindings.findChildViewById(rootView, id);
      if (cardHeaderActions == null) {
        break missingId;
      }

      id = R.id.cardMetaRow;
      ConstraintLayout cardMetaRow = ViewBindings.findChildViewById(rootView, id);
      if (cardMetaRow == null) {
        break missingId;
      }

      id = R.id.card_mode;
      TextView cardMode = ViewBindings.findChildViewById(rootView, id);
      if (cardMode == null) {
        break missingId;
      }

      id = R.id.cardModeGroup;
      LinearLayout cardModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (cardModeGroup == null) {
        break missingId;
      }

      id = R.id.card_mode_icon;
      ImageView cardModeIcon = ViewBindings.findChildViewById(rootView, id);
      if (cardModeIcon == null) {
        break missingId;
      }

      id = R.id.cardQuickCleanup;
      AppCompatImageButton cardQuickCleanup = ViewBindings.findChildViewById(rootView, id);
      if (cardQuickCleanup == null) {
        break missingId;
      }

      id = R.id.cardQuotaUpsell;
      TextView cardQuotaUpsell = ViewBindings.findChildViewById(rootView, id);
      if (cardQuotaUpsell == null) {
        break missingId;
      }

      id = R.id.cardSampleBadge;
      TextView cardSampleBadge = ViewBindings.findChildViewById(rootView, id);
      if (cardSampleBadge == null) {
        break missingId;
      }

      // For the typed lookups, a view of the wrong class under a matching ID throws
      // ClassCastException at the assignment; this one, declared as View, accepts any view type.
      id = R.id.cardStatus;
      View cardStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardStatus == null) {
        break missingId;
      }

      id = R.id.card_time;
      TextView cardTime = ViewBindings.findChildViewById(rootView, id);
      if (cardTime == null) {
        break missingId;
      }

      id = R.id.card_title;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.failureFeedbackHost;
      LinearLayout failureFeedbackHost = ViewBindings.findChildViewById(rootView, id);
      if (failureFeedbackHost == null) {
        break missingId;
      }

      id = R.id.leftImg;
      ImageView leftImg = ViewBindings.findChildViewById(rootView, id);
      if (leftImg == null) {
        break missingId;
      }

      id = R.id.local_cloud_action;
      AppCompatImageButton localCloudAction = ViewBindings.findChildViewById(rootView, id);
      if (localCloudAction == null) {
        break missingId;
      }

      id = R.id.reloadBtn;
      ImageView reloadBtn = ViewBindings.findChildViewById(rootView, id);
      if (reloadBtn == null) {
        break missingId;
      }

      id = R.id.selectIndicator;
      ImageView selectIndicator = ViewBindings.findChildViewById(rootView, id);
      if (selectIndicator == null) {
        break missingId;
      }

      // A missing view here gives the missing-view error, but a view of another class under this
      // ID throws ClassCastException instead.
      id = R.id.transStatusBtn;
      LottieAnimationView transStatusBtn = ViewBindings.findChildViewById(rootView, id);
      if (transStatusBtn == null) {
        break missingId;
      }

      id = R.id.unreadDot;
      View unreadDot = ViewBindings.findChildViewById(rootView, id);
      if (unreadDot == null) {
        break missingId;
      }

      id = R.id.unreadDotContainer;
      FrameLayout unreadDotContainer = ViewBindings.findChildViewById(rootView, id);
      if (unreadDotContainer == null) {
        break missingId;
      }

      id = R.id.uploadBtn;
      ImageView uploadBtn = ViewBindings.findChildViewById(rootView, id);
      if (uploadBtn == null) {
        break missingId;
      }

      id = R.id.uploadBtnLayout;
      FrameLayout uploadBtnLayout = ViewBindings.findChildViewById(rootView, id);
      if (uploadBtnLayout == null) {
        break missingId;
      }

      id = R.id.uploadStatusBtn;
      TextView uploadStatusBtn = ViewBindings.findChildViewById(rootView, id);
      if (uploadStatusBtn == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a ConstraintLayout, and
      // only after all twenty-five children were found.
      return new HomeCardBoxAudioLayoutBinding((ConstraintLayout) rootView, cardDetails, cardDuration,
          cardDurationGroup, cardHeaderActions, cardMetaRow, cardMode, cardModeGroup, cardModeIcon,
          cardQuickCleanup, cardQuotaUpsell, cardSampleBadge, cardStatus, cardTime, cardTitle,
          failureFeedbackHost, leftImg, localCloudAction, reloadBtn, selectIndicator, transStatusBtn,
          unreadDot, unreadDotContainer, uploadBtn, uploadBtnLayout, uploadStatusBtn);
    }
    // Converts the ID of the first missing view into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
