/*
 * Turns the import-task screen's layout into one object whose public final fields hold typed
 * references to its views. The caller goes through inflate, which inflates the layout and passes
 * the root to bind, or hands an existing root straight to bind. bind looks up each child by id in
 * a fixed order and calls the private constructor only when every lookup succeeds. If a lookup
 * fails, bind throws and no instance exists, so code holding a binding can use every field without
 * null checks. The fields never change after construction.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityImportTaskBinding implements ViewBinding {
  /**
   * The layout's top-level ConstraintLayout, handed back by getRoot; bind gets it by casting the
   * view it was given, so it is the same object as main.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView actionsHint;

  /**
   * Declared as LinearLayout, so the layout resource must give backBtn that class or a subclass,
   * or the assignment in bind throws ClassCastException; click handling attaches to the layout
   * itself.
   */
  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final TextView bondRecordingNotice;

  @NonNull
  public final LinearLayout bottomActions;

  @NonNull
  public final TextView btnDanger;

  @NonNull
  public final TextView btnPrimary;

  @NonNull
  public final TextView btnSecondary;

  @NonNull
  public final LinearLayout failureFeedbackHost;

  @NonNull
  public final LinearLayout fileList;

  @NonNull
  public final TextView fileListTitle;

  @NonNull
  public final LinearLayout heroGroup;

  @NonNull
  public final ImageView heroIcon;

  @NonNull
  public final FrameLayout heroIconWrap;

  @NonNull
  public final TextView heroSubtitle;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final ScrollView importTaskScroll;

  /**
   * Not found by id: bind assigns the root view itself here, so main and getRoot() always refer to
   * the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final ImageButton moreActions;

  @NonNull
  public final LinearLayout overviewCard;

  @NonNull
  public final LinearLayout overviewFooter;

  @NonNull
  public final TextView overviewHeadline;

  @NonNull
  public final TextView overviewHint;

  @NonNull
  public final TextView overviewMeta;

  @NonNull
  public final TextView overviewPosition;

  /**
   * Typed as plain View, so callers get only View members such as size, background and visibility
   * unless they cast.
   */
  @NonNull
  public final View overviewProgressFill;

  @NonNull
  public final FrameLayout overviewProgressTrack;

  @NonNull
  public final TextView overviewState;

  @NonNull
  public final TextView overviewTransport;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final LinearLayout transportStatusCard;

  @NonNull
  public final TextView transportStatusDetail;

  @NonNull
  public final ProgressBar transportStatusProgress;

  @NonNull
  public final TextView transportStatusTitle;

  @NonNull
  public final TextView vpnWarning;

  @NonNull
  public final TextView wifiConnectHint;

  /**
   * Private, so bind is the only way to create an instance; it only stores references bind has
   * already checked for null.
   */
  private ActivityImportTaskBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView actionsHint, @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull TextView bondRecordingNotice, @NonNull LinearLayout bottomActions,
      @NonNull TextView btnDanger, @NonNull TextView btnPrimary, @NonNull TextView btnSecondary,
      @NonNull LinearLayout failureFeedbackHost, @NonNull LinearLayout fileList,
      @NonNull TextView fileListTitle, @NonNull LinearLayout heroGroup,
      @NonNull ImageView heroIcon, @NonNull FrameLayout heroIconWrap,
      @NonNull TextView heroSubtitle, @NonNull TextView heroTitle,
      @NonNull ScrollView importTaskScroll, @NonNull ConstraintLayout main,
      @NonNull ImageButton moreActions, @NonNull LinearLayout overviewCard,
      @NonNull LinearLayout overviewFooter, @NonNull TextView overviewHeadline,
      @NonNull TextView overviewHint, @NonNull TextView overviewMeta,
      @NonNull TextView overviewPosition, @NonNull View overviewProgressFill,
      @NonNull FrameLayout overviewProgressTrack, @NonNull TextView overviewState,
      @NonNull TextView overviewTransport, @NonNull ConstraintLayout toolbar,
      @NonNull LinearLayout transportStatusCard, @NonNull TextView transportStatusDetail,
      @NonNull ProgressBar transportStatusProgress, @NonNull TextView transportStatusTitle,
      @NonNull TextView vpnWarning, @NonNull TextView wifiConnectHint) {
    this.rootView = rootView;
    this.actionsHint = actionsHint;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.bondRecordingNotice = bondRecordingNotice;
    this.bottomActions = bottomActions;
    this.btnDanger = btnDanger;
    this.btnPrimary = btnPrimary;
    this.btnSecondary = btnSecondary;
    this.failureFeedbackHost = failureFeedbackHost;
    this.fileList = fileList;
    this.fileListTitle = fileListTitle;
    this.heroGroup = heroGroup;
    this.heroIcon = heroIcon;
    this.heroIconWrap = heroIconWrap;
    this.heroSubtitle = heroSubtitle;
    this.heroTitle = heroTitle;
    this.importTaskScroll = importTaskScroll;
    this.main = main;
    this.moreActions = moreActions;
    this.overviewCard = overviewCard;
    this.overviewFooter = overviewFooter;
    this.overviewHeadline = overviewHeadline;
    this.overviewHint = overviewHint;
    this.overviewMeta = overviewMeta;
    this.overviewPosition = overviewPosition;
    this.overviewProgressFill = overviewProgressFill;
    this.overviewProgressTrack = overviewProgressTrack;
    this.overviewState = overviewState;
    this.overviewTransport = overviewTransport;
    this.toolbar = toolbar;
    this.transportStatusCard = transportStatusCard;
    this.transportStatusDetail = transportStatusDetail;
    this.transportStatusProgress = transportStatusProgress;
    this.transportStatusTitle = transportStatusTitle;
    this.vpnWarning = vpnWarning;
    this.wifiConnectHint = wifiConnectHint;
  }

  /**
   * Returns the root that bind received; pass this to setContentView or to a parent when showing
   * the whole screen.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no layout params from a parent and stays
   * detached until the caller adds it.
   */
  @NonNull
  public static ActivityImportTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent goes to the inflater only so the root's layout attributes resolve against it; attaching
   * is always done afterwards by addView, not by the inflater. When attachToParent is true, parent
   * must be non-null or addView throws NullPointerException. Because addView runs before bind, a
   * layout missing a required id leaves the root already added to parent when bind throws.
   */
  @NonNull
  public static ActivityImportTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_import_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, since it is cast to that type; any other type throws
   * ClassCastException. Each found view is also cast to its field's type when assigned, so a view
   * with the right id but the wrong class fails the same way.
   */
  @NonNull
  public static ActivityImportTaskBinding bind(@NonNull View rootView) {
    // id is set before each lookup and left as it is on break, so afterwards it holds the first
    // missing id in lookup order; for example, if both hero_title and toolbar are absent,
    // hero_title is reported because it is checked earlier.
    int id;
    // A break leaves this labeled block, skipping the return and falling through to the exception;
    // passing every check reaches the return inside, so the code after the block runs only on
    // failure.
    missingId: {
      id = R.id.actions_hint;
      // findChildViewById searches the views under rootView for the id and yields null when none
      // matches; each null triggers the break.
      TextView actionsHint = ViewBindings.findChildViewById(rootView, id);
      if (actionsHint == null) {
        break missingId;
      }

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

      id = R.id.bond_recording_notice;
      TextView bondRecordingNotice = ViewBindings.findChildViewById(rootView, id);
      if (bondRecordingNotice == null) {
        break missingId;
      }

      id = R.id.bottom_actions;
      LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.btn_danger;
      TextView btnDanger = ViewBindings.findChildViewById(rootView, id);
      if (btnDanger == null) {
        break missingId;
      }

      id = R.id.btn_primary;
      TextView btnPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.btn_secondary;
      TextView btnSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondary == null) {
        break missingId;
      }

      id = R.id.failureFeedbackHost;
      LinearLayout failureFeedbackHost = ViewBindings.findChildViewById(rootView, id);
      if (failureFeedbackHost == null) {
        break missingId;
      }

      id = R.id.file_list;
      LinearLayout fileList = ViewBindings.findChildViewById(rootView, id);
      if (fileList == null) {
        break missingId;
      }

      id = R.id.file_list_title;
      TextView fileListTitle = ViewBindings.findChildViewById(rootView, id);
      if (fileListTitle == null) {
        break missingId;
      }

      id = R.id.hero_group;
      LinearLayout heroGroup = ViewBindings.findChildViewById(rootView, id);
      if (heroGroup == null) {
        break missingId;
      }

      id = R.id.hero_icon;
      ImageView heroIcon = ViewBindings.findChildViewById(rootView, id);
      if (heroIcon == null) {
        break missingId;
      }

      id = R.id.hero_icon_wrap;
      FrameLayout heroIconWrap = ViewBindings.findChildViewById(rootView, id);
      if (heroIconWrap == null) {
        break missingId;
      }

      id = R.id.hero_subtitle;
      TextView heroSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (heroSubtitle == null) {
        break missingId;
      }

      id = R.id.hero_title;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.importTaskScroll;
      ScrollView importTaskScroll = ViewBindings.findChildViewById(rootView, id);
      if (importTaskScroll == null) {
        break missingId;
      }

      // Needs no lookup or null check because it is rootView itself; id is not updated, so it
      // still holds importTaskScroll's id, which does no harm because this step cannot break.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.more_actions;
      ImageButton moreActions = ViewBindings.findChildViewById(rootView, id);
      if (moreActions == null) {
        break missingId;
      }

      id = R.id.overview_card;
      LinearLayout overviewCard = ViewBindings.findChildViewById(rootView, id);
      if (overviewCard == null) {
        break missingId;
      }

      id = R.id.overview_footer;
      LinearLayout overviewFooter = ViewBindings.findChildViewById(rootView, id);
      if (overviewFooter == null) {
        break missingId;
      }

      id = R.id.overview_headline;
      TextView overviewHeadline = ViewBindings.findChildViewById(rootView, id);
      if (overviewHeadline == null) {
        break missingId;
      }

      id = R.id.overview_hint;
      TextView overviewHint = ViewBindings.findChildViewById(rootView, id);
      if (overviewHint == null) {
        break missingId;
      }

      id = R.id.overview_meta;
      TextView overviewMeta = ViewBindings.findChildViewById(rootView, id);
      if (overviewMeta == null) {
        break missingId;
      }

      id = R.id.overview_position;
      TextView overviewPosition = ViewBindings.findChildViewById(rootView, id);
      if (overviewPosition == null) {
        break missingId;
      }

      id = R.id.overview_progress_fill;
      View overviewProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (overviewProgressFill == null) {
        break missingId;
      }

      id = R.id.overview_progress_track;
      FrameLayout overviewProgressTrack = ViewBindings.findChildViewById(rootView, id);
      if (overviewProgressTrack == null) {
        break missingId;
      }

      id = R.id.overview_state;
      TextView overviewState = ViewBindings.findChildViewById(rootView, id);
      if (overviewState == null) {
        break missingId;
      }

      id = R.id.overview_transport;
      TextView overviewTransport = ViewBindings.findChildViewById(rootView, id);
      if (overviewTransport == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.transport_status_card;
      LinearLayout transportStatusCard = ViewBindings.findChildViewById(rootView, id);
      if (transportStatusCard == null) {
        break missingId;
      }

      id = R.id.transport_status_detail;
      TextView transportStatusDetail = ViewBindings.findChildViewById(rootView, id);
      if (transportStatusDetail == null) {
        break missingId;
      }

      id = R.id.transport_status_progress;
      ProgressBar transportStatusProgress = ViewBindings.findChildViewById(rootView, id);
      if (transportStatusProgress == null) {
        break missingId;
      }

      id = R.id.transport_status_title;
      TextView transportStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (transportStatusTitle == null) {
        break missingId;
      }

      id = R.id.vpn_warning;
      TextView vpnWarning = ViewBindings.findChildViewById(rootView, id);
      if (vpnWarning == null) {
        break missingId;
      }

      id = R.id.wifi_connect_hint;
      TextView wifiConnectHint = ViewBindings.findChildViewById(rootView, id);
      if (wifiConnectHint == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly; neighbours of the same
      // type, such as btnPrimary and btnSecondary, could be swapped without any compile error.
      return new ActivityImportTaskBinding((ConstraintLayout) rootView, actionsHint, backBtn,
          backdrop, bondRecordingNotice, bottomActions, btnDanger, btnPrimary, btnSecondary,
          failureFeedbackHost, fileList, fileListTitle, heroGroup, heroIcon, heroIconWrap,
          heroSubtitle, heroTitle, importTaskScroll, main, moreActions, overviewCard, overviewFooter,
          overviewHeadline, overviewHint, overviewMeta, overviewPosition, overviewProgressFill,
          overviewProgressTrack, overviewState, overviewTransport, toolbar, transportStatusCard,
          transportStatusDetail, transportStatusProgress, transportStatusTitle, vpnWarning,
          wifiConnectHint);
    }
    // getResourceName turns the numeric id into its full resource name, including package, type
    // and entry, so the message names the view that is absent rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing here catches this exception, so it reaches the caller of bind or inflate, and no
    // partial binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
