/*
 * Binds the voiceprint management screen's layout to typed fields so callers reach each view
 * without repeated lookups. A caller either calls inflate, which inflates
 * activity_voiceprint_manage and passes its root to bind, or calls bind directly on a view already
 * inflated from that layout. bind resolves 20 child ids in a fixed sequence, takes the root itself
 * as a 21st view, and then either builds the holder or throws with the name of the first id it
 * could not find. Once built, the object only keeps the references found at bind time and does no
 * further lookups.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * Instances come only from bind, which checks every view before the private constructor runs, so
 * each public field is set to a real view of the declared type.
 */
public final class ActivityVoiceprintManageBinding implements ViewBinding {
  /**
   * Same object as main; it is kept private and returned through getRoot to satisfy ViewBinding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout backBtn;

  @NonNull
  public final FigBackdropView backdrop;

  @NonNull
  public final TextView btnDeletionRetry;

  @NonNull
  public final TextView btnReconfirm;

  @NonNull
  public final TextView btnSelfDelete;

  @NonNull
  public final TextView btnSelfPlay;

  @NonNull
  public final TextView btnSelfRecord;

  @NonNull
  public final LinearLayout contactsContainer;

  @NonNull
  public final ScrollView contentScroll;

  @NonNull
  public final ProgressBar loadingProgress;

  /**
   * Not looked up by id: bind casts the root itself, so main and getRoot() return the same view.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final LinearLayout recognitionCard;

  @NonNull
  public final LinearLayout selfCard;

  @NonNull
  public final MaterialSwitch switchRecognizeContacts;

  @NonNull
  public final MaterialSwitch switchRecognizeSelf;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvContactsEmpty;

  @NonNull
  public final TextView tvDeletionState;

  @NonNull
  public final TextView tvLoadError;

  @NonNull
  public final TextView tvSelfStatus;

  /**
   * Only bind calls this, after all lookups succeeded; the arguments are stored as given with no
   * further checks.
   */
  private ActivityVoiceprintManageBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
      @NonNull TextView btnDeletionRetry, @NonNull TextView btnReconfirm,
      @NonNull TextView btnSelfDelete, @NonNull TextView btnSelfPlay, @NonNull TextView btnSelfRecord,
      @NonNull LinearLayout contactsContainer, @NonNull ScrollView contentScroll,
      @NonNull ProgressBar loadingProgress, @NonNull ConstraintLayout main,
      @NonNull LinearLayout recognitionCard, @NonNull LinearLayout selfCard,
      @NonNull MaterialSwitch switchRecognizeContacts, @NonNull MaterialSwitch switchRecognizeSelf,
      @NonNull TextView titleText, @NonNull ConstraintLayout toolbar,
      @NonNull TextView tvContactsEmpty, @NonNull TextView tvDeletionState,
      @NonNull TextView tvLoadError, @NonNull TextView tvSelfStatus) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.backdrop = backdrop;
    this.btnDeletionRetry = btnDeletionRetry;
    this.btnReconfirm = btnReconfirm;
    this.btnSelfDelete = btnSelfDelete;
    this.btnSelfPlay = btnSelfPlay;
    this.btnSelfRecord = btnSelfRecord;
    this.contactsContainer = contactsContainer;
    this.contentScroll = contentScroll;
    this.loadingProgress = loadingProgress;
    this.main = main;
    this.recognitionCard = recognitionCard;
    this.selfCard = selfCard;
    this.switchRecognizeContacts = switchRecognizeContacts;
    this.switchRecognizeSelf = switchRecognizeSelf;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.tvContactsEmpty = tvContactsEmpty;
    this.tvDeletionState = tvDeletionState;
    this.tvLoadError = tvLoadError;
    this.tvSelfStatus = tvSelfStatus;
  }

  /**
   * Returns the layout's top-level view, the one a caller would pass to Activity.setContentView or
   * find already added to a parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root receives no LayoutParams from a container.
   */
  @NonNull
  public static ActivityVoiceprintManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceprintManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, because with true LayoutInflater returns the
    // parent instead of the layout root. Here the parent only supplies LayoutParams, the root is
    // added by hand below, and bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.activity_voiceprint_manage, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and then parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceprintManageBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the block on a missing view; id then names that view.
    int id;
    // Lookups run in this fixed order, so when several views are absent the exception names the
    // first one in this sequence. ViewBindings.findChildViewById searches the root's descendants
    // and returns null when no view has the id.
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

      id = R.id.btn_deletion_retry;
      TextView btnDeletionRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnDeletionRetry == null) {
        break missingId;
      }

      id = R.id.btn_reconfirm;
      TextView btnReconfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnReconfirm == null) {
        break missingId;
      }

      id = R.id.btn_self_delete;
      TextView btnSelfDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnSelfDelete == null) {
        break missingId;
      }

      id = R.id.btn_self_play;
      TextView btnSelfPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnSelfPlay == null) {
        break missingId;
      }

      id = R.id.btn_self_record;
      TextView btnSelfRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnSelfRecord == null) {
        break missingId;
      }

      id = R.id.contacts_container;
      LinearLayout contactsContainer = ViewBindings.findChildViewById(rootView, id);
      if (contactsContainer == null) {
        break missingId;
      }

      id = R.id.content_scroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      // id is left unchanged by this cast, so a later failed lookup still reports its own id. A
      // root that is not a ConstraintLayout throws ClassCastException here instead of reaching the
      // missing-id branch.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.recognition_card;
      LinearLayout recognitionCard = ViewBindings.findChildViewById(rootView, id);
      if (recognitionCard == null) {
        break missingId;
      }

      id = R.id.self_card;
      LinearLayout selfCard = ViewBindings.findChildViewById(rootView, id);
      if (selfCard == null) {
        break missingId;
      }

      id = R.id.switch_recognize_contacts;
      // The declared type is enforced only by the cast that the generic lookup implies. If the id
      // belongs to a view that is not a MaterialSwitch, this line throws ClassCastException rather
      // than breaking out as missing.
      MaterialSwitch switchRecognizeContacts = ViewBindings.findChildViewById(rootView, id);
      if (switchRecognizeContacts == null) {
        break missingId;
      }

      id = R.id.switch_recognize_self;
      MaterialSwitch switchRecognizeSelf = ViewBindings.findChildViewById(rootView, id);
      if (switchRecognizeSelf == null) {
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

      id = R.id.tv_contacts_empty;
      TextView tvContactsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvContactsEmpty == null) {
        break missingId;
      }

      id = R.id.tv_deletion_state;
      TextView tvDeletionState = ViewBindings.findChildViewById(rootView, id);
      if (tvDeletionState == null) {
        break missingId;
      }

      id = R.id.tv_load_error;
      TextView tvLoadError = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadError == null) {
        break missingId;
      }

      id = R.id.tv_self_status;
      TextView tvSelfStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSelfStatus == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root is passed twice, once as rootView
      // and once as main.
      return new ActivityVoiceprintManageBinding((ConstraintLayout) rootView, backBtn, backdrop,
          btnDeletionRetry, btnReconfirm, btnSelfDelete, btnSelfPlay, btnSelfRecord,
          contactsContainer, contentScroll, loadingProgress, main, recognitionCard, selfCard,
          switchRecognizeContacts, switchRecognizeSelf, titleText, toolbar, tvContactsEmpty,
          tvDeletionState, tvLoadError, tvSelfStatus);
    }
    // getResourceName turns the int id into its package:type/entry name, for example one ending in
    // :id/tv_self_status, so the message points at the view in the layout resource.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails the whole bind rather than yielding a partial holder, which keeps every
    // @NonNull field populated.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
