/*
 * Gives typed access to the views of the activity_account_deletion layout through twenty-one final
 * fields. Either inflate overload inflates the layout and passes its root to bind. bind resolves
 * twenty of the views by id in a fixed order and takes main from the root itself. It then builds
 * the binding through the private constructor, so a finished instance never holds a null view. The
 * first missing id stops binding with a NullPointerException that names it. getRoot and main refer
 * to one and the same ConstraintLayout.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityAccountDeletionBinding implements ViewBinding {
  /**
   * getRoot returns this field, which holds the same object as main, so both give the layout root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout appleDeletionButton;

  @NonNull
  public final TextView appleDeletionButtonText;

  @NonNull
  public final LinearLayout appleDeletionContainer;

  @NonNull
  public final TextView appleDeletionHint;

  /**
   * In this layout backBtn is a LinearLayout. bind's assignment to this type throws
   * ClassCastException if the view under that id is of some other class.
   */
  @NonNull
  public final LinearLayout backBtn;

  /**
   * This is a project view class, not a framework widget. The layout must place a FigBackdropView
   * under this id, or bind fails when it assigns the found view.
   */
  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final EditText codeInput;

  @NonNull
  public final FrameLayout codeInputContainer;

  @NonNull
  public final AppCompatButton confirmButton;

  @NonNull
  public final ScrollView contentScroll;

  @NonNull
  public final LinearLayout googleDeletionButton;

  @NonNull
  public final TextView googleDeletionButtonText;

  @NonNull
  public final LinearLayout googleDeletionContainer;

  @NonNull
  public final TextView googleDeletionHint;

  /**
   * bind never searches for this field; it casts the root to fill it. It is therefore the
   * container of every other field here, not one of its children.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextView manageSubscriptionButton;

  @NonNull
  public final AppCompatButton sendCodeButton;

  @NonNull
  public final TextView sentHint;

  @NonNull
  public final TextView subscriptionDeletionNotice;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * The constructor is private, so bind is the only way to obtain an instance, and it calls this
   * only after all twenty lookups have returned non-null views.
   */
  private ActivityAccountDeletionBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout appleDeletionButton, @NonNull TextView appleDeletionButtonText,
      @NonNull LinearLayout appleDeletionContainer, @NonNull TextView appleDeletionHint,
      @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull EditText codeInput, @NonNull FrameLayout codeInputContainer,
      @NonNull AppCompatButton confirmButton, @NonNull ScrollView contentScroll,
      @NonNull LinearLayout googleDeletionButton, @NonNull TextView googleDeletionButtonText,
      @NonNull LinearLayout googleDeletionContainer, @NonNull TextView googleDeletionHint,
      @NonNull ConstraintLayout main, @NonNull TextView manageSubscriptionButton,
      @NonNull AppCompatButton sendCodeButton, @NonNull TextView sentHint,
      @NonNull TextView subscriptionDeletionNotice, @NonNull TextView titleText,
      @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.appleDeletionButton = appleDeletionButton;
    this.appleDeletionButtonText = appleDeletionButtonText;
    this.appleDeletionContainer = appleDeletionContainer;
    this.appleDeletionHint = appleDeletionHint;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.codeInput = codeInput;
    this.codeInputContainer = codeInputContainer;
    this.confirmButton = confirmButton;
    this.contentScroll = contentScroll;
    this.googleDeletionButton = googleDeletionButton;
    this.googleDeletionButtonText = googleDeletionButtonText;
    this.googleDeletionContainer = googleDeletionContainer;
    this.googleDeletionHint = googleDeletionHint;
    this.main = main;
    this.manageSubscriptionButton = manageSubscriptionButton;
    this.sendCodeButton = sendCodeButton;
    this.sentHint = sentHint;
    this.subscriptionDeletionNotice = subscriptionDeletionNotice;
    this.titleText = titleText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This returns the root typed as ConstraintLayout instead of plain View, so callers can use
    // layout-specific methods without casting.
    return rootView;
  }

  @NonNull
  public static ActivityAccountDeletionBinding inflate(@NonNull LayoutInflater inflater) {
    // This delegates with no parent and no attaching, so the root gets no layout parameters from a
    // container until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountDeletionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and, if asked, added by hand, so root is the
    // layout's own top view and bind can cast it. When attachToParent is true, parent must not be
    // null, or addView throws.
    View root = inflater.inflate(R.layout.activity_account_deletion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountDeletionBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view.
    int id;
    // Lookups run in the field order below, and id is updated before each one. For example, if
    // codeInput is missing, the first six lookups succeed, id holds R.id.codeInput, and the break
    // skips every later lookup and the constructor call. Nothing is returned in that case; only
    // the exception after the block is reached.
    missingId: {
      id = R.id.appleDeletionButton;
      LinearLayout appleDeletionButton = ViewBindings.findChildViewById(rootView, id);
      if (appleDeletionButton == null) {
        break missingId;
      }

      id = R.id.appleDeletionButtonText;
      TextView appleDeletionButtonText = ViewBindings.findChildViewById(rootView, id);
      if (appleDeletionButtonText == null) {
        break missingId;
      }

      id = R.id.appleDeletionContainer;
      LinearLayout appleDeletionContainer = ViewBindings.findChildViewById(rootView, id);
      if (appleDeletionContainer == null) {
        break missingId;
      }

      id = R.id.appleDeletionHint;
      TextView appleDeletionHint = ViewBindings.findChildViewById(rootView, id);
      if (appleDeletionHint == null) {
        break missingId;
      }

      id = R.id.backBtn;
      LinearLayout backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      // findChildViewById is generic, so the declared variable type decides the cast. A
      // FigBackdropView variable accepts only that class or a subclass found at this id.
      id = R.id.backdrop;
      FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.codeInput;
      EditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.codeInputContainer;
      FrameLayout codeInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (codeInputContainer == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      AppCompatButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.googleDeletionButton;
      LinearLayout googleDeletionButton = ViewBindings.findChildViewById(rootView, id);
      if (googleDeletionButton == null) {
        break missingId;
      }

      id = R.id.googleDeletionButtonText;
      TextView googleDeletionButtonText = ViewBindings.findChildViewById(rootView, id);
      if (googleDeletionButtonText == null) {
        break missingId;
      }

      id = R.id.googleDeletionContainer;
      LinearLayout googleDeletionContainer = ViewBindings.findChildViewById(rootView, id);
      if (googleDeletionContainer == null) {
        break missingId;
      }

      id = R.id.googleDeletionHint;
      TextView googleDeletionHint = ViewBindings.findChildViewById(rootView, id);
      if (googleDeletionHint == null) {
        break missingId;
      }

      // The root is taken as is because findChildViewById searches below the root and would not
      // return it. A non-ConstraintLayout root throws ClassCastException at this cast.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.manageSubscriptionButton;
      TextView manageSubscriptionButton = ViewBindings.findChildViewById(rootView, id);
      if (manageSubscriptionButton == null) {
        break missingId;
      }

      id = R.id.sendCodeButton;
      AppCompatButton sendCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (sendCodeButton == null) {
        break missingId;
      }

      id = R.id.sentHint;
      TextView sentHint = ViewBindings.findChildViewById(rootView, id);
      if (sentHint == null) {
        break missingId;
      }

      id = R.id.subscriptionDeletionNotice;
      TextView subscriptionDeletionNotice = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionDeletionNotice == null) {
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

      // The arguments must follow the constructor's parameter order exactly. Several neighbours
      // share a type, such as TextView or LinearLayout, so a swap would still compile but bind
      // views to the wrong fields.
      return new ActivityAccountDeletionBinding((ConstraintLayout) rootView, appleDeletionButton,
          appleDeletionButtonText, appleDeletionContainer, appleDeletionHint, backBtn, backdrop,
          codeInput, codeInputContainer, confirmButton, contentScroll, googleDeletionButton,
          googleDeletionButtonText, googleDeletionContainer, googleDeletionHint, main,
          manageSubscriptionButton, sendCodeButton, sentHint, subscriptionDeletionNotice,
          titleText, toolbar);
    }
    // id still holds the value set just before the failed lookup, so the resource name points at
    // that view. The message joins the fixed prefix with the full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
