/*
 * Wraps the activity_device_guide layout in an object whose final fields hold its views, so
 * callers reach each view without repeated ID lookups. Either inflate overload builds the view
 * tree and hands its root to bind, and bind alone can wrap a tree inflated elsewhere. bind
 * resolves ten children in a fixed order and builds the object only after all of them are found.
 * The first absent ID ends binding with a NullPointerException that names it. After construction
 * the object holds nothing but these view references and never changes.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * Only bind calls the private constructor, so no instance exists with a view left unresolved.
 */
public final class ActivityDeviceGuideBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; the public main field points to this same
   * object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final ImageView guideDeviceArtwork;

  @NonNull
  public final LinearLayout guideFaqList;

  @NonNull
  public final TextView guideOfficialMore;

  @NonNull
  public final NestedScrollView guideScroll;

  @NonNull
  public final ImageView guideStep1Icon;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvGuideStep1;

  @NonNull
  public final TextView tvGuideStep2;

  private ActivityDeviceGuideBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull ImageView guideDeviceArtwork, @NonNull LinearLayout guideFaqList,
      @NonNull TextView guideOfficialMore, @NonNull NestedScrollView guideScroll,
      @NonNull ImageView guideStep1Icon, @NonNull ConstraintLayout main,
      @NonNull ConstraintLayout toolbar, @NonNull TextView tvGuideStep1,
      @NonNull TextView tvGuideStep2) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.guideDeviceArtwork = guideDeviceArtwork;
    this.guideFaqList = guideFaqList;
    this.guideOfficialMore = guideOfficialMore;
    this.guideScroll = guideScroll;
    this.guideStep1Icon = guideStep1Icon;
    this.main = main;
    this.toolbar = toolbar;
    this.tvGuideStep1 = tvGuideStep1;
    this.tvGuideStep2 = tvGuideStep2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the inflater builds no layout params for the root, and the caller
   * must add the root to a container itself.
   */
  @NonNull
  public static ActivityDeviceGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is never allowed to attach; the root is added by hand only when attachToParent is
   * true, so parent must be non-null in that case or addView throws. A non-null parent still gives
   * the root layout params built from its layout_ attributes.
   */
  @NonNull
  public static ActivityDeviceGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_device_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id always holds the ID tried most recently. For example, if guide_faq_list is absent, backBtn,
   * backdrop and guide_device_artwork resolve, id becomes guide_faq_list, the break skips every
   * later lookup, and that name ends up in the exception.
   */
  @NonNull
  public static ActivityDeviceGuideBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block and reports its ID.
    int id;
    missingId: {
      id = R.id.backBtn;
      LinearLayout backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.backdrop;
      FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.guide_device_artwork;
      ImageView guideDeviceArtwork = ViewBindings.findChildViewById(rootView, id);
      if (guideDeviceArtwork == null) {
        break missingId;
      }

      id = R.id.guide_faq_list;
      LinearLayout guideFaqList = ViewBindings.findChildViewById(rootView, id);
      if (guideFaqList == null) {
        break missingId;
      }

      id = R.id.guide_official_more;
      TextView guideOfficialMore = ViewBindings.findChildViewById(rootView, id);
      if (guideOfficialMore == null) {
        break missingId;
      }

      id = R.id.guide_scroll;
      NestedScrollView guideScroll = ViewBindings.findChildViewById(rootView, id);
      if (guideScroll == null) {
        break missingId;
      }

      id = R.id.guide_step1_icon;
      ImageView guideStep1Icon = ViewBindings.findChildViewById(rootView, id);
      if (guideStep1Icon == null) {
        break missingId;
      }

      // main is the root itself, taken by cast rather than by a child lookup, so it is never null;
      // a root of another type fails here with ClassCastException instead of the missing-view
      // error.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_guide_step1;
      TextView tvGuideStep1 = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideStep1 == null) {
        break missingId;
      }

      id = R.id.tv_guide_step2;
      TextView tvGuideStep2 = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideStep2 == null) {
        break missingId;
      }

      // This line is reached only when every lookup returned non-null, which is what makes the
      // @NonNull on each field hold.
      return new ActivityDeviceGuideBinding((ConstraintLayout) rootView, backBtn, backdrop,
          guideDeviceArtwork, guideFaqList, guideOfficialMore, guideScroll, guideStep1Icon, main,
          toolbar, tvGuideStep1, tvGuideStep2);
    }
    // getResourceName gives the ID's full resource name, so the message is readable instead of a
    // raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
