/*
 * Gives the recording-detail screen typed, final references to the named views in
 * R.layout.activity_fig_recording_detail, so callers read fields instead of repeating
 * findViewById. The path runs from inflate, which inflates the layout and can attach it to a
 * parent, into bind. bind looks up each ID under the root in a fixed order, wraps five included
 * sub-layouts in their own binding objects, and passes everything positionally to the private
 * constructor. The first lookup that returns null stops the sequence, and bind throws a
 * NullPointerException naming that resource. Instances hold no other state, and no field changes
 * after construction.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;
import com.bravavio.aiows.android.common.view.FigSpotlightOverlayView;

/**
 * Implements androidx ViewBinding, so code that only knows that interface can still get the root
 * through getRoot. Every view field is public and final: callers read a field directly, and they
 * cannot swap the view it points to. Instances come only from bind, through either inflate
 * overload or a direct call, because the constructor is private.
 */
public final class ActivityFigRecordingDetailBinding implements ViewBinding {
  /**
   * The top-level ConstraintLayout of the inflated layout, and the value that getRoot returns. The
   * public root field points to the same object, since bind sets both from one cast of the view it
   * receives.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView aiNoteProvenance;

  @NonNull
  public final TextView figActionEmpty;

  /**
   * Typed as ShimmerFrameLayout from the shimmer library, so its own methods can be called on this
   * field without a cast. bind checks that type only through the assignment of the generic lookup
   * result.
   */
  @NonNull
  public final ShimmerFrameLayout figActionShimmer;

  @NonNull
  public final TextView figRecordingTitle;

  @NonNull
  public final TextView figSummaryBody;

  @NonNull
  public final TextView figSummaryEmpty;

  /**
   * Held as a MaterialButton, not a plain Button or TextView, so the Material component methods
   * are available on this field directly.
   */
  @NonNull
  public final MaterialButton figSummaryRetry;

  @NonNull
  public final ShimmerFrameLayout figSummaryShimmer;

  @NonNull
  public final TextView meetingContentReviewNotice;

  @NonNull
  public final LinearLayout recordingActionList;

  @NonNull
  public final ImageView recordingAnalysisAdd;

  @NonNull
  public final TextView recordingAnalysisAllEmpty;

  @NonNull
  public final LinearLayout recordingAnalysisEmpty;

  @NonNull
  public final TextView recordingAnalysisEmptyCta;

  @NonNull
  public final TextView recordingAnalysisEmptyRestore;

  @NonNull
  public final ImageView recordingAnalysisManage;

  @NonNull
  public final LinearLayout recordingAnalysisPillRow;

  @NonNull
  public final HorizontalScrollView recordingAnalysisPillScroll;

  @NonNull
  public final ConstraintLayout recordingAnalysisRail;

  /**
   * Declared only as View. bind checks nothing narrower, so callers get only the View API here and
   * need an explicit cast for anything more.
   */
  @NonNull
  public final View recordingAnalysisRailDivider;

  @NonNull
  public final FrameLayout recordingAnalysisTab;

  @NonNull
  public final TextView recordingAnalysisTabText;

  @NonNull
  public final TextView recordingAudioGaps;

  @NonNull
  public final ImageView recordingBackBtn;

  /**
   * A project view type. Because the field keeps that exact type, its own methods can be called
   * without casting, and a view of another class under this ID fails in bind with a
   * ClassCastException instead of a NullPointerException.
   */
  @NonNull
  public final FigBackdropView recordingBackdrop;

  @NonNull
  public final LinearLayout recordingCanvasContent;

  @NonNull
  public final LinearLayout recordingCanvasGrid;

  @NonNull
  public final LinearLayout recordingCanvasPrimary;

  @NonNull
  public final LinearLayout recordingCreateTodo;

  @NonNull
  public final LinearLayout recordingCustomTabView;

  @NonNull
  public final ImageView recordingEditBtn;

  @NonNull
  public final TextView recordingGuideGotIt;

  /**
   * Another project view type, kept at its exact class for the same reason. If the ID resolves to
   * a view of any other class, bind fails on the assignment.
   */
  @NonNull
  public final FigSpotlightOverlayView recordingGuideOverlay;

  @NonNull
  public final LinearLayout recordingGuideTooltip;

  @NonNull
  public final ImageView recordingGuideTooltipArrow;

  @NonNull
  public final TextView recordingGuideTooltipText;

  @NonNull
  public final LinearLayout recordingHeader;

  @NonNull
  public final LinearLayout recordingLoadError;

  @NonNull
  public final TextView recordingLoadErrorMessage;

  @NonNull
  public final TextView recordingLoadRetry;

  @NonNull
  public final TextView recordingLongReviewBanner;

  @NonNull
  public final LinearLayout recordingMeetingContent;

  @NonNull
  public final ConstraintLayout recordingMeetingSubtabBar;

  @NonNull
  public final ImageView recordingMenuBtn;

  @NonNull
  public final TextView recordingSampleBanner;

  /**
   * A NestedScrollView reference. Scroll position and listeners are left untouched here; bind only
   * finds and stores the view.
   */
  @NonNull
  public final NestedScrollView recordingScroll;

  @NonNull
  public final ImageView recordingSearchBtn;

  @NonNull
  public final ImageView recordingShareBtn;

  @NonNull
  public final LinearLayout recordingSpeakerInsightCard;

  @NonNull
  public final LinearLayout recordingSpeakerInsightEditNames;

  @NonNull
  public final LinearLayout recordingSpeakerInsightList;

