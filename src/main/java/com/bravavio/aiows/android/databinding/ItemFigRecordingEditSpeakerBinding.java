/*
 * Binds a speaker entry in a recording editor: a LinearLayout root with a speaker name and icon, a
 * time, an EditText body, a text action, and an AI badge inside a FrameLayout target. inflate
 * builds the layout from its resource and hands the root to bind. bind resolves the seven children
 * by ID and stores them as public final fields. It succeeds only when each child exists and
 * matches its declared class; otherwise the first absent ID is reported in a NullPointerException.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemFigRecordingEditSpeakerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView editSpeakerAiBadge;

  /**
   * A FrameLayout found separately from editSpeakerAiBadge, so the container and the badge text
   * are distinct references.
   */
  @NonNull
  public final FrameLayout editSpeakerAiBadgeTarget;

  /**
   * An EditText rather than a TextView, so the lookup fails with ClassCastException if the view
   * under this ID is only a TextView.
   */
  @NonNull
  public final EditText editSpeakerBody;

  @NonNull
  public final TextView editSpeakerName;

  @NonNull
  public final ImageView editSpeakerNameIcon;

  @NonNull
  public final TextView editSpeakerTextAction;

  @NonNull
  public final TextView editSpeakerTime;

  private ItemFigRecordingEditSpeakerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView editSpeakerAiBadge, @NonNull FrameLayout editSpeakerAiBadgeTarget,
      @NonNull EditText editSpeakerBody, @NonNull TextView editSpeakerName,
      @NonNull ImageView editSpeakerNameIcon, @NonNull TextView editSpeakerTextAction,
      @NonNull TextView editSpeakerTime) {
    this.rootView = rootView;
    this.editSpeakerAiBadge = editSpeakerAiBadge;
    this.editSpeakerAiBadgeTarget = editSpeakerAiBadgeTarget;
    this.editSpeakerBody = editSpeakerBody;
    this.editSpeakerName = editSpeakerName;
    this.editSpeakerNameIcon = editSpeakerNameIcon;
    this.editSpeakerTextAction = editSpeakerTextAction;
    this.editSpeakerTime = editSpeakerTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigRecordingEditSpeakerBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns an unattached root whose layout_ attributes are not applied, since no parent is
    // available to build layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigRecordingEditSpeakerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only shapes layout params; the root is attached below
    // only when requested.
    View root = inflater.inflate(R.layout.item_fig_recording_edit_speaker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigRecordingEditSpeakerBinding bind(@NonNull View rootView) {
    // Each lookup records its ID here first; the order is AI badge, badge target, body, name, name
    // icon, text action, time. If the body and the time are both missing, the break comes at the
    // body, so only the body is named.
    int id;
    missingId: {
      id = R.id.editSpeakerAiBadge;
      // Cast on assignment from the generic lookup; a view of another class under this ID throws
      // ClassCastException.
      TextView editSpeakerAiBadge = ViewBindings.findChildViewById(rootView, id);
      if (editSpeakerAiBadge == null) {
        break missingId;
      }

      id = R.id.editSpeakerAiBadgeTarget;
      FrameLayout editSpeakerAiBadgeTarget = ViewBindings.findChildViewById(rootView, id);
      if (editSpeakerAiBadgeTarget == null) {
        break missingId;
      }

      id = R.id.editSpeakerBody;
      EditText editSpeakerBody = ViewBindings.findChildViewById(rootView, id);
      if (editSpeakerBody == null) {
        break missingId;
      }

      id = R.id.editSpeakerName;
      TextView editSpeakerName = ViewBindings.findChildViewById(rootView, id);
      if (editSpeakerName == null) {
        break missingId;
      }

      id = R.id.editSpeakerNameIcon;
      ImageView editSpeakerNameIcon = ViewBindings.findChildViewById(rootView, id);
      if (editSpeakerNameIcon == null) {
        break missingId;
      }

      id = R.id.editSpeakerTextAction;
      TextView editSpeakerTextAction = ViewBindings.findChildViewById(rootView, id);
      if (editSpeakerTextAction == null) {
        break missingId;
      }

      id = R.id.editSpeakerTime;
      TextView editSpeakerTime = ViewBindings.findChildViewById(rootView, id);
      if (editSpeakerTime == null) {
        break missingId;
      }

      // The root is cast without a lookup, so a layout whose top element is not a LinearLayout
      // fails here with ClassCastException after all seven children were found.
      return new ItemFigRecordingEditSpeakerBinding((LinearLayout) rootView, editSpeakerAiBadge,
          editSpeakerAiBadgeTarget, editSpeakerBody, editSpeakerName, editSpeakerNameIcon,
          editSpeakerTextAction, editSpeakerTime);
    }
    // Reached only through a break, so id always holds an ID whose lookup returned null; the
    // message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
