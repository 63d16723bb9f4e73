/*
 * Gives typed references to the twenty-one views of the bottom navigation layout, so callers can
 * reach them without repeated id lookups. inflate adds the layout's views straight into a
 * caller-supplied parent and then calls bind on that parent, so the parent becomes the binding's
 * root. bind looks up every required id under the root in a fixed order. It builds the binding
 * only when all are found; otherwise it throws, naming the first missing id. Instances come only
 * from bind, because the constructor is private.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class WidgetFigBottomNavBinding implements ViewBinding {
  /**
   * This is the view passed to bind. When the binding is built through inflate, it is the caller's
   * parent ViewGroup itself rather than a separately inflated view, so getRoot hands back the
   * caller's own container.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout bottomNavCard;

  @NonNull
  public final View bottomNavIndicator;

  @NonNull
  public final FrameLayout micButton;

  @NonNull
  public final ImageView micButtonIcon;

  @NonNull
  public final ProgressBar micButtonProgress;

  @NonNull
  public final View micHalo;

  @NonNull
  public final LinearLayout navGroupLeft;

  @NonNull
  public final LinearLayout navGroupRight;

  @NonNull
  public final Space navRecordGap;

  @NonNull
  public final LinearLayout navTabChat;

  @NonNull
  public final ImageView navTabChatIcon;

  @NonNull
  public final TextView navTabChatLabel;

  @NonNull
  public final LinearLayout navTabHome;

  @NonNull
  public final ImageView navTabHomeIcon;

  @NonNull
  public final TextView navTabHomeLabel;

  @NonNull
  public final LinearLayout navTabMemory;

  @NonNull
  public final ImageView navTabMemoryIcon;

  @NonNull
  public final TextView navTabMemoryLabel;

  @NonNull
  public final LinearLayout navTabNote;

  @NonNull
  public final ImageView navTabNoteIcon;

  @NonNull
  public final TextView navTabNoteLabel;

  /**
   * Only stores references. bind, its only caller in this class, has already checked each argument
   * for null.
   */
  private WidgetFigBottomNavBinding(@NonNull View rootView, @NonNull FrameLayout bottomNavCard,
      @NonNull View bottomNavIndicator, @NonNull FrameLayout micButton,
      @NonNull ImageView micButtonIcon, @NonNull ProgressBar micButtonProgress,
      @NonNull View micHalo, @NonNull LinearLayout navGroupLeft, @NonNull LinearLayout navGroupRight,
      @NonNull Space navRecordGap, @NonNull LinearLayout navTabChat, @NonNull ImageView navTabChatIcon,
      @NonNull TextView navTabChatLabel, @NonNull LinearLayout navTabHome,
      @NonNull ImageView navTabHomeIcon, @NonNull TextView navTabHomeLabel,
      @NonNull LinearLayout navTabMemory, @NonNull ImageView navTabMemoryIcon,
      @NonNull TextView navTabMemoryLabel, @NonNull LinearLayout navTabNote,
      @NonNull ImageView navTabNoteIcon, @NonNull TextView navTabNoteLabel) {
    this.rootView = rootView;
    this.bottomNavCard = bottomNavCard;
    this.bottomNavIndicator = bottomNavIndicator;
    this.micButton = micButton;
    this.micButtonIcon = micButtonIcon;
    this.micButtonProgress = micButtonProgress;
    this.micHalo = micHalo;
    this.navGroupLeft = navGroupLeft;
    this.navGroupRight = navGroupRight;
    this.navRecordGap = navRecordGap;
    this.navTabChat = navTabChat;
    this.navTabChatIcon = navTabChatIcon;
    this.navTabChatLabel = navTabChatLabel;
    this.navTabHome = navTabHome;
    this.navTabHomeIcon = navTabHomeIcon;
    this.navTabHomeLabel = navTabHomeLabel;
    this.navTabMemory = navTabMemory;
    this.navTabMemoryIcon = navTabMemoryIcon;
    this.navTabMemoryLabel = navTabMemoryLabel;
    this.navTabNote = navTabNote;
    this.navTabNoteIcon = navTabNoteIcon;
    this.navTabNoteLabel = navTabNoteLabel;
  }

  /**
   * Typed as plain View because the root is whatever bind received, and bind does not cast it.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * parent is required because it is both the target the layout's views are attached to and the
   * root that bind searches.
   */
  @NonNull
  public static WidgetFigBottomNavBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked explicitly so that a null parent fails at once with the message "parent", before any
    // inflation is attempted.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root, this LayoutInflater overload attaches the inflated views to parent.
    // Its return value is ignored because the lookups start from parent directly.
    inflater.inflate(R.layout.widget_fig_bottom_nav, parent);
    // The views are now descendants of parent, so searching from parent finds them and the
    // binding's root is parent.
    return bind(parent);
  }

  /**
   * Accepts any view whose subtree contains all twenty-one ids. rootView is kept as given, with no
   * cast, so it need not be any particular layout class.
   */
  @NonNull
  public static WidgetFigBottomNavBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the block on the first missing view, leaving its id in `id`.
    int id;
    // Checks run in field order, so when several views are missing the message names whichever is
    // looked up first. For example, a root lacking both micHalo and navTabNote reports micHalo.
    missingId: {
      id = R.id.bottomNavCard;
      // findChildViewById searches below rootView, and its generic result is cast to the declared
      // type at the assignment. A view with the right id but the wrong class therefore fails with
      // ClassCastException here, not with the missing-view error.
      FrameLayout bottomNavCard = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavCard == null) {
        break missingId;
      }

      id = R.id.bottomNavIndicator;
      View bottomNavIndicator = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavIndicator == null) {
        break missingId;
      }

      id = R.id.micButton;
      FrameLayout micButton = ViewBindings.findChildViewById(rootView, id);
      if (micButton == null) {
        break missingId;
      }

      id = R.id.micButtonIcon;
      ImageView micButtonIcon = ViewBindings.findChildViewById(rootView, id);
      if (micButtonIcon == null) {
        break missingId;
      }

      id = R.id.micButtonProgress;
      ProgressBar micButtonProgress = ViewBindings.findChildViewById(rootView, id);
      if (micButtonProgress == null) {
        break missingId;
      }

      id = R.id.micHalo;
      View micHalo = ViewBindings.findChildViewById(rootView, id);
      if (micHalo == null) {
        break missingId;
      }

      id = R.id.navGroupLeft;
      LinearLayout navGroupLeft = ViewBindings.findChildViewById(rootView, id);
      if (navGroupLeft == null) {
        break missingId;
      }

      id = R.id.navGroupRight;
      LinearLayout navGroupRight = ViewBindings.findChildViewById(rootView, id);
      if (navGroupRight == null) {
        break missingId;
      }

      id = R.id.navRecordGap;
      Space navRecordGap = ViewBindings.findChildViewById(rootView, id);
      if (navRecordGap == null) {
        break missingId;
      }

      id = R.id.navTabChat;
      LinearLayout navTabChat = ViewBindings.findChildViewById(rootView, id);
      if (navTabChat == null) {
        break missingId;
      }

      id = R.id.navTabChatIcon;
      ImageView navTabChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (navTabChatIcon == null) {
        break missingId;
      }

      id = R.id.navTabChatLabel;
      TextView navTabChatLabel = ViewBindings.findChildViewById(rootView, id);
      if (navTabChatLabel == null) {
        break missingId;
      }

      id = R.id.navTabHome;
      LinearLayout navTabHome = ViewBindings.findChildViewById(rootView, id);
      if (navTabHome == null) {
        break missingId;
      }

      id = R.id.navTabHomeIcon;
      ImageView navTabHomeIcon = ViewBindings.findChildViewById(rootView, id);
      if (navTabHomeIcon == null) {
        break missingId;
      }

      id = R.id.navTabHomeLabel;
      TextView navTabHomeLabel = ViewBindings.findChildViewById(rootView, id);
      if (navTabHomeLabel == null) {
        break missingId;
      }

      id = R.id.navTabMemory;
      LinearLayout navTabMemory = ViewBindings.findChildViewById(rootView, id);
      if (navTabMemory == null) {
        break missingId;
      }

      id = R.id.navTabMemoryIcon;
      ImageView navTabMemoryIcon = ViewBindings.findChildViewById(rootView, id);
      if (navTabMemoryIcon == null) {
        break missingId;
      }

      id = R.id.navTabMemoryLabel;
      TextView navTabMemoryLabel = ViewBindings.findChildViewById(rootView, id);
      if (navTabMemoryLabel == null) {
        break missingId;
      }

      id = R.id.navTabNote;
      LinearLayout navTabNote = ViewBindings.findChildViewById(rootView, id);
      if (navTabNote == null) {
        break missingId;
      }

      id = R.id.navTabNoteIcon;
      ImageView navTabNoteIcon = ViewBindings.findChildViewById(rootView, id);
      if (navTabNoteIcon == null) {
        break missingId;
      }

      id = R.id.navTabNoteLabel;
      TextView navTabNoteLabel = ViewBindings.findChildViewById(rootView, id);
      if (navTabNoteLabel == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups succeeded, so every field of the new binding is
      // non-null, as annotated.
      return new WidgetFigBottomNavBinding(rootView, bottomNavCard, bottomNavIndicator, micButton,
          micButtonIcon, micButtonProgress, micHalo, navGroupLeft, navGroupRight, navRecordGap,
          navTabChat, navTabChatIcon, navTabChatLabel, navTabHome, navTabHomeIcon, navTabHomeLabel,
          navTabMemory, navTabMemoryIcon, navTabMemoryLabel, navTabNote, navTabNoteIcon,
          navTabNoteLabel);
    }
    // Reached only through a break, so id holds the first missing view's id. getResourceName turns
    // it into its package:type/entry name for the message, and throws Resources.NotFoundException
    // if the id has no resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