  @NonNull
  public final LinearLayout recordingSpeakersToEditBanner;

  @NonNull
  public final ImageView recordingSpeakersToEditInfo;

  @NonNull
  public final TextView recordingSpeakersToEditText;

  @NonNull
  public final LinearLayout recordingSubtabRow;

  @NonNull
  public final HorizontalScrollView recordingSubtabScroll;

  /**
   * Plain View like the other divider-style fields, so only View methods apply without a cast.
   */
  @NonNull
  public final View recordingSubtabUnderline;

  @NonNull
  public final FrameLayout recordingSummaryTab;

  @NonNull
  public final TextView recordingSummaryTabText;

  @NonNull
  public final LinearLayout recordingSummaryView;

  @NonNull
  public final LinearLayout recordingTabAiChat;

  @NonNull
  public final ImageView recordingTabAiChatIcon;

  @NonNull
  public final TextView recordingTabAiChatText;

  @NonNull
  public final LinearLayout recordingTabCanvas;

  @NonNull
  public final ImageView recordingTabCanvasIcon;

  @NonNull
  public final TextView recordingTabCanvasText;

  @NonNull
  public final LinearLayout recordingTabMeeting;

  @NonNull
  public final ImageView recordingTabMeetingIcon;

  @NonNull
  public final TextView recordingTabMeetingText;

  @NonNull
  public final FrameLayout recordingTopTabGroup;

  @NonNull
  public final View recordingTopTabIndicator;

  /**
   * Held as the Material AppBarLayout, so its own API can be used without a cast. Nothing in this
   * class wires it to the CoordinatorLayout field; that pairing comes from the layout XML, not
   * from bind.
   */
  @NonNull
  public final AppBarLayout recordingTranscriptAppBar;

  @NonNull
  public final TextView recordingTranscriptEmpty;

  /**
   * A binding object for an included sub-layout, not a View. The views inside that sub-layout are
   * reached through this object's own fields, and this field is assigned from the sub-binding that
   * bind creates.
   */
  @NonNull
  public final ViewFigTranscriptHeaderBinding recordingTranscriptHeader;

  /**
   * Typed as CoordinatorLayout even though its name suggests a scroll view. Go by the declared
   * type when calling methods on it.
   */
  @NonNull
  public final CoordinatorLayout recordingTranscriptScroll;

  /**
   * bind only locates this RecyclerView. No adapter or layout manager is attached here, so the
   * calling code must set both before any items can be shown.
   */
  @NonNull
  public final RecyclerView recordingTranscriptSpeakerList;

  @NonNull
  public final FrameLayout recordingTranscriptTab;

  @NonNull
  public final TextView recordingTranscriptTabText;

  @NonNull
  public final LinearLayout recordingVoiceprintEntry;

  @NonNull
  public final TextView recordingVoiceprintEntryText;

  /**
   * A sub-layout binding object, built in bind from the view found under this ID. Reach the views
   * of that sub-layout through it.
   */
  @NonNull
  public final ViewRetranscribeFailedBinding retranscribeFailedSummary;

  /**
   * A sub-layout binding object like the one above, created by handing the found view to that
   * layout's binding class.
   */
  @NonNull
  public final ViewRetranscribeProcessingBinding retranscribeProcessingSummary;

  /**
   * The same ConstraintLayout object as rootView. bind sets it from a cast of the root view, not
   * from a lookup, so both fields always refer to one view.
   */
  @NonNull
  public final ConstraintLayout root;

  /**
   * A binding object for the compact transport sub-layout, created in bind just before the final
   * lookup.
   */
  @NonNull
  public final ViewTranscriptCompactTransportBinding transcriptCompactTransport;

  /**
   * The last sub-layout binding. Its lookup is the final check in bind, so all the other lookups
   * have already succeeded by the time this object is created.
   */
  @NonNull
  public final ViewTranscriptFindReplaceBinding transcriptSearchBar;

