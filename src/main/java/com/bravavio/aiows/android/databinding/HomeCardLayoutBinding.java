/*
 * Gives typed access to the plain home card layout: a ConstraintLayout root and fourteen child
 * views for title, details, time, duration, mode with its icon, a left image, the localCloudAction
 * button, header actions and an unread dot. Both inflate overloads build the tree and pass it to
 * bind, which finds each child by ID in a fixed order and constructs the binding only if all are
 * present. The fields use the same names and R.id references as their counterparts in
 * HomeCardBoxAudioLayoutBinding, but the two classes share no type beyond ViewBinding.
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

import com.bravavio.aiows.android.R;

public final class HomeCardLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot; its ConstraintLayout type rests on the cast in bind.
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

  @NonNull
  public final ConstraintLayout cardMetaRow;

  @NonNull
  public final TextView cardMode;

  @NonNull
  public final LinearLayout cardModeGroup;

  @NonNull
  public final ImageView cardModeIcon;

  @NonNull
  public final TextView cardTime;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final ImageView leftImg;

  @NonNull
  public final AppCompatImageButton localCloudAction;

  /**
   * Declared as plain View, so bind accepts any view class under this ID, while the typed fields
   * throw ClassCastException on a class mismatch.
   */
  @NonNull
  public final View unreadDot;

  @NonNull
  public final FrameLayout unreadDotContainer;

  /**
   * Called only from bind once every lookup succeeded, so no argument is null.
   */
  private HomeCardLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView cardDetails,
      @NonNull TextView cardDuration, @NonNull LinearLayout cardDurationGroup,
      @NonNull LinearLayout cardHeaderActions, @NonNull ConstraintLayout cardMetaRow,
      @NonNull TextView cardMode, @NonNull LinearLayout cardModeGroup,
      @NonNull ImageView cardModeIcon, @NonNull TextView cardTime, @NonNull TextView cardTitle,
      @NonNull ImageView leftImg, @NonNull AppCompatImageButton localCloudAction,
      @NonNull View unreadDot, @NonNull FrameLayout unreadDotContainer) {
    this.rootView = rootView;
    this.cardDetails = cardDetails;
    this.cardDuration = cardDuration;
    this.cardDurationGroup = cardDurationGroup;
    this.cardHeaderActions = cardHeaderActions;
    this.cardMetaRow = cardMetaRow;
    this.cardMode = cardMode;
    this.cardModeGroup = cardModeGroup;
    this.cardModeIcon = cardModeIcon;
    this.cardTime = cardTime;
    this.cardTitle = cardTitle;
    this.leftImg = leftImg;
    this.localCloudAction = localCloudAction;
    this.unreadDot = unreadDot;
    this.unreadDotContainer = unreadDotContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeCardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the card is inflated detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeCardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the card root; a given parent only provides
    // layout params.
    View root = inflater.inflate(R.layout.home_card_layout, parent, false);
    // Attaching is manual, so attachToParent true with a null parent fails on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeCardLayoutBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below.
    int id;
    // Fourteen lookups run in order and id tracks the current one, so the first gap is reported:
    // if leftImg is missing, the ten views above it were found, the error names leftImg, and the
    // last three are never searched.
    missingId: {
      // IDs here mix snake_case and camelCase and must match the layout exactly; the field names
      // do not follow them.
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

      // The root cast runs last, so a non-ConstraintLayout root throws ClassCastException only
      // after all fourteen children were found.
      return new HomeCardLayoutBinding((ConstraintLayout) rootView, cardDetails, cardDuration,
          cardDurationGroup, cardHeaderActions, cardMetaRow, cardMode, cardModeGroup, cardModeIcon,
          cardTime, cardTitle, leftImg, localCloudAction, unreadDot, unreadDotContainer);
    }
    // getResourceName gives the package:type/name string of the first missing view for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
