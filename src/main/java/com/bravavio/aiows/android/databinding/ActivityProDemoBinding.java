/*
 * Holds typed references to the views of the activity_pro_demo layout, so callers reach them as
 * fields instead of repeated id lookups. inflate turns the layout resource into a view tree and
 * hands its root to bind. bind looks up each id under that root in a fixed order and passes the
 * views to the private constructor only if all of them are found. A lookup that comes back null
 * stops binding with a NullPointerException naming the id. The object that results cannot change:
 * each field is final and set once.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.animation.AudioWaveRecordingViewForTrans;

/**
 * Implements ViewBinding so code written against that interface can reach the root through getRoot
 * without knowing this class.
 */
public final class ActivityProDemoBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed through getRoot. bind casts the view it
   * receives to FrameLayout, so a layout whose root is another type fails there with
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below holds the view whose id matches the field name and is assigned once in
   * the constructor. Its declared type is the type the lookup result is cast to, so it is never
   * null after a successful bind.
   */
  @NonNull
  public final TextView archiveHeading;

  @NonNull
  public final TextView archiveSummary;

  @NonNull
  public final TextView archiveUploadStatus;

  /**
   * Declared as LinearLayout, so the element with this id must be a LinearLayout or a subclass.
   * Any other type makes bind fail with ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final LinearLayout audioPanel;

  @NonNull
  public final TextView audioPanelBody;

  @NonNull
  public final TextView audioPanelTitle;

  @NonNull
  public final TextView back;

  @NonNull
  public final MaterialButton cancelMeeting;

  @NonNull
  public final MaterialButton cellularSettings;

  @NonNull
  public final TextView chunkedUnavailable;

  @NonNull
  public final TextView cloudSummary;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final MaterialButton copyLogs;

  @NonNull
  public final TextView deviceSummary;

  @NonNull
  public final LinearLayout diagnostics;

  /**
   * Typed as plain Button, so any Button subclass with this id binds, MaterialButton included.
   * Only Button methods are reachable without a cast.
   */
  @NonNull
  public final Button diagnosticsToggle;

  @NonNull
  public final MaterialButton endLive;

  @NonNull
  public final TextView importPauseNotice;

  @NonNull
  public final Button localFixture;

  /**
   * logScroll and transcriptScroll are ScrollView, while meetingTranscriptScroll and proPageScroll
   * are NestedScrollView. Neither class extends the other, so changing one element's tag in the
   * layout needs the matching field type changed here as well.
   */
  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final TextView logs;

  @NonNull
  public final TextView meetingInsightUpdated;

  @NonNull
  public final LinearLayout meetingPanel;

  @NonNull
  public final TextView meetingRisksBody;

  @NonNull
  public final TextView meetingStatus;

  @NonNull
  public final TextView meetingSummaryBody;

  @NonNull
  public final TextView meetingTranscript;

  @NonNull
  public final NestedScrollView meetingTranscriptScroll;

  @NonNull
  public final TextView message;

  @NonNull
  public final RadioButton modeArchive;

  @NonNull
  public final TextView modeDescription;

  @NonNull
  public final TextView modeHeading;

  @NonNull
  public final RadioButton modeListen;

  @NonNull
  public final RadioButton modeTranscript;

  /**
   * Bound as its own field, separately from the three RadioButton fields. Nothing here checks that
   * those buttons sit inside this group.
   */
  @NonNull
  public final RadioGroup modes;

  @NonNull
  public final MaterialButton monitor;

  @NonNull
  public final TextView operationMessage;

  @NonNull
  public final MaterialButton playAudio;

  @NonNull
  public final MaterialButton prepareMeeting;

  @NonNull
  public final TextView preshareHint;

  @NonNull
  public final MaterialButton primaryStart;

  @NonNull
  public final MaterialButton primaryStop;

  @NonNull
  public final NestedScrollView proPageScroll;

  @NonNull
  public final TextView proToolbarTitle;

  @NonNull
  public final RecyclerView recordingTranscript;

  /**
   * Typed with the app's own view class from common.animation. Renaming or moving that class means
   * updating the import, this field and the layout tag together.
   */
  @NonNull
  public final AudioWaveRecordingViewForTrans recordingWave;

  @NonNull
  public final MaterialButton recoverArchive;

  @NonNull
  public final Button refresh;

  @NonNull
  public final TextView selectionHint;

  @NonNull
  public final MaterialButton shareMeeting;

  @NonNull
  public final MaterialButton startLive;

  @NonNull
  public final MaterialButton startRecord;

  @NonNull
  public final TextView status;

  @NonNull
  public final MaterialButton stopRecord;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final LinearLayout transcriptPanel;

  @NonNull
  public final TextView transcriptPanelBody;

  @NonNull
  public final TextView transcriptPanelTitle;

  @NonNull
  public final ScrollView transcriptScroll;

  /**
   * SwitchCompat does not extend android.widget.Switch, so the layout must use the appcompat class
   * for both switch ids.
   */
  @NonNull
  public final SwitchCompat translationDisplay;

  @NonNull
  public final SwitchCompat translationSelect;

  @NonNull
  public final MaterialButton translationSource;

  @NonNull
  public final TextView translationStatus;

  @NonNull
  public final MaterialButton translationTarget;

  @NonNull
  public final TextView trialStatus;

  /**
   * The binding holds this WebView in a final field for as long as the binding object itself is
   * referenced.
   */
  @NonNull
  public final WebView web;

  @NonNull
  public final FrameLayout webContainer;

  @NonNull
  public final TextView webStatus;

  @NonNull
  public final MaterialButton whole;

  /**
   * Private, so instances come only from bind after every lookup has returned non-null. Parameters
   * follow the field order and the argument list in bind, so adding a view means adding it in all
   * three places.
   */
  private ActivityProDemoBinding(@NonNull FrameLayout rootView, @NonNull TextView archiveHeading,
      @NonNull TextView archiveSummary, @NonNull TextView archiveUploadStatus,
      @NonNull LinearLayout audioPanel, @NonNull TextView audioPanelBody,
      @NonNull TextView audioPanelTitle, @NonNull TextView back,
      @NonNull MaterialButton cancelMeeting, @NonNull MaterialButton cellularSettings,
      @NonNull TextView chunkedUnavailable, @NonNull TextView cloudSummary,
      @NonNull LinearLayout content, @NonNull MaterialButton copyLogs,
      @NonNull TextView deviceSummary, @NonNull LinearLayout diagnostics,
      @NonNull Button diagnosticsToggle, @NonNull MaterialButton endLive,
      @NonNull TextView importPauseNotice, @NonNull Button localFixture, @NonNull ScrollView logScroll,
      @NonNull TextView logs, @NonNull TextView meetingInsightUpdated,
      @NonNull LinearLayout meetingPanel, @NonNull TextView meetingRisksBody,
      @NonNull TextView meetingStatus, @NonNull TextView meetingSummaryBody,
      @NonNull TextView meetingTranscript, @NonNull NestedScrollView meetingTranscriptScroll,
      @NonNull TextView message, @NonNull RadioButton modeArchive,
      @NonNull TextView modeDescription, @NonNull TextView modeHeading,
      @NonNull RadioButton modeListen, @NonNull RadioButton modeTranscript,
      @NonNull RadioGroup modes, @NonNull MaterialButton monitor,
      @NonNull TextView operationMessage, @NonNull MaterialButton playAudio,
      @NonNull MaterialButton prepareMeeting, @NonNull TextView preshareHint,
      @NonNull MaterialButton primaryStart, @NonNull MaterialButton primaryStop,
      @NonNull NestedScrollView proPageScroll, @NonNull TextView proToolbarTitle,
      @NonNull RecyclerView recordingTranscript,
      @NonNull AudioWaveRecordingViewForTrans recordingWave,
      @NonNull MaterialButton recoverArchive, @NonNull Button refresh,
      @NonNull TextView selectionHint, @NonNull MaterialButton shareMeeting,
      @NonNull MaterialButton startLive, @NonNull MaterialButton startRecord,
      @NonNull TextView status, @NonNull MaterialButton stopRecord,
      @NonNull LinearLayout toolbar, @NonNull LinearLayout transcriptPanel,
      @NonNull TextView transcriptPanelBody, @NonNull TextView transcriptPanelTitle,
      @NonNull ScrollView transcriptScroll, @NonNull SwitchCompat translationDisplay,
      @NonNull SwitchCompat translationSelect, @NonNull MaterialButton translationSource,
      @NonNull TextView translationStatus, @NonNull MaterialButton translationTarget,
      @NonNull TextView trialStatus, @NonNull WebView web, @NonNull FrameLayout webContainer,
      @NonNull TextView webStatus, @NonNull MaterialButton whole) {
    // Plain assignments with no checks. The non-null guarantee rests entirely on bind having
    // tested each value first.
    this.rootView = rootView;
    this.archiveHeading = archiveHeading;
    this.archiveSummary = archiveSummary;
    this.archiveUploadStatus = archiveUploadStatus;
    this.audioPanel = audioPanel;
    this.audioPanelBody = audioPanelBody;
    this.audioPanelTitle = audioPanelTitle;
    this.back = back;
    this.cancelMeeting = cancelMeeting;
    this.cellularSettings = cellularSettings;
    this.chunkedUnavailable = chunkedUnavailable;
    this.cloudSummary = cloudSummary;
    this.content = content;
    this.copyLogs = copyLogs;
    this.deviceSummary = deviceSummary;
    this.diagnostics = diagnostics;
    this.diagnosticsToggle = diagnosticsToggle;
    this.endLive = endLive;
    this.importPauseNotice = importPauseNotice;
    this.localFixture = localFixture;
    this.logScroll = logScroll;
    this.logs = logs;
    this.meetingInsightUpdated = meetingInsightUpdated;
    this.meetingPanel = meetingPanel;
    this.meetingRisksBody = meetingRisksBody;
    this.meetingStatus = meetingStatus;
    this.meetingSummaryBody = meetingSummaryBody;
    this.meetingTranscript = meetingTranscript;
    this.meetingTranscriptScroll = meetingTranscriptScroll;
    this.message = message;
    this.modeArchive = modeArchive;
    this.modeDescription = modeDescription;
    this.modeHeading = modeHeading;
    this.modeListen = modeListen;
    this.modeTranscript = modeTranscript;
    this.modes = modes;
    this.monitor = monitor;
    this.operationMessage = operationMessage;
    this.playAudio = playAudio;
    this.prepareMeeting = prepareMeeting;
    this.preshareHint = preshareHint;
    this.primaryStart = primaryStart;
    this.primaryStop = primaryStop;
    this.proPageScroll = proPageScroll;
    this.proToolbarTitle = proToolbarTitle;
    this.recordingTranscript = recordingTranscript;
    this.recordingWave = recordingWave;
    this.recoverArchive = recoverArchive;
    this.refresh = refresh;
    this.selectionHint = selectionHint;
    this.shareMeeting = shareMeeting;
    this.startLive = startLive;
    this.startRecord = startRecord;
    this.status = status;
    this.stopRecord = stopRecord;
    this.toolbar = toolbar;
    this.transcriptPanel = transcriptPanel;
    this.transcriptPanelBody = transcriptPanelBody;
    this.transcriptPanelTitle = transcriptPanelTitle;
    this.transcriptScroll = transcriptScroll;
    this.translationDisplay = translationDisplay;
    this.translationSelect = translationSelect;
    this.translationSource = translationSource;
    this.translationStatus = translationStatus;
    this.translationTarget = translationTarget;
    this.trialStatus = trialStatus;
    this.web = web;
    this.webContainer = webContainer;
    this.webStatus = webStatus;
    this.whole = whole;
  }

  /**
   * Returns the FrameLayout that was passed to bind, narrowed from the View return type declared
   * by ViewBinding. It is not the parent given to inflate, even when attachToParent is true.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProDemoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching. With no parent, the
    // inflater has nothing to build the root's layout params from, and the caller decides where
    // the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProDemoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false because with true LayoutInflater.inflate returns the parent
    // rather than the new root, and bind needs the new root. Passing parent still lets the
    // inflater build layout params for the root that match the parent's type.
    View root = inflater.inflate(R.layout.activity_pro_demo, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching. If a view is missing, the tree has already been added to
    // parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Works on any tree that is already inflated, not only one from inflate, provided its root is a
   * FrameLayout and it holds every id below with a compatible type.
   */
  @NonNull
  public static ActivityProDemoBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the shared error below, which reports its id.
    int id;
    // id is overwritten before each lookup, so when a break leaves this block it still holds the
    // id that failed. The block cannot end normally, because its last statement returns.
    missingId: {
      // Lookups run in alphabetical order of id name. With several ids missing, only the first in
      // this order is reported, and fixing it may reveal the next one. Example: if only R.id.whole
      // is absent, the 68 earlier lookups succeed and the error names whole.
      id = R.id.archiveHeading;
      // The lookup is generic and its result is cast to TextView at this assignment. A view of an
      // unrelated type under this id throws ClassCastException here instead of breaking out.
      TextView archiveHeading = ViewBindings.findChildViewById(rootView, id);
      // Only a null result reaches the shared error. If the layout repeats an id, the first match
      // found is bound and the others are ignored.
      if (archiveHeading == null) {
        break missingId;
      }

      id = R.id.archiveSummary;
      TextView archiveSummary = ViewBindings.findChildViewById(rootView, id);
      if (archiveSummary == null) {
        break missingId;
      }

      id = R.id.archiveUploadStatus;
      TextView archiveUploadStatus = ViewBindings.findChildViewById(rootView, id);
      if (archiveUploadStatus == null) {
        break missingId;
      }

      id = R.id.audioPanel;
      // Containers such as this LinearLayout are looked up like any other view. Their children are
      // found by separate lookups from rootView, not from this view.
      LinearLayout audioPanel = ViewBindings.findChildViewById(rootView, id);
      if (audioPanel == null) {
        break missingId;
      }

      id = R.id.audioPanelBody;
      TextView audioPanelBody = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelBody == null) {
        break missingId;
      }

      id = R.id.audioPanelTitle;
      TextView audioPanelTitle = ViewBindings.findChildViewById(rootView, id);
      if (audioPanelTitle == null) {
        break missingId;
      }

      id = R.id.back;
      // Typed as TextView, so any TextView subclass works here, including Button, which extends
      // TextView.
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.cancelMeeting;
      // A MaterialButton lookup needs the element to be that class or a subclass. A plain Button
      // with this id fails the cast.
      MaterialButton cancelMeeting = ViewBindings.findChildViewById(rootView, id);
      if (cancelMeeting == null) {
        break missingId;
      }

      id = R.id.cellularSettings;
      MaterialButton cellularSettings = ViewBindings.findChildViewById(rootView, id);
      if (cellularSettings == null) {
        break missingId;
      }

      id = R.id.chunkedUnavailable;
      TextView chunkedUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (chunkedUnavailable == null) {
        break missingId;
      }

      id = R.id.cloudSummary;
      TextView cloudSummary = ViewBindings.findChildViewById(rootView, id);
      if (cloudSummary == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.copyLogs;
      MaterialButton copyLogs = ViewBindings.findChildViewById(rootView, id);
      if (copyLogs == null) {
        break missingId;
      }

      id = R.id.deviceSummary;
      TextView deviceSummary = ViewBindings.findChildViewById(rootView, id);
      if (deviceSummary == null) {
        break missingId;
      }

      id = R.id.diagnostics;
      LinearLayout diagnostics = ViewBindings.findChildViewById(rootView, id);
      if (diagnostics == null) {
        break missingId;
      }

      id = R.id.diagnosticsToggle;
      // Unlike the MaterialButton fields, this accepts a plain Button as well as any of its
      // subclasses.
      Button diagnosticsToggle = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsToggle == null) {
        break missingId;
      }

      id = R.id.endLive;
      MaterialButton endLive = ViewBindings.findChildViewById(rootView, id);
      if (endLive == null) {
        break missingId;
      }

      id = R.id.importPauseNotice;
      TextView importPauseNotice = ViewBindings.findChildViewById(rootView, id);
      if (importPauseNotice == null) {
        break missingId;
      }

      id = R.id.localFixture;
      Button localFixture = ViewBindings.findChildViewById(rootView, id);
      if (localFixture == null) {
        break missingId;
      }

      id = R.id.logScroll;
      // Cast to ScrollView, so a NestedScrollView under this id would fail here even though the
      // names look alike.
      ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }

      id = R.id.logs;
      TextView logs = ViewBindings.findChildViewById(rootView, id);
      if (logs == null) {
        break missingId;
      }

      id = R.id.meetingInsightUpdated;
      TextView meetingInsightUpdated = ViewBindings.findChildViewById(rootView, id);
      if (meetingInsightUpdated == null) {
        break missingId;
      }

      id = R.id.meetingPanel;
      LinearLayout meetingPanel = ViewBindings.findChildViewById(rootView, id);
      if (meetingPanel == null) {
        break missingId;
      }

      id = R.id.meetingRisksBody;
      TextView meetingRisksBody = ViewBindings.findChildViewById(rootView, id);
      if (meetingRisksBody == null) {
        break missingId;
      }

      id = R.id.meetingStatus;
      TextView meetingStatus = ViewBindings.findChildViewById(rootView, id);
      if (meetingStatus == null) {
        break missingId;
      }

      id = R.id.meetingSummaryBody;
      TextView meetingSummaryBody = ViewBindings.findChildViewById(rootView, id);
      if (meetingSummaryBody == null) {
        break missingId;
      }

      id = R.id.meetingTranscript;
      TextView meetingTranscript = ViewBindings.findChildViewById(rootView, id);
      if (meetingTranscript == null) {
        break missingId;
      }

      id = R.id.meetingTranscriptScroll;
      // The NestedScrollView counterpart: a plain ScrollView under this id fails the cast.
      NestedScrollView meetingTranscriptScroll = ViewBindings.findChildViewById(rootView, id);
      if (meetingTranscriptScroll == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.modeArchive;
      // The three radio buttons and the modes group are looked up independently of one another.
      // Their nesting in the layout is not checked.
      RadioButton modeArchive = ViewBindings.findChildViewById(rootView, id);
      if (modeArchive == null) {
        break missingId;
      }

      id = R.id.modeDescription;
      TextView modeDescription = ViewBindings.findChildViewById(rootView, id);
      if (modeDescription == null) {
        break missingId;
      }

      id = R.id.modeHeading;
      TextView modeHeading = ViewBindings.findChildViewById(rootView, id);
      if (modeHeading == null) {
        break missingId;
      }

      id = R.id.modeListen;
      RadioButton modeListen = ViewBindings.findChildViewById(rootView, id);
      if (modeListen == null) {
        break missingId;
      }

      id = R.id.modeTranscript;
      RadioButton modeTranscript = ViewBindings.findChildViewById(rootView, id);
      if (modeTranscript == null) {
        break missingId;
      }

      id = R.id.modes;
      RadioGroup modes = ViewBindings.findChildViewById(rootView, id);
      if (modes == null) {
        break missingId;
      }

      id = R.id.monitor;
      MaterialButton monitor = ViewBindings.findChildViewById(rootView, id);
      if (monitor == null) {
        break missingId;
      }

      id = R.id.operationMessage;
      TextView operationMessage = ViewBindings.findChildViewById(rootView, id);
      if (operationMessage == null) {
        break missingId;
      }

      id = R.id.playAudio;
      MaterialButton playAudio = ViewBindings.findChildViewById(rootView, id);
      if (playAudio == null) {
        break missingId;
      }

      id = R.id.prepareMeeting;
      MaterialButton prepareMeeting = ViewBindings.findChildViewById(rootView, id);
      if (prepareMeeting == null) {
        break missingId;
      }

      id = R.id.preshareHint;
      TextView preshareHint = ViewBindings.findChildViewById(rootView, id);
      if (preshareHint == null) {
        break missingId;
      }

      id = R.id.primaryStart;
      MaterialButton primaryStart = ViewBindings.findChildViewById(rootView, id);
      if (primaryStart == null) {
        break missingId;
      }

      id = R.id.primaryStop;
      MaterialButton primaryStop = ViewBindings.findChildViewById(rootView, id);
      if (primaryStop == null) {
        break missingId;
      }

      id = R.id.proPageScroll;
      NestedScrollView proPageScroll = ViewBindings.findChildViewById(rootView, id);
      if (proPageScroll == null) {
        break missingId;
      }

      id = R.id.proToolbarTitle;
      TextView proToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (proToolbarTitle == null) {
        break missingId;
      }

      id = R.id.recordingTranscript;
      // This is the androidx RecyclerView, the only one imported, so the layout must declare that
      // class for this id.
      RecyclerView recordingTranscript = ViewBindings.findChildViewById(rootView, id);
      if (recordingTranscript == null) {
        break missingId;
      }

      id = R.id.recordingWave;
      // The only lookup typed with a class from this app rather than from a library.
      AudioWaveRecordingViewForTrans recordingWave = ViewBindings.findChildViewById(rootView, id);
      if (recordingWave == null) {
        break missingId;
      }

      id = R.id.recoverArchive;
      MaterialButton recoverArchive = ViewBindings.findChildViewById(rootView, id);
      if (recoverArchive == null) {
        break missingId;
      }

      id = R.id.refresh;
      Button refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.selectionHint;
      TextView selectionHint = ViewBindings.findChildViewById(rootView, id);
      if (selectionHint == null) {
        break missingId;
      }

      id = R.id.shareMeeting;
      MaterialButton shareMeeting = ViewBindings.findChildViewById(rootView, id);
      if (shareMeeting == null) {
        break missingId;
      }

      id = R.id.startLive;
      MaterialButton startLive = ViewBindings.findChildViewById(rootView, id);
      if (startLive == null) {
        break missingId;
      }

      id = R.id.startRecord;
      MaterialButton startRecord = ViewBindings.findChildViewById(rootView, id);
      if (startRecord == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.stopRecord;
      MaterialButton stopRecord = ViewBindings.findChildViewById(rootView, id);
      if (stopRecord == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.transcriptPanel;
      LinearLayout transcriptPanel = ViewBindings.findChildViewById(rootView, id);
      if (transcriptPanel == null) {
        break missingId;
      }

      id = R.id.transcriptPanelBody;
      TextView transcriptPanelBody = ViewBindings.findChildViewById(rootView, id);
      if (transcriptPanelBody == null) {
        break missingId;
      }

      id = R.id.transcriptPanelTitle;
      TextView transcriptPanelTitle = ViewBindings.findChildViewById(rootView, id);
      if (transcriptPanelTitle == null) {
        break missingId;
      }

      id = R.id.transcriptScroll;
      ScrollView transcriptScroll = ViewBindings.findChildViewById(rootView, id);
      if (transcriptScroll == null) {
        break missingId;
      }

      id = R.id.translationDisplay;
      // A framework Switch under this id would fail this cast, because SwitchCompat is a separate
      // class.
      SwitchCompat translationDisplay = ViewBindings.findChildViewById(rootView, id);
      if (translationDisplay == null) {
        break missingId;
      }

      id = R.id.translationSelect;
      SwitchCompat translationSelect = ViewBindings.findChildViewById(rootView, id);
      if (translationSelect == null) {
        break missingId;
      }

      id = R.id.translationSource;
      MaterialButton translationSource = ViewBindings.findChildViewById(rootView, id);
      if (translationSource == null) {
        break missingId;
      }

      id = R.id.translationStatus;
      TextView translationStatus = ViewBindings.findChildViewById(rootView, id);
      if (translationStatus == null) {
        break missingId;
      }

      id = R.id.translationTarget;
      MaterialButton translationTarget = ViewBindings.findChildViewById(rootView, id);
      if (translationTarget == null) {
        break missingId;
      }

      id = R.id.trialStatus;
      TextView trialStatus = ViewBindings.findChildViewById(rootView, id);
      if (trialStatus == null) {
        break missingId;
      }

      id = R.id.web;
      // Looked up like the rest. bind applies no settings or clients to it, so the WebView stays
      // as the layout inflated it.
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      id = R.id.webContainer;
      FrameLayout webContainer = ViewBindings.findChildViewById(rootView, id);
      if (webContainer == null) {
        break missingId;
      }

      id = R.id.webStatus;
      TextView webStatus = ViewBindings.findChildViewById(rootView, id);
      if (webStatus == null) {
        break missingId;
      }

      id = R.id.whole;
      // Last lookup. Reaching the return below means every id was found with a compatible type.
      MaterialButton whole = ViewBindings.findChildViewById(rootView, id);
      if (whole == null) {
        break missingId;
      }

      // rootView is cast only here, after all lookups, so a root that is not a FrameLayout but
      // holds every id still fails, with ClassCastException rather than the missing-view error.
      // Arguments follow the constructor's parameter order. Swapping two of the same type would
      // compile and bind the wrong views.
      return new ActivityProDemoBinding((FrameLayout) rootView, archiveHeading, archiveSummary,
          archiveUploadStatus, audioPanel, audioPanelBody, audioPanelTitle, back, cancelMeeting,
          cellularSettings, chunkedUnavailable, cloudSummary, content, copyLogs, deviceSummary,
          diagnostics, diagnosticsToggle, endLive, importPauseNotice, localFixture, logScroll, logs,
          meetingInsightUpdated, meetingPanel, meetingRisksBody, meetingStatus, meetingSummaryBody,
          meetingTranscript, meetingTranscriptScroll, message, modeArchive, modeDescription,
          modeHeading, modeListen, modeTranscript, modes, monitor, operationMessage, playAudio,
          prepareMeeting, preshareHint, primaryStart, primaryStop, proPageScroll, proToolbarTitle,
          recordingTranscript, recordingWave, recoverArchive, refresh, selectionHint, shareMeeting,
          startLive, startRecord, status, stopRecord, toolbar, transcriptPanel, transcriptPanelBody,
          transcriptPanelTitle, transcriptScroll, translationDisplay, translationSelect,
          translationSource, translationStatus, translationTarget, trialStatus, web, webContainer,
          webStatus, whole);
    }
    // Reached only through a break, with id holding the failing id. getResourceName gives the full
    // package:type/entry form, so the message shows which entry under id was missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
