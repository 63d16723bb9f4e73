/*
 * Gives typed access to the views of the activity_chat_host layout: its ConstraintLayout root, a
 * FigBackdropView and a FragmentContainerView. Both inflate methods end in bind. bind resolves
 * each required child by id and either builds the binding or throws, naming the first id it could
 * not find, so an instance only ever holds views that were found.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityChatHostBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final ConstraintLayout main;

  private ActivityChatHostBinding(@NonNull ConstraintLayout rootView,
      @NonNull FigBackdropView backdrop, @NonNull FragmentContainerView fragmentContainer,
      @NonNull ConstraintLayout main) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.fragmentContainer = fragmentContainer;
    this.main = main;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatHostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false, so the parent only supplies layout params and bind receives
    // the inflated root rather than the parent. Attaching is done by hand afterwards, and a true
    // flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_chat_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatHostBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.backdrop;
      FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // The root itself fills this field by cast, with no lookup. A root that is not a
      // ConstraintLayout throws ClassCastException here.
      ConstraintLayout main = (ConstraintLayout) rootView;

      return new ActivityChatHostBinding((ConstraintLayout) rootView, backdrop, fragmentContainer,
          main);
    }
    // Reached only by a break, so id still holds the constant that came back null. For example, if
    // backdrop is found but fragmentContainer is absent, the message reports
    // R.id.fragmentContainer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
