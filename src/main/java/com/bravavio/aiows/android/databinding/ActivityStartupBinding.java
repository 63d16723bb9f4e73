/*
 * Binds the activity_startup layout to typed fields: a ConstraintLayout root holding a backdrop
 * view, a logo group with two images, a progress bar and a status label. inflate builds the tree
 * and passes it to bind. bind looks up each required descendant by id and throws, naming the first
 * one that is absent. The field main is the root itself rather than a child found by lookup.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityStartupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final LinearLayout brandLogo;

  @NonNull
  public final ImageView brandMark;

  @NonNull
  public final ImageView brandWordmark;

  /**
   * Same object as rootView. bind takes it by casting the root instead of looking it up.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final ProgressBar startupIndicator;

  @NonNull
  public final TextView startupStatusText;

  private ActivityStartupBinding(@NonNull ConstraintLayout rootView,
      @NonNull FigBackdropView backdrop, @NonNull LinearLayout brandLogo,
      @NonNull ImageView brandMark, @NonNull ImageView brandWordmark,
      @NonNull ConstraintLayout main, @NonNull ProgressBar startupIndicator,
      @NonNull TextView startupStatusText) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.brandLogo = brandLogo;
    this.brandMark = brandMark;
    this.brandWordmark = brandWordmark;
    this.main = main;
    this.startupIndicator = startupIndicator;
    this.startupStatusText = startupStatusText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container.
   */
  @NonNull
  public static ActivityStartupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater gets parent only to build layout params. The root is added by hand when
   * attachToParent is true, which requires a non-null parent.
   */
  @NonNull
  public static ActivityStartupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_startup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartupBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a break from this block reaches the error below
    // carrying that view's id.
    missingId: {
      id = R.id.backdrop;
      FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.brandLogo;
      LinearLayout brandLogo = ViewBindings.findChildViewById(rootView, id);
      if (brandLogo == null) {
        break missingId;
      }

      id = R.id.brandMark;
      ImageView brandMark = ViewBindings.findChildViewById(rootView, id);
      if (brandMark == null) {
        break missingId;
      }

      id = R.id.brandWordmark;
      ImageView brandWordmark = ViewBindings.findChildViewById(rootView, id);
      if (brandWordmark == null) {
        break missingId;
      }

      // main is taken from the root itself and not looked up, so it has no null check. A root that
      // is not a ConstraintLayout throws ClassCastException here, before startupIndicator and
      // startupStatusText are looked up.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.startupIndicator;
      ProgressBar startupIndicator = ViewBindings.findChildViewById(rootView, id);
      if (startupIndicator == null) {
        break missingId;
      }

      id = R.id.startupStatusText;
      TextView startupStatusText = ViewBindings.findChildViewById(rootView, id);
      if (startupStatusText == null) {
        break missingId;
      }

      return new ActivityStartupBinding((ConstraintLayout) rootView, backdrop, brandLogo, brandMark,
          brandWordmark, main, startupIndicator, startupStatusText);
    }
    // Reports the first absent view by its resource name rather than its number. Any later views
    // are left unchecked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
