/*
 * Binds the note-detail layout, a ConstraintLayout root holding a backdrop view, a toolbar, back,
 * edit and more controls, a title text and a fragment container for the page body. inflate creates
 * the view tree and passes it to bind, which resolves each child once by ID and returns an object
 * whose fields are final. The root is cast rather than searched, and appears both as rootView and
 * as main. If a listed child is absent, bind throws NullPointerException naming its ID.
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
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * A view binding class for layout/activity_note_detail.xml.
 *
 * <p>Intended to be bound to a {@link View} that contains that layout's root view.
 *
 * @see ActivityNoteDetailBinding#bind(View)
 * @see ActivityNoteDetailBinding#inflate(LayoutInflater)
 * @see ActivityNoteDetailBinding#inflate(LayoutInflater, ViewGroup, boolean)
 */
@SuppressWarnings({"warnings", "unused", "nullness"})
public final class ActivityNoteDetailBinding implements ViewBinding {
  // Same instance as main; getRoot exposes it under the ViewBinding contract.
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * 返回按钮
   */
  @NonNull
  public final LinearLayout backBtn;

  /**
   * 统一背景（Backdrop模式）
   */
  @NonNull
  public final FigBackdropView backdrop;

  /**
   * 编辑按钮
   */
  @NonNull
  public final ImageView editBtn;

  /**
   * 详情页主体内容容器
   */
  @NonNull
  public final FragmentContainerView fragmentContainer;

  /**
   * 根布局
   */
  @NonNull
  public final ConstraintLayout main;

  /**
   * 更多操作按钮
   */
  @NonNull
  public final LinearLayout moreBtn;

  /**
   * 详情页标题文本
   */
  @NonNull
  public final TextView titleText;

  /**
   * 顶部固定工具条
   */
  @NonNull
  public final ConstraintLayout toolbar;

  private ActivityNoteDetailBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout backBtn,
      @NonNull FigBackdropView backdrop, @NonNull ImageView editBtn,
      @NonNull FragmentContainerView fragmentContainer, @NonNull ConstraintLayout main,
      @NonNull LinearLayout moreBtn, @NonNull TextView titleText,
      @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.editBtn = editBtn;
    this.fragmentContainer = fragmentContainer;
    this.main = main;
    this.moreBtn = moreBtn;
    this.titleText = titleText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNoteDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  // The parent only supplies LayoutParams, because the inflater is told not to attach. Attaching
  // happens afterward with addView, so a true attachToParent with a null parent throws
  // NullPointerException.
  @NonNull
  public static ActivityNoteDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_note_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  // Lookups run in field order, and id always holds the ID being tried. With backBtn and backdrop
  // present but editBtn absent, the break leaves id at R.id.editBtn and the message names editBtn.
  @NonNull
  public static ActivityNoteDetailBinding bind(@NonNull View rootView) {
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

      id = R.id.editBtn;
      ImageView editBtn = ViewBindings.findChildViewById(rootView, id);
      if (editBtn == null) {
        break missingId;
      }

      // The resource entry is fragment_container, so a failure at this step reports that name, not
      // the field name fragmentContainer.
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // The root is cast, not searched, since findChildViewById skips the view passed to it. A
      // root of another type throws ClassCastException.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.moreBtn;
      LinearLayout moreBtn = ViewBindings.findChildViewById(rootView, id);
      if (moreBtn == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityNoteDetailBinding((ConstraintLayout) rootView, backBtn, backdrop, editBtn,
          fragmentContainer, main, moreBtn, titleText, toolbar);
    }
    // Reached only through a break; getResourceName turns the ID into a readable
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
