/*
 * Wraps an inflated recording-detail layout whose root is a LinearLayout, keeping typed references
 * to its back and overflow buttons, header, confirmation panel, parts button, audio player view,
 * status text and title text. Both inflate overloads end in bind, which resolves each child once
 * by resource ID so callers can read the public final fields instead of searching the tree again.
 * The root itself is cast rather than searched, and is stored twice, as rootView and as
 * localDetailRoot. If any required child is absent, binding stops with a NullPointerException
 * naming the first absent ID.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigRecordingAudioPlayerView;

/**
 * A view binding class for layout/activity_long_recording_local_detail.xml.
 *
 * <p>Intended to be bound to a {@link View} that contains that layout's root view.
 *
 * @see ActivityLongRecordingLocalDetailBinding#bind(View)
 * @see ActivityLongRecordingLocalDetailBinding#inflate(LayoutInflater)
 * @see ActivityLongRecordingLocalDetailBinding#inflate(LayoutInflater, ViewGroup, boolean)
 */
@SuppressWarnings({"warnings", "unused", "nullness"})
public final class ActivityLongRecordingLocalDetailBinding implements ViewBinding {
  // Holds the same object as localDetailRoot; it is private and reached through getRoot, which the
  // ViewBinding interface requires.
  @NonNull
  private final LinearLayout rootView;

  /**
   * The back button.
   */
  @NonNull
  public final ImageButton localDetailBack;

  /**
   * Confirmation panel.
   */
  @NonNull
  public final LinearLayout localDetailConfirmation;

  /**
   * The local detail Header.
   */
  @NonNull
  public final LinearLayout localDetailHeader;

  /**
   * The overflow menu button.
   */
  @NonNull
  public final ImageButton localDetailMore;

  /**
   * The open parts action.
   */
  @NonNull
  public final MaterialButton localDetailParts;

  /**
   * The audio playback controller.
   */
  @NonNull
  public final FigRecordingAudioPlayerView localDetailPlayer;

  /**
   * The local detail Root.
   */
  @NonNull
  public final LinearLayout localDetailRoot;

  /**
   * The local playback status.
   */
  @NonNull
  public final TextView localDetailStatus;

  /**
   * The recording title.
   */
  @NonNull
  public final TextView localDetailTitle;

  // Private, so instances come only from bind, which has already confirmed that every reference is
  // non-null.
  private ActivityLongRecordingLocalDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton localDetailBack, @NonNull LinearLayout localDetailConfirmation,
      @NonNull LinearLayout localDetailHeader, @NonNull ImageButton localDetailMore,
      @NonNull MaterialButton localDetailParts,
      @NonNull FigRecordingAudioPlayerView localDetailPlayer,
      @NonNull LinearLayout localDetailRoot, @NonNull TextView localDetailStatus,
      @NonNull TextView localDetailTitle) {
    this.rootView = rootView;
    this.localDetailBack = localDetailBack;
    this.localDetailConfirmation = localDetailConfirmation;
    this.localDetailHeader = localDetailHeader;
    this.localDetailMore = localDetailMore;
    this.localDetailParts = localDetailParts;
    this.localDetailPlayer = localDetailPlayer;
    this.localDetailRoot = localDetailRoot;
    this.localDetailStatus = localDetailStatus;
    this.localDetailTitle = localDetailTitle;
  }

  // Returns the same LinearLayout as localDetailRoot, typed as LinearLayout through the covariant
  // return type.
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLongRecordingLocalDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  // The inflater is always given attachToRoot false, so it returns the layout's own root; a
  // non-null parent only supplies LayoutParams for that root.
  @NonNull
  public static ActivityLongRecordingLocalDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_long_recording_local_detail, parent, false);
    // Attaching here with addView keeps root pointing at the layout root rather than at the
    // parent. A true attachToParent with a null parent throws NullPointerException from this call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  // Each lookup first stores its ID in id, and a null result breaks out of the labeled block with
  // id still naming the view that was not found. For example, if localDetailBack and
  // localDetailConfirmation exist but localDetailHeader does not, the exception reports
  // localDetailHeader.
  @NonNull
  public static ActivityLongRecordingLocalDetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.localDetailBack;
      ImageButton localDetailBack = ViewBindings.findChildViewById(rootView, id);
      if (localDetailBack == null) {
        break missingId;
      }

      id = R.id.localDetailConfirmation;
      LinearLayout localDetailConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (localDetailConfirmation == null) {
        break missingId;
      }

      id = R.id.localDetailHeader;
      LinearLayout localDetailHeader = ViewBindings.findChildViewById(rootView, id);
      if (localDetailHeader == null) {
        break missingId;
      }

      id = R.id.localDetailMore;
      ImageButton localDetailMore = ViewBindings.findChildViewById(rootView, id);
      if (localDetailMore == null) {
        break missingId;
      }

      id = R.id.localDetailParts;
      MaterialButton localDetailParts = ViewBindings.findChildViewById(rootView, id);
      if (localDetailParts == null) {
        break missingId;
      }

      id = R.id.localDetailPlayer;
      FigRecordingAudioPlayerView localDetailPlayer = ViewBindings.findChildViewById(rootView, id);
      if (localDetailPlayer == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because findChildViewById searches only below the
      // view it is given. A root that is not a LinearLayout throws ClassCastException here.
      LinearLayout localDetailRoot = (LinearLayout) rootView;

      id = R.id.localDetailStatus;
      TextView localDetailStatus = ViewBindings.findChildViewById(rootView, id);
      if (localDetailStatus == null) {
        break missingId;
      }

      id = R.id.localDetailTitle;
      TextView localDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (localDetailTitle == null) {
        break missingId;
      }

      return new ActivityLongRecordingLocalDetailBinding((LinearLayout) rootView,
          localDetailBack, localDetailConfirmation, localDetailHeader, localDetailMore,
          localDetailParts, localDetailPlayer, localDetailRoot, localDetailStatus,
          localDetailTitle);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
