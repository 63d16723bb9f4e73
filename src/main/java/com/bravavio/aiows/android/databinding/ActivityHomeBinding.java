/*
 * Gives typed, final references to the views of the activity_home layout. inflate creates the
 * layout and passes its root to bind. bind finds each required child by id in a fixed order and
 * builds the binding only when all are present; otherwise it throws with the name of the first
 * missing id. The root must be a ConstraintLayout and is exposed both through getRoot() and as the
 * main field.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;
import com.bravavio.aiows.android.common.view.FigBottomNavView;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final FigBackdropView backdrop;

  @NonNull public final FigBottomNavView bottomNav;

  @NonNull public final FragmentContainerView fragmentContainer;

  @NonNull public final ConstraintLayout main;

  @NonNull public final FrameLayout multiSelectActionBar;

  @NonNull public final LinearLayout multiSelectDelete;

  @NonNull public final LinearLayout multiSelectExport;

  @NonNull public final TextView proRecordingBanner;

  @NonNull public final FrameLayout selectionActionBar;

  @NonNull public final LinearLayout selectionActionRow;

  /**
   * Only bind calls this, after checking every view, and the references never change once set.
   */
  private ActivityHomeBinding(@NonNull ConstraintLayout rootView, @NonNull FigBackdropView backdrop,
      @NonNull FigBottomNavView bottomNav, @NonNull FragmentContainerView fragmentContainer,
      @NonNull ConstraintLayout main, @NonNull FrameLayout multiSelectActionBar,
      @NonNull LinearLayout multiSelectDelete, @NonNull LinearLayout multiSelectExport,
      @NonNull TextView proRecordingBanner, @NonNull FrameLayout selectionActionBar,
      @NonNull LinearLayout selectionActionRow) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.bottomNav = bottomNav;
    this.fragmentContainer = fragmentContainer;
    this.main = main;
    this.multiSelectActionBar = multiSelectActionBar;
    this.multiSelectDelete = multiSelectDelete;
    this.multiSelectExport = multiSelectExport;
    this.proRecordingBanner = proRecordingBanner;
    this.selectionActionBar = selectionActionBar;
    this.selectionActionRow = selectionActionRow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; a non-null parent only supplies layout params, and adding
    // happens below when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // Needs a non-null parent when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A failed lookup breaks out with id left at the failing id, and the order below decides which
    // one is reported: if bottomNav and selectionActionRow are both absent, the message names
    // bottomNav.
    missingId: {
      id = R.id.backdrop;
      // A view of the wrong class under a found id fails with ClassCastException here, not with
      // the missing-view error.
      FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.bottomNav;
      FigBottomNavView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // main is the root itself, which findChildViewById would not match, so it is cast; a root of
      // another class throws ClassCastException before the later ids are checked.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.multiSelectActionBar;
      FrameLayout multiSelectActionBar = ViewBindings.findChildViewById(rootView, id);
      if (multiSelectActionBar == null) {
        break missingId;
      }

      id = R.id.multiSelectDelete;
      LinearLayout multiSelectDelete = ViewBindings.findChildViewById(rootView, id);
      if (multiSelectDelete == null) {
        break missingId;
      }

      id = R.id.multiSelectExport;
      LinearLayout multiSelectExport = ViewBindings.findChildViewById(rootView, id);
      if (multiSelectExport == null) {
        break missingId;
      }

      id = R.id.proRecordingBanner;
      TextView proRecordingBanner = ViewBindings.findChildViewById(rootView, id);
      if (proRecordingBanner == null) {
        break missingId;
      }

      id = R.id.selectionActionBar;
      FrameLayout selectionActionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectionActionBar == null) {
        break missingId;
      }

      id = R.id.selectionActionRow;
      LinearLayout selectionActionRow = ViewBindings.findChildViewById(rootView, id);
      if (selectionActionRow == null) {
        break missingId;
      }

      // The same root view fills both the private rootView and the public main field.
      return new ActivityHomeBinding((ConstraintLayout) rootView, backdrop, bottomNav,
          fragmentContainer, main, multiSelectActionBar, multiSelectDelete, multiSelectExport,
          proRecordingBanner, selectionActionBar, selectionActionRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Callers get either every view or this exception, never a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
