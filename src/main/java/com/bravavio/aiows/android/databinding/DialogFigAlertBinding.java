/*
 * Maps the alert dialog layout's views to typed fields. Both inflate overloads inflate
 * R.layout.dialog_fig_alert and pass the root to bind, which checks thirteen child views in a
 * fixed order and takes the dialog surface from the root itself. The binding is built only if
 * every lookup succeeds. It holds no state beyond these view references, so filling and showing
 * the views is left to the code that holds it.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigMaxHeightNestedScrollView;

public final class DialogFigAlertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionContainer;

  @NonNull
  public final Space actionGap;

  @NonNull
  public final FrameLayout autoContentContainer;

  @NonNull
  public final FigMaxHeightNestedScrollView autoContentScroll;

  /**
   * Refers to the same LinearLayout as rootView, because bind assigns the root to both, so
   * getRoot() and this field give the same view.
   */
  @NonNull
  public final LinearLayout dialogSurface;

  @NonNull
  public final FrameLayout fixedContentContainer;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final FrameLayout iconWrap;

  @NonNull
  public final MaterialButton linkButton;

  @NonNull
  public final FigMaxHeightNestedScrollView messageScroll;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  @NonNull
  public final TextView titleText;

  private DialogFigAlertBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionContainer, @NonNull Space actionGap,
      @NonNull FrameLayout autoContentContainer,
      @NonNull FigMaxHeightNestedScrollView autoContentScroll,
      @NonNull LinearLayout dialogSurface, @NonNull FrameLayout fixedContentContainer,
      @NonNull ImageView iconImage, @NonNull FrameLayout iconWrap,
      @NonNull MaterialButton linkButton,
      @NonNull FigMaxHeightNestedScrollView messageScroll, @NonNull TextView messageText,
      @NonNull MaterialButton primaryButton, @NonNull MaterialButton secondaryButton,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.actionGap = actionGap;
    this.autoContentContainer = autoContentContainer;
    this.autoContentScroll = autoContentScroll;
    this.dialogSurface = dialogSurface;
    this.fixedContentContainer = fixedContentContainer;
    this.iconImage = iconImage;
    this.iconWrap = iconWrap;
    this.linkButton = linkButton;
    this.messageScroll = messageScroll;
    this.messageText = messageText;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFigAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFigAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, and a non-null parent only provides layout parameters for the
    // root. Attaching happens through addView, which throws if attachToParent is true while parent
    // is null.
    View root = inflater.inflate(R.layout.dialog_fig_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFigAlertBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labeled block to the code after it, with id still holding
    // the ID that was searched last. The order of the checks below therefore decides which missing
    // view gets reported.
    missingId: {
      id = R.id.action_container;
      LinearLayout actionContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.action_gap;
      Space actionGap = ViewBindings.findChildViewById(rootView, id);
      if (actionGap == null) {
        break missingId;
      }

      id = R.id.auto_content_container;
      FrameLayout autoContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (autoContentContainer == null) {
        break missingId;
      }

      id = R.id.auto_content_scroll;
      // The local type must match the view class in the layout. findChildViewById returns its
      // result as whatever type it is assigned to, so a mismatch surfaces as ClassCastException at
      // this assignment.
      FigMaxHeightNestedScrollView autoContentScroll = ViewBindings.findChildViewById(rootView, id);
      if (autoContentScroll == null) {
        break missingId;
      }

      // There is no lookup here because ViewBindings.findChildViewById searches only the root's
      // descendants, never the root, so the surface is the root itself. The cast runs before the
      // remaining lookups, so a root that is not a LinearLayout raises ClassCastException even
      // when later views are missing too.
      LinearLayout dialogSurface = (LinearLayout) rootView;

      id = R.id.fixed_content_container;
      FrameLayout fixedContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fixedContentContainer == null) {
        break missingId;
      }

      id = R.id.icon_image;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.icon_wrap;
      FrameLayout iconWrap = ViewBindings.findChildViewById(rootView, id);
      if (iconWrap == null) {
        break missingId;
      }

      id = R.id.link_button;
      MaterialButton linkButton = ViewBindings.findChildViewById(rootView, id);
      if (linkButton == null) {
        break missingId;
      }

      id = R.id.message_scroll;
      FigMaxHeightNestedScrollView messageScroll = ViewBindings.findChildViewById(rootView, id);
      if (messageScroll == null) {
        break missingId;
      }

      id = R.id.message_text;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.primary_button;
      MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.secondary_button;
      MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order. dialogSurface and the cast root are
      // the same view, so the binding holds it twice.
      return new DialogFigAlertBinding((LinearLayout) rootView, actionContainer, actionGap,
          autoContentContainer, autoContentScroll, dialogSurface, fixedContentContainer, iconImage,
          iconWrap, linkButton, messageScroll, messageText, primaryButton, secondaryButton,
          titleText);
    }
    // getResourceName turns the integer ID back into its package:type/entry form. So if
    // message_text is absent after the earlier lookups succeed, the message reads Missing required
    // view with ID: <package>:id/message_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