  private ActivityFigRecordingDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView aiNoteProvenance, @NonNull TextView figActionEmpty,
      @NonNull ShimmerFrameLayout figActionShimmer, @NonNull TextView figRecordingTitle,
      @NonNull TextView figSummaryBody, @NonNull TextView figSummaryEmpty,
      @NonNull MaterialButton figSummaryRetry, @NonNull ShimmerFrameLayout figSummaryShimmer,
      @NonNull TextView meetingContentReviewNotice, @NonNull LinearLayout recordingActionList,
      @NonNull ImageView recordingAnalysisAdd, @NonNull TextView recordingAnalysisAllEmpty,
      @NonNull LinearLayout recordingAnalysisEmpty, @NonNull TextView recordingAnalysisEmptyCta,
      @NonNull TextView recordingAnalysisEmptyRestore, @NonNull ImageView recordingAnalysisManage,
      @NonNull LinearLayout recordingAnalysisPillRow,
      @NonNull HorizontalScrollView recordingAnalysisPillScroll,
      @NonNull ConstraintLayout recordingAnalysisRail,
      @NonNull View recordingAnalysisRailDivider, @NonNull FrameLayout recordingAnalysisTab,
      @NonNull TextView recordingAnalysisTabText, @NonNull TextView recordingAudioGaps,
      @NonNull ImageView recordingBackBtn, @NonNull FigBackdropView recordingBackdrop,
      @NonNull LinearLayout recordingCanvasContent, @NonNull LinearLayout recordingCanvasGrid,
      @NonNull LinearLayout recordingCanvasPrimary, @NonNull LinearLayout recordingCreateTodo,
      @NonNull LinearLayout recordingCustomTabView, @NonNull ImageView recordingEditBtn,
      @NonNull TextView recordingGuideGotIt,
      @NonNull FigSpotlightOverlayView recordingGuideOverlay,
      @NonNull LinearLayout recordingGuideTooltip, @NonNull ImageView recordingGuideTooltipArrow,
      @NonNull TextView recordingGuideTooltipText, @NonNull LinearLayout recordingHeader,
      @NonNull LinearLayout recordingLoadError, @NonNull TextView recordingLoadErrorMessage,
      @NonNull TextView recordingLoadRetry, @NonNull TextView recordingLongReviewBanner,
      @NonNull LinearLayout recordingMeetingContent,
      @NonNull ConstraintLayout recordingMeetingSubtabBar, @NonNull ImageView recordingMenuBtn,
      @NonNull TextView recordingSampleBanner, @NonNull NestedScrollView recordingScroll,
      @NonNull ImageView recordingSearchBtn, @NonNull ImageView recordingShareBtn,
      @NonNull LinearLayout recordingSpeakerInsightCard,
      @NonNull LinearLayout recordingSpeakerInsightEditNames,
      @NonNull LinearLayout recordingSpeakerInsightList,
      @NonNull LinearLayout recordingSpeakersToEditBanner,
      @NonNull ImageView recordingSpeakersToEditInfo,
      @NonNull TextView recordingSpeakersToEditText, @NonNull LinearLayout recordingSubtabRow,
      @NonNull HorizontalScrollView recordingSubtabScroll,
      @NonNull View recordingSubtabUnderline, @NonNull FrameLayout recordingSummaryTab,
      @NonNull TextView recordingSummaryTabText, @NonNull LinearLayout recordingSummaryView,
      @NonNull LinearLayout recordingTabAiChat, @NonNull ImageView recordingTabAiChatIcon,
      @NonNull TextView recordingTabAiChatText, @NonNull LinearLayout recordingTabCanvas,
      @NonNull ImageView recordingTabCanvasIcon, @NonNull TextView recordingTabCanvasText,
      @NonNull LinearLayout recordingTabMeeting, @NonNull ImageView recordingTabMeetingIcon,
      @NonNull TextView recordingTabMeetingText, @NonNull FrameLayout recordingTopTabGroup,
      @NonNull View recordingTopTabIndicator, @NonNull AppBarLayout recordingTranscriptAppBar,
      @NonNull TextView recordingTranscriptEmpty,
      @NonNull ViewFigTranscriptHeaderBinding recordingTranscriptHeader,
      @NonNull CoordinatorLayout recordingTranscriptScroll,
      @NonNull RecyclerView recordingTranscriptSpeakerList,
      @NonNull FrameLayout recordingTranscriptTab,
      @NonNull TextView recordingTranscriptTabText,
      @NonNull LinearLayout recordingVoiceprintEntry,
      @NonNull TextView recordingVoiceprintEntryText,
      @NonNull ViewRetranscribeFailedBinding retranscribeFailedSummary,
      @NonNull ViewRetranscribeProcessingBinding retranscribeProcessingSummary,
      @NonNull ConstraintLayout root,
      @NonNull ViewTranscriptCompactTransportBinding transcriptCompactTransport,
      @NonNull ViewTranscriptFindReplaceBinding transcriptSearchBar) {
    // Plain field assignments. Their order does not matter, because nothing is read back until the
    // constructor returns.
    this.rootView = rootView;
    this.aiNoteProvenance = aiNoteProvenance;
    this.figActionEmpty = figActionEmpty;
    this.figActionShimmer = figActionShimmer;
    this.figRecordingTitle = figRecordingTitle;
    this.figSummaryBody = figSummaryBody;
    this.figSummaryEmpty = figSummaryEmpty;
    this.figSummaryRetry = figSummaryRetry;
    this.figSummaryShimmer = figSummaryShimmer;
    this.meetingContentReviewNotice = meetingContentReviewNotice;
    this.recordingActionList = recordingActionList;
    this.recordingAnalysisAdd = recordingAnalysisAdd;
    this.recordingAnalysisAllEmpty = recordingAnalysisAllEmpty;
    this.recordingAnalysisEmpty = recordingAnalysisEmpty;
    this.recordingAnalysisEmptyCta = recordingAnalysisEmptyCta;
    this.recordingAnalysisEmptyRestore = recordingAnalysisEmptyRestore;
    this.recordingAnalysisManage = recordingAnalysisManage;
    this.recordingAnalysisPillRow = recordingAnalysisPillRow;
    this.recordingAnalysisPillScroll = recordingAnalysisPillScroll;
    this.recordingAnalysisRail = recordingAnalysisRail;
    this.recordingAnalysisRailDivider = recordingAnalysisRailDivider;
    this.recordingAnalysisTab = recordingAnalysisTab;
    this.recordingAnalysisTabText = recordingAnalysisTabText;
    this.recordingAudioGaps = recordingAudioGaps;
    this.recordingBackBtn = recordingBackBtn;
    this.recordingBackdrop = recordingBackdrop;
    this.recordingCanvasContent = recordingCanvasContent;
    this.recordingCanvasGrid = recordingCanvasGrid;
    this.recordingCanvasPrimary = recordingCanvasPrimary;
    this.recordingCreateTodo = recordingCreateTodo;
    this.recordingCustomTabView = recordingCustomTabView;
    this.recordingEditBtn = recordingEditBtn;
    this.recordingGuideGotIt = recordingGuideGotIt;
    this.recordingGuideOverlay = recordingGuideOverlay;
    this.recordingGuideTooltip = recordingGuideTooltip;
    this.recordingGuideTooltipArrow = recordingGuideTooltipArrow;
    this.recordingGuideTooltipText = recordingGuideTooltipText;
    this.recordingHeader = recordingHeader;
    this.recordingLoadError = recordingLoadError;
    this.recordingLoadErrorMessage = recordingLoadErrorMessage;
    this.recordingLoadRetry = recordingLoadRetry;
    this.recordingLongReviewBanner = recordingLongReviewBanner;
    this.recordingMeetingContent = recordingMeetingContent;
    this.recordingMeetingSubtabBar = recordingMeetingSubtabBar;
    this.recordingMenuBtn = recordingMenuBtn;
    this.recordingSampleBanner = recordingSampleBanner;
    this.recordingScroll = recordingScroll;
    this.recordingSearchBtn = recordingSearchBtn;
    this.recordingShareBtn = recordingShareBtn;
    this.recordingSpeakerInsightCard = recordingSpeakerInsightCard;
    this.recordingSpeakerInsightEditNames = recordingSpeakerInsightEditNames;
    this.recordingSpeakerInsightList = recordingSpeakerInsightList;
    this.recordingSpeakersToEditBanner = recordingSpeakersToEditBanner;
    this.recordingSpeakersToEditInfo = recordingSpeakersToEditInfo;
    this.recordingSpeakersToEditText = recordingSpeakersToEditText;
    this.recordingSubtabRow = recordingSubtabRow;
    this.recordingSubtabScroll = recordingSubtabScroll;
    this.recordingSubtabUnderline = recordingSubtabUnderline;
    this.recordingSummaryTab = recordingSummaryTab;
    this.recordingSummaryTabText = recordingSummaryTabText;
    this.recordingSummaryView = recordingSummaryView;
    this.recordingTabAiChat = recordingTabAiChat;
    this.recordingTabAiChatIcon = recordingTabAiChatIcon;
    this.recordingTabAiChatText = recordingTabAiChatText;
    this.recordingTabCanvas = recordingTabCanvas;
    this.recordingTabCanvasIcon = recordingTabCanvasIcon;
    this.recordingTabCanvasText = recordingTabCanvasText;
    this.recordingTabMeeting = recordingTabMeeting;
    this.recordingTabMeetingIcon = recordingTabMeetingIcon;
    this.recordingTabMeetingText = recordingTabMeetingText;
    this.recordingTopTabGroup = recordingTopTabGroup;
    this.recordingTopTabIndicator = recordingTopTabIndicator;
    this.recordingTranscriptAppBar = recordingTranscriptAppBar;
    this.recordingTranscriptEmpty = recordingTranscriptEmpty;
    // Stores the sub-layout's binding object, not the raw included view. The raw view is still
    // reachable through that binding's own root accessor.
    this.recordingTranscriptHeader = recordingTranscriptHeader;
    this.recordingTranscriptScroll = recordingTranscriptScroll;
    this.recordingTranscriptSpeakerList = recordingTranscriptSpeakerList;
    this.recordingTranscriptTab = recordingTranscriptTab;
    this.recordingTranscriptTabText = recordingTranscriptTabText;
    this.recordingVoiceprintEntry = recordingVoiceprintEntry;
    this.recordingVoiceprintEntryText = recordingVoiceprintEntryText;
    this.retranscribeFailedSummary = retranscribeFailedSummary;
    this.retranscribeProcessingSummary = retranscribeProcessingSummary;
    // Assigned the same object as rootView. bind passes the cast root view for both parameters.
    this.root = root;
    this.transcriptCompactTransport = transcriptCompactTransport;
    this.transcriptSearchBar = transcriptSearchBar;
  }

  /**
   * Narrows the interface's View return type to ConstraintLayout, so callers of this class get the
   * concrete type without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the field set at construction. The same object comes back on every call, and nothing
    // is re-inflated.
    return rootView;
  }

  /**
   * Convenience overload for use without a parent. It inflates with no parent and no attachment,
   * so the root's layout_ attributes get no parent LayoutParams until something adds the view to a
   * container.
   */
  @NonNull
  public static ActivityFigRecordingDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false. This keeps the three-argument path
    // from calling addView on a null parent.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it in one step. If attachToParent is true, parent must be
   * non-null, because the method then calls addView on it.
   */
  @NonNull
  public static ActivityFigRecordingDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when attachment is requested. The inflater
    // therefore returns the layout's own root, which bind needs, rather than the parent it would
    // return when attaching. The parent is still used to build LayoutParams for that root.
    View root = inflater.inflate(R.layout.activity_fig_recording_detail, parent, false);
    // Attachment happens here instead of inside inflate. If parent is null while attachToParent is
    // true, the addView call below throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Every inflate path ends in bind, so the same missing-view checks apply whether or not the
    // view was attached.
    return bind(root);
  }

  /**
   * Binds an already inflated view tree, such as one from an activity, fragment or adapter. It
   * performs one lookup per ID in a fixed sequence, and the first missing ID ends the method with
   * an exception. Views found before that point are simply discarded. A view of the wrong class
   * fails with a ClassCastException at its assignment, because the generic lookup's unchecked cast
   * is checked there.
   */
  @NonNull
  public static ActivityFigRecordingDetailBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress. After a break, it still names the view that was
    // missing, and the message built after the block uses it.
    int id;
    // Labeled block used as a forward jump. Success returns from inside the block, so the code
    // after the block runs only when some lookup has broken out.
    missingId: {
      // The first lookup in the sequence. From here on, each step sets id before searching, so a
      // break always leaves id pointing at the failed lookup.
      id = R.id.aiNoteProvenance;
      // ViewBindings.findChildViewById searches only the children of rootView and their
      // descendants, and returns null if rootView is not a ViewGroup. If two children's subtrees
      // both contain this ID, the match in the earlier child is returned.
      TextView aiNoteProvenance = ViewBindings.findChildViewById(rootView, id);
      // A null result is the only failure this step checks. It skips every remaining lookup and
      // goes straight to the error after the block.
      if (aiNoteProvenance == null) {
        break missingId;
      }

      id = R.id.figActionEmpty;
      TextView figActionEmpty = ViewBindings.findChildViewById(rootView, id);
      if (figActionEmpty == null) {
        break missingId;
      }

      id = R.id.figActionShimmer;
      // The generic lookup result is cast to ShimmerFrameLayout by this assignment. A view of
      // another class under this ID throws ClassCastException here, not the missing-view
      // exception.
      ShimmerFrameLayout figActionShimmer = ViewBindings.findChildViewById(rootView, id);
      if (figActionShimmer == null) {
        break missingId;
      }

      id = R.id.figRecordingTitle;
      TextView figRecordingTitle = ViewBindings.findChildViewById(rootView, id);
      if (figRecordingTitle == null) {
        break missingId;
      }

      id = R.id.figSummaryBody;
      TextView figSummaryBody = ViewBindings.findChildViewById(rootView, id);
      if (figSummaryBody == null) {
        break missingId;
      }

      id = R.id.figSummaryEmpty;
      TextView figSummaryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (figSummaryEmpty == null) {
        break missingId;
      }

      id = R.id.figSummaryRetry;
      // Same pattern with MaterialButton. The failure mode depends on whether the view is absent
      // (null) or of another class (cast error).
      MaterialButton figSummaryRetry = ViewBindings.findChildViewById(rootView, id);
      if (figSummaryRetry == null) {
        break missingId;
      }

      id = R.id.figSummaryShimmer;
      ShimmerFrameLayout figSummaryShimmer = ViewBindings.findChildViewById(rootView, id);
      if (figSummaryShimmer == null) {
        break missingId;
      }

      id = R.id.meetingContentReviewNotice;
      TextView meetingContentReviewNotice = ViewBindings.findChildViewById(rootView, id);
      if (meetingContentReviewNotice == null) {
        break missingId;
      }

      id = R.id.recordingActionList;
      LinearLayout recordingActionList = ViewBindings.findChildViewById(rootView, id);
      if (recordingActionList == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisAdd;
      ImageView recordingAnalysisAdd = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisAdd == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisAllEmpty;
      TextView recordingAnalysisAllEmpty = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisAllEmpty == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisEmpty;
      LinearLayout recordingAnalysisEmpty = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisEmpty == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisEmptyCta;
      TextView recordingAnalysisEmptyCta = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisEmptyCta == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisEmptyRestore;
      TextView recordingAnalysisEmptyRestore = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisEmptyRestore == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisManage;
      ImageView recordingAnalysisManage = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisManage == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisPillRow;
      LinearLayout recordingAnalysisPillRow = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisPillRow == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisPillScroll;
      // The lookup returns whatever view has this ID. The HorizontalScrollView type is enforced
      // only by this assignment.
      HorizontalScrollView recordingAnalysisPillScroll = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisPillScroll == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisRail;
      ConstraintLayout recordingAnalysisRail = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisRail == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisRailDivider;
      // Assigned to a plain View, so any view class under this ID passes. Only absence can fail
      // this step.
      View recordingAnalysisRailDivider = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisRailDivider == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisTab;
      FrameLayout recordingAnalysisTab = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisTab == null) {
        break missingId;
      }

      id = R.id.recordingAnalysisTabText;
      TextView recordingAnalysisTabText = ViewBindings.findChildViewById(rootView, id);
      if (recordingAnalysisTabText == null) {
        break missingId;
      }

      id = R.id.recordingAudioGaps;
      TextView recordingAudioGaps = ViewBindings.findChildViewById(rootView, id);
      if (recordingAudioGaps == null) {
        break missingId;
      }

      id = R.id.recordingBackBtn;
      ImageView recordingBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (recordingBackBtn == null) {
        break missingId;
      }

      id = R.id.recordingBackdrop;
      // The project view type is enforced here by the assignment cast, as with the framework types
      // above.
      FigBackdropView recordingBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (recordingBackdrop == null) {
        break missingId;
      }

      id = R.id.recordingCanvasContent;
      LinearLayout recordingCanvasContent = ViewBindings.findChildViewById(rootView, id);
      if (recordingCanvasContent == null) {
        break missingId;
      }

      id = R.id.recordingCanvasGrid;
      LinearLayout recordingCanvasGrid = ViewBindings.findChildViewById(rootView, id);
      if (recordingCanvasGrid == null) {
        break missingId;
      }

      id = R.id.recordingCanvasPrimary;
      LinearLayout recordingCanvasPrimary = ViewBindings.findChildViewById(rootView, id);
      if (recordingCanvasPrimary == null) {
        break missingId;
      }

      id = R.id.recordingCreateTodo;
      LinearLayout recordingCreateTodo = ViewBindings.findChildViewById(rootView, id);
      if (recordingCreateTodo == null) {
        break missingId;
      }

      id = R.id.recordingCustomTabView;
      LinearLayout recordingCustomTabView = ViewBindings.findChildViewById(rootView, id);
      if (recordingCustomTabView == null) {
        break missingId;
      }

      id = R.id.recordingEditBtn;
      ImageView recordingEditBtn = ViewBindings.findChildViewById(rootView, id);
      if (recordingEditBtn == null) {
        break missingId;
      }

      id = R.id.recordingGuideGotIt;
      TextView recordingGuideGotIt = ViewBindings.findChildViewById(rootView, id);
      if (recordingGuideGotIt == null) {
        break missingId;
      }

      id = R.id.recordingGuideOverlay;
      // Same cast check for the second project view type. A null result breaks out before any
      // other step is tried.
      FigSpotlightOverlayView recordingGuideOverlay = ViewBindings.findChildViewById(rootView, id);
      if (recordingGuideOverlay == null) {
        break missingId;
      }

      id = R.id.recordingGuideTooltip;
      LinearLayout recordingGuideTooltip = ViewBindings.findChildViewById(rootView, id);
      if (recordingGuideTooltip == null) {
        break missingId;
      }

      id = R.id.recordingGuideTooltipArrow;
      ImageView recordingGuideTooltipArrow = ViewBindings.findChildViewById(rootView, id);
      if (recordingGuideTooltipArrow == null) {
        break missingId;
      }

      id = R.id.recordingGuideTooltipText;
      TextView recordingGuideTooltipText = ViewBindings.findChildViewById(rootView, id);
      if (recordingGuideTooltipText == null) {
        break missingId;
      }

      id = R.id.recordingHeader;
      LinearLayout recordingHeader = ViewBindings.findChildViewById(rootView, id);
      if (recordingHeader == null) {
        break missingId;
      }

      id = R.id.recordingLoadError;
      LinearLayout recordingLoadError = ViewBindings.findChildViewById(rootView, id);
      if (recordingLoadError == null) {
        break missingId;
      }

      id = R.id.recordingLoadErrorMessage;
      TextView recordingLoadErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (recordingLoadErrorMessage == null) {
        break missingId;
      }

      id = R.id.recordingLoadRetry;
      TextView recordingLoadRetry = ViewBindings.findChildViewById(rootView, id);
      if (recordingLoadRetry == null) {
        break missingId;
      }

      id = R.id.recordingLongReviewBanner;
      TextView recordingLongReviewBanner = ViewBindings.findChildViewById(rootView, id);
      if (recordingLongReviewBanner == null) {
        break missingId;
      }

      id = R.id.recordingMeetingContent;
      LinearLayout recordingMeetingContent = ViewBindings.findChildViewById(rootView, id);
      if (recordingMeetingContent == null) {
        break missingId;
      }

      id = R.id.recordingMeetingSubtabBar;
      ConstraintLayout recordingMeetingSubtabBar = ViewBindings.findChildViewById(rootView, id);
      if (recordingMeetingSubtabBar == null) {
        break missingId;
      }

      id = R.id.recordingMenuBtn;
      ImageView recordingMenuBtn = ViewBindings.findChildViewById(rootView, id);
      if (recordingMenuBtn == null) {
        break missingId;
      }

      id = R.id.recordingSampleBanner;
      TextView recordingSampleBanner = ViewBindings.findChildViewById(rootView, id);
      if (recordingSampleBanner == null) {
        break missingId;
      }

      id = R.id.recordingScroll;
      // The NestedScrollView is found by ID like any other view. Being a scroll container gives it
      // no special order in this sequence.
      NestedScrollView recordingScroll = ViewBindings.findChildViewById(rootView, id);
      if (recordingScroll == null) {
        break missingId;
      }

      id = R.id.recordingSearchBtn;
      ImageView recordingSearchBtn = ViewBindings.findChildViewById(rootView, id);
      if (recordingSearchBtn == null) {
        break missingId;
      }

      id = R.id.recordingShareBtn;
      ImageView recordingShareBtn = ViewBindings.findChildViewById(rootView, id);
      if (recordingShareBtn == null) {
        break missingId;
      }

      id = R.id.recordingSpeakerInsightCard;
      LinearLayout recordingSpeakerInsightCard = ViewBindings.findChildViewById(rootView, id);
      if (recordingSpeakerInsightCard == null) {
        break missingId;
      }

      id = R.id.recordingSpeakerInsightEditNames;
      LinearLayout recordingSpeakerInsightEditNames = ViewBindings.findChildViewById(rootView, id);
      if (recordingSpeakerInsightEditNames == null) {
        break missingId;
      }

      id = R.id.recordingSpeakerInsightList;
      LinearLayout recordingSpeakerInsightList = ViewBindings.findChildViewById(rootView, id);
      if (recordingSpeakerInsightList == null) {
        break missingId;
      }

      id = R.id.recordingSpeakersToEditBanner;
      LinearLayout recordingSpeakersToEditBanner = ViewBindings.findChildViewById(rootView, id);
      if (recordingSpeakersToEditBanner == null) {
        break missingId;
      }

      id = R.id.recordingSpeakersToEditInfo;
      ImageView recordingSpeakersToEditInfo = ViewBindings.findChildViewById(rootView, id);
      if (recordingSpeakersToEditInfo == null) {
        break missingId;
      }

      id = R.id.recordingSpeakersToEditText;
      TextView recordingSpeakersToEditText = ViewBindings.findChildViewById(rootView, id);
      if (recordingSpeakersToEditText == null) {
        break missingId;
      }

      id = R.id.recordingSubtabRow;
      LinearLayout recordingSubtabRow = ViewBindings.findChildViewById(rootView, id);
      if (recordingSubtabRow == null) {
        break missingId;
      }

      id = R.id.recordingSubtabScroll;
      HorizontalScrollView recordingSubtabScroll = ViewBindings.findChildViewById(rootView, id);
      if (recordingSubtabScroll == null) {
        break missingId;
      }

      id = R.id.recordingSubtabUnderline;
      // Plain View again, so presence is the only requirement checked.
      View recordingSubtabUnderline = ViewBindings.findChildViewById(rootView, id);
      if (recordingSubtabUnderline == null) {
        break missingId;
      }

      id = R.id.recordingSummaryTab;
      FrameLayout recordingSummaryTab = ViewBindings.findChildViewById(rootView, id);
      if (recordingSummaryTab == null) {
        break missingId;
      }

      id = R.id.recordingSummaryTabText;
      TextView recordingSummaryTabText = ViewBindings.findChildViewById(rootView, id);
      if (recordingSummaryTabText == null) {
        break missingId;
      }

      id = R.id.recordingSummaryView;
      LinearLayout recordingSummaryView = ViewBindings.findChildViewById(rootView, id);
      if (recordingSummaryView == null) {
        break missingId;
      }

      id = R.id.recordingTabAiChat;
      LinearLayout recordingTabAiChat = ViewBindings.findChildViewById(rootView, id);
      if (recordingTabAiChat == null) {
        break missingId;
      }

      id = R.id.recordingTabAiChatIcon;
      ImageView recordingTabAiChatIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordingTabAiChatIcon == null) {
        break missingId;
      }

      id = R.id.recordingTabAiChatText;
      TextView recordingTabAiChatText = ViewBindings.findChildViewById(rootView, id);
      if (recordingTabAiChatText == null) {
        break missingId;
      }

      id = R.id.recordingTabCanvas;
      LinearLayout recordingTabCanvas = ViewBindings.findChildViewById(rootView, id);
      if (recordingTabCanvas == null) {
        break missingId;
      }

      id = R.id.recordingTabCanvasIcon;
      ImageView recordingTabCanvasIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordingTabCanvasIcon == null) {
        break missingId;
      }

      id = R.id.recordingTabCanvasText;
      TextView recordingTabCanvasText = ViewBindings.findChildViewById(rootView, id);
      if (recordingTabCanvasText == null) {
        break missingId;
      }

      id = R.id.recordingTabMeeting;
      LinearLayout recordingTabMeeting = ViewBindings.findChildViewById(rootView, id);
      if (recordingTabMeeting == null) {
        break missingId;
      }

      id = R.id.recordingTabMeetingIcon;
      ImageView recordingTabMeetingIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordingTabMeetingIcon == null) {
        break missingId;
      }

      id = R.id.recordingTabMeetingText;
      TextView recordingTabMeetingText = ViewBindings.findChildViewById(rootView, id);
      if (recordingTabMeetingText == null) {
        break missingId;
      }

      id = R.id.recordingTopTabGroup;
      FrameLayout recordingTopTabGroup = ViewBindings.findChildViewById(rootView, id);
      if (recordingTopTabGroup == null) {
        break missingId;
      }

      id = R.id.recordingTopTabIndicator;
      View recordingTopTabIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recordingTopTabIndicator == null) {
        break missingId;
      }

      id = R.id.recordingTranscriptAppBar;
      // The AppBarLayout is located like any child view. Its coordination with other views is not
      // set up in this method.
      AppBarLayout recordingTranscriptAppBar = ViewBindings.findChildViewById(rootView, id);
      if (recordingTranscriptAppBar == null) {
        break missingId;
      }

      id = R.id.recordingTranscriptEmpty;
      TextView recordingTranscriptEmpty = ViewBindings.findChildViewById(rootView, id);
      if (recordingTranscriptEmpty == null) {
        break missingId;
      }

      id = R.id.recordingTranscriptHeader;
      // An included sub-layout is first found as a plain View under its include ID, then handed to
      // its binding class on the next step.
      View recordingTranscriptHeader = ViewBindings.findChildViewById(rootView, id);
      if (recordingTranscriptHeader == null) {
        break missingId;
      }
      // Builds the sub-layout's binding at once, so its own bind runs before later lookups in this
      // method. If a later lookup fails, this object is dropped along with everything else found
      // so far.
      ViewFigTranscriptHeaderBinding bindingRecordingTranscriptHeader = ViewFigTranscriptHeaderBinding.bind(recordingTranscriptHeader);

      id = R.id.recordingTranscriptScroll;
      CoordinatorLayout recordingTranscriptScroll = ViewBindings.findChildViewById(rootView, id);
      if (recordingTranscriptScroll == null) {
        break missingId;
      }

      id = R.id.recordingTranscriptSpeakerList;
      // bind only finds this RecyclerView; it configures nothing on it.
      RecyclerView recordingTranscriptSpeakerList = ViewBindings.findChildViewById(rootView, id);
      if (recordingTranscriptSpeakerList == null) {
        break missingId;
      }

      id = R.id.recordingTranscriptTab;
      FrameLayout recordingTranscriptTab = ViewBindings.findChildViewById(rootView, id);
      if (recordingTranscriptTab == null) {
        break missingId;
      }

      id = R.id.recordingTranscriptTabText;
      TextView recordingTranscriptTabText = ViewBindings.findChildViewById(rootView, id);
      if (recordingTranscriptTabText == null) {
        break missingId;
      }

      id = R.id.recordingVoiceprintEntry;
      LinearLayout recordingVoiceprintEntry = ViewBindings.findChildViewById(rootView, id);
      if (recordingVoiceprintEntry == null) {
        break missingId;
      }

      id = R.id.recordingVoiceprintEntryText;
      TextView recordingVoiceprintEntryText = ViewBindings.findChildViewById(rootView, id);
      if (recordingVoiceprintEntryText == null) {
        break missingId;
      }

      id = R.id.retranscribeFailedSummary;
      View retranscribeFailedSummary = ViewBindings.findChildViewById(rootView, id);
      if (retranscribeFailedSummary == null) {
        break missingId;
      }
      // Wraps the found view in its sub-layout binding, in the same way as the transcript header.
      ViewRetranscribeFailedBinding bindingRetranscribeFailedSummary = ViewRetranscribeFailedBinding.bind(retranscribeFailedSummary);

      id = R.id.retranscribeProcessingSummary;
      View retranscribeProcessingSummary = ViewBindings.findChildViewById(rootView, id);
      if (retranscribeProcessingSummary == null) {
        break missingId;
      }
      // Third sub-layout binding, built as soon as its host view is found.
      ViewRetranscribeProcessingBinding bindingRetranscribeProcessingSummary = ViewRetranscribeProcessingBinding.bind(retranscribeProcessingSummary);

      // The root is cast rather than looked up, because findChildViewById searches only children
      // and would not return rootView itself. If the layout's top element is not a
      // ConstraintLayout, this cast throws ClassCastException before the remaining lookups run.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.transcriptCompactTransport;
      View transcriptCompactTransport = ViewBindings.findChildViewById(rootView, id);
      if (transcriptCompactTransport == null) {
        break missingId;
      }
      // Fourth sub-layout binding, created before the last lookup.
      ViewTranscriptCompactTransportBinding bindingTranscriptCompactTransport = ViewTranscriptCompactTransportBinding.bind(transcriptCompactTransport);

      id = R.id.transcriptSearchBar;
      View transcriptSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (transcriptSearchBar == null) {
        break missingId;
      }
      // Last sub-layout binding. Once this step succeeds, every required view has been found.
      ViewTranscriptFindReplaceBinding bindingTranscriptSearchBar = ViewTranscriptFindReplaceBinding.bind(transcriptSearchBar);

      // Positional call into the private constructor. The arguments must stay in exactly the
      // parameter order, because a swap between two views of the same type still compiles.
      // rootView is cast again here, and it refers to the same object as root.
      return new ActivityFigRecordingDetailBinding((ConstraintLayout) rootView, aiNoteProvenance,
          figActionEmpty, figActionShimmer, figRecordingTitle, figSummaryBody, figSummaryEmpty,
          figSummaryRetry, figSummaryShimmer, meetingContentReviewNotice, recordingActionList,
          recordingAnalysisAdd, recordingAnalysisAllEmpty, recordingAnalysisEmpty,
          recordingAnalysisEmptyCta, recordingAnalysisEmptyRestore, recordingAnalysisManage,
          recordingAnalysisPillRow, recordingAnalysisPillScroll, recordingAnalysisRail,
          recordingAnalysisRailDivider, recordingAnalysisTab, recordingAnalysisTabText,
          recordingAudioGaps, recordingBackBtn, recordingBackdrop, recordingCanvasContent,
          recordingCanvasGrid, recordingCanvasPrimary, recordingCreateTodo, recordingCustomTabView,
          recordingEditBtn, recordingGuideGotIt, recordingGuideOverlay, recordingGuideTooltip,
          recordingGuideTooltipArrow, recordingGuideTooltipText, recordingHeader,
          recordingLoadError, recordingLoadErrorMessage, recordingLoadRetry,
          recordingLongReviewBanner, recordingMeetingContent, recordingMeetingSubtabBar,
          recordingMenuBtn, recordingSampleBanner, recordingScroll, recordingSearchBtn,
          recordingShareBtn, recordingSpeakerInsightCard, recordingSpeakerInsightEditNames,
          recordingSpeakerInsightList, recordingSpeakersToEditBanner, recordingSpeakersToEditInfo,
          recordingSpeakersToEditText, recordingSubtabRow, recordingSubtabScroll,
          recordingSubtabUnderline, recordingSummaryTab, recordingSummaryTabText,
          recordingSummaryView, recordingTabAiChat, recordingTabAiChatIcon, recordingTabAiChatText,
          recordingTabCanvas, recordingTabCanvasIcon, recordingTabCanvasText, recordingTabMeeting,
          recordingTabMeetingIcon, recordingTabMeetingText, recordingTopTabGroup,
          recordingTopTabIndicator, recordingTranscriptAppBar, recordingTranscriptEmpty,
          bindingRecordingTranscriptHeader, recordingTranscriptScroll,
          recordingTranscriptSpeakerList, recordingTranscriptTab, recordingTranscriptTabText,
          recordingVoiceprintEntry, recordingVoiceprintEntryText, bindingRetranscribeFailedSummary,
          bindingRetranscribeProcessingSummary, root, bindingTranscriptCompactTransport,
          bindingTranscriptSearchBar);
    }
    // Reached only through a break, with id left at the lookup that failed. getResourceName
    // returns the package:type/entry form, so a missing figSummaryRetry would be reported with the
    // text id/figSummaryRetry after the package prefix.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers need no try block. Only the first missing ID is reported, even if
    // several views are absent from the layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
