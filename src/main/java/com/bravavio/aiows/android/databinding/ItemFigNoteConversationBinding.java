/*
 * Binds a note card row: a LinearLayout root with an icon and three TextViews for title, body and
 * meta text. inflate creates the layout from its resource and passes the root to bind. bind then
 * finds the four children by ID and stores them as public final fields for callers to fill.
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

public final class ItemFigNoteConversationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView noteCardBody;

  @NonNull
  public final ImageView noteCardIcon;

  @NonNull
  public final TextView noteCardMeta;

  @NonNull
  public final TextView noteCardTitle;

  private ItemFigNoteConversationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView noteCardBody, @NonNull ImageView noteCardIcon,
      @NonNull TextView noteCardMeta, @NonNull TextView noteCardTitle) {
    this.rootView = rootView;
    this.noteCardBody = noteCardBody;
    this.noteCardIcon = noteCardIcon;
    this.noteCardMeta = noteCardMeta;
    this.noteCardTitle = noteCardTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigNoteConversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigNoteConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only supplies layout params; addView below attaches the
    // root when attachToParent is set.
    View root = inflater.inflate(R.layout.item_fig_note_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigNoteConversationBinding bind(@NonNull View rootView) {
    // Lookups run body, icon, meta, title, and id keeps the one being tried. If both meta and
    // title are missing, the break happens at meta, and only meta is named in the message.
    int id;
    missingId: {
      id = R.id.noteCardBody;
      // The generic return is cast on assignment, so a non-TextView under this ID fails with
      // ClassCastException.
      TextView noteCardBody = ViewBindings.findChildViewById(rootView, id);
      if (noteCardBody == null) {
        break missingId;
      }

      id = R.id.noteCardIcon;
      ImageView noteCardIcon = ViewBindings.findChildViewById(rootView, id);
      if (noteCardIcon == null) {
        break missingId;
      }

      id = R.id.noteCardMeta;
      TextView noteCardMeta = ViewBindings.findChildViewById(rootView, id);
      if (noteCardMeta == null) {
        break missingId;
      }

      id = R.id.noteCardTitle;
      TextView noteCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (noteCardTitle == null) {
        break missingId;
      }

      // The root cast assumes the layout's top element is a LinearLayout; any other root type
      // throws ClassCastException here.
      return new ItemFigNoteConversationBinding((LinearLayout) rootView, noteCardBody, noteCardIcon,
          noteCardMeta, noteCardTitle);
    }
    // The name comes from the resources of the bound root's context, so the message shows the
    // resource's full name rather than its raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
