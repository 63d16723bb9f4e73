/*
 * Wraps the popup_chat_more layout so callers reach its delete, find and share rows and a divider
 * through typed fields instead of repeated view lookups. Both inflate overloads build the view
 * tree and hand it to bind, which resolves the four children in a fixed order and stops at the
 * first one absent, throwing an exception that names that resource. Once built, an instance only
 * holds the references it was given and never searches the tree again.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class PopupChatMoreBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chatMoreDelete;

  /**
   * Typed only as View, so the layout may use any widget class here; the LinearLayout fields
   * instead fail with a ClassCastException in bind if the layout supplies another class under
   * their IDs.
   */
  @NonNull
  public final View chatMoreDividerFind;

  @NonNull
  public final LinearLayout chatMoreFind;

  @NonNull
  public final LinearLayout chatMoreShare;

  private PopupChatMoreBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout chatMoreDelete, @NonNull View chatMoreDividerFind,
      @NonNull LinearLayout chatMoreFind, @NonNull LinearLayout chatMoreShare) {
    this.rootView = rootView;
    this.chatMoreDelete = chatMoreDelete;
    this.chatMoreDividerFind = chatMoreDividerFind;
    this.chatMoreFind = chatMoreFind;
    this.chatMoreShare = chatMoreShare;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupChatMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupChatMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while attachToRoot is false lets the inflater build layout params from
    // the parent without adding the view; the add, when requested, happens just below.
    View root = inflater.inflate(R.layout.popup_chat_more, parent, false);
    if (attachToParent) {
      // With attachToParent true the parent must be non-null, because it is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupChatMoreBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so after a break it holds exactly the ID that was not
    // found; e.g. with chatMoreFind absent, id equals R.id.chatMoreFind when control leaves the
    // block and chatMoreShare is never searched.
    missingId: {
      id = R.id.chatMoreDelete;
      LinearLayout chatMoreDelete = ViewBindings.findChildViewById(rootView, id);
      if (chatMoreDelete == null) {
        break missingId;
      }

      id = R.id.chatMoreDividerFind;
      View chatMoreDividerFind = ViewBindings.findChildViewById(rootView, id);
      if (chatMoreDividerFind == null) {
        break missingId;
      }

      id = R.id.chatMoreFind;
      LinearLayout chatMoreFind = ViewBindings.findChildViewById(rootView, id);
      if (chatMoreFind == null) {
        break missingId;
      }

      id = R.id.chatMoreShare;
      LinearLayout chatMoreShare = ViewBindings.findChildViewById(rootView, id);
      if (chatMoreShare == null) {
        break missingId;
      }

      // The root is cast without a check, so a tree whose root is not a LinearLayout fails here.
      return new PopupChatMoreBinding((LinearLayout) rootView, chatMoreDelete, chatMoreDividerFind,
          chatMoreFind, chatMoreShare);
    }
    // getResourceName gives the "package:id/name" form, so the message points straight at the
    // layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
