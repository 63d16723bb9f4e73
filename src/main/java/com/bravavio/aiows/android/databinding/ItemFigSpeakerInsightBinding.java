/*
 * Binds a speaker insight item, whose LinearLayout root holds eleven required children: TextViews,
 * ImageViews, nested LinearLayouts and one plain View. inflate creates the view tree and passes it
 * to bind. bind checks each child ID in turn and constructs the binding only when all eleven
 * resolve, so every public field of a returned binding is non-null. speakerInsightRow is not the
 * root here but a separate child found by ID.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemFigSpeakerInsightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView speakerInsightAiBadge;

  @NonNull
  public final ImageView speakerInsightAvatar;

  @NonNull
  public final ImageView speakerInsightChevron;

  /**
   * Typed only as View, so callers get no widget-specific methods, and any view class carrying
   * this ID satisfies bind.
   */
  @NonNull
  public final View speakerInsightDivider;

  @NonNull
  public final TextView speakerInsightExpand;

  @NonNull
  public final LinearLayout speakerInsightIdentity;

  @NonNull
  public final TextView speakerInsightName;

  @NonNull
  public final TextView speakerInsightRole;

  @NonNull
  public final LinearLayout speakerInsightRow;

  @NonNull
  public final LinearLayout speakerInsightStatus;

  @NonNull
  public final TextView speakerInsightSummary;

  private ItemFigSpeakerInsightBinding(@NonNull LinearLayout rootView,
      @NonNull TextView speakerInsightAiBadge, @NonNull ImageView speakerInsightAvatar,
      @NonNull ImageView speakerInsightChevron, @NonNull View speakerInsightDivider,
      @NonNull TextView speakerInsightExpand, @NonNull LinearLayout speakerInsightIdentity,
      @NonNull TextView speakerInsightName, @NonNull TextView speakerInsightRole,
      @NonNull LinearLayout speakerInsightRow, @NonNull LinearLayout speakerInsightStatus,
      @NonNull TextView speakerInsightSummary) {
    this.rootView = rootView;
    this.speakerInsightAiBadge = speakerInsightAiBadge;
    this.speakerInsightAvatar = speakerInsightAvatar;
    this.speakerInsightChevron = speakerInsightChevron;
    this.speakerInsightDivider = speakerInsightDivider;
    this.speakerInsightExpand = speakerInsightExpand;
    this.speakerInsightIdentity = speakerInsightIdentity;
    this.speakerInsightName = speakerInsightName;
    this.speakerInsightRole = speakerInsightRole;
    this.speakerInsightRow = speakerInsightRow;
    this.speakerInsightStatus = speakerInsightStatus;
    this.speakerInsightSummary = speakerInsightSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigSpeakerInsightBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form passes a null parent, so attaching is skipped and no container
    // supplies layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigSpeakerInsightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the return value is the item root; when attachToParent is true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.item_fig_speaker_insight, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigSpeakerInsightBinding bind(@NonNull View rootView) {
    int id;
    // Any null result breaks to the code after this block. Because id is reassigned before every
    // lookup, it holds the ID that failed; for example, it holds speakerInsightName if badge
    // through identity were all found.
    missingId: {
      id = R.id.speakerInsightAiBadge;
      // The generic lookup result is cast to the declared type on assignment, so a child with this
      // ID but another class throws ClassCastException instead of reaching the null check.
      TextView speakerInsightAiBadge = ViewBindings.findChildViewById(rootView, id);
      if (speakerInsightAiBadge == null) {
        break missingId;
      }

      id = R.id.speakerInsightAvatar;
      ImageView speakerInsightAvatar = ViewBindings.findChildViewById(rootView, id);
      if (speakerInsightAvatar == null) {
        break missingId;
      }

      id = R.id.speakerInsightChevron;
      ImageView speakerInsightChevron = ViewBindings.findChildViewById(rootView, id);
      if (speakerInsightChevron == null) {
        break missingId;
      }

      id = R.id.speakerInsightDivider;
      // Fetched as a plain View, so this check only requires that some descendant carries the ID.
      View speakerInsightDivider = ViewBindings.findChildViewById(rootView, id);
      if (speakerInsightDivider == null) {
        break missingId;
      }

      id = R.id.speakerInsightExpand;
      TextView speakerInsightExpand = ViewBindings.findChildViewById(rootView, id);
      if (speakerInsightExpand == null) {
        break missingId;
      }

      id = R.id.speakerInsightIdentity;
      LinearLayout speakerInsightIdentity = ViewBindings.findChildViewById(rootView, id);
      if (speakerInsightIdentity == null) {
        break missingId;
      }

      id = R.id.speakerInsightName;
      TextView speakerInsightName = ViewBindings.findChildViewById(rootView, id);
      if (speakerInsightName == null) {
        break missingId;
      }

      id = R.id.speakerInsightRole;
      TextView speakerInsightRole = ViewBindings.findChildViewById(rootView, id);
      if (speakerInsightRole == null) {
        break missingId;
      }

      id = R.id.speakerInsightRow;
      // Because findChildViewById searches only the root's descendants, the root itself cannot
      // satisfy this lookup; a descendant LinearLayout must carry this ID.
      LinearLayout speakerInsightRow = ViewBindings.findChildViewById(rootView, id);
      if (speakerInsightRow == null) {
        break missingId;
      }

      id = R.id.speakerInsightStatus;
      LinearLayout speakerInsightStatus = ViewBindings.findChildViewById(rootView, id);
      if (speakerInsightStatus == null) {
        break missingId;
      }

      id = R.id.speakerInsightSummary;
      TextView speakerInsightSummary = ViewBindings.findChildViewById(rootView, id);
      if (speakerInsightSummary == null) {
        break missingId;
      }

      // The root cast runs only after all eleven children are found, so a wrong root type is
      // reported last.
      return new ItemFigSpeakerInsightBinding((LinearLayout) rootView, speakerInsightAiBadge,
          speakerInsightAvatar, speakerInsightChevron, speakerInsightDivider, speakerInsightExpand,
          speakerInsightIdentity, speakerInsightName, speakerInsightRole, speakerInsightRow,
          speakerInsightStatus, speakerInsightSummary);
    }
    // getResourceName returns "package:type/entry", for example
    // "com.bravavio.aiows.android:id/speakerInsightRow". The message therefore names the exact ID
    // to restore in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
