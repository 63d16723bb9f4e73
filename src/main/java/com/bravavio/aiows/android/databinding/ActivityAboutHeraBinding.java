/*
 * Gives typed access to the views of the activity_about_hera layout through final fields, so
 * callers need no lookups of their own. Both inflate overloads build the view tree and pass it to
 * bind. bind finds each required child by id, takes the root itself as main, and hands everything
 * to the private constructor. If any child is absent, binding stops with an exception that names
 * it. getRoot returns the same ConstraintLayout object that main holds.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ActivityAboutHeraBinding implements ViewBinding {
  /**
   * This is the same object as main, kept separately so getRoot can return it with its
   * ConstraintLayout type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout backBtn;

  @NonNull
  public final LinearLayout btnCheckUpdate;

  @NonNull
  public final LinearLayout btnRecordingKeepalive;

  @NonNull
  public final LinearLayout cardRecordingKeepalive;

  @NonNull
  public final TextView diagnosticsEntry;

  @NonNull
  public final LinearLayout diagnosticsSection;

  @NonNull
  public final TextView diagnosticsStatus;

  /**
   * This is not found by id. bind takes it from the root view, so it always refers to the same
   * object as rootView.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final ScrollView settingsScroll;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvVersion;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each argument is a
   * non-null view of the declared type.
   */
  private ActivityAboutHeraBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout backBtn, @NonNull LinearLayout btnCheckUpdate,
      @NonNull LinearLayout btnRecordingKeepalive, @NonNull LinearLayout cardRecordingKeepalive,
      @NonNull TextView diagnosticsEntry, @NonNull LinearLayout diagnosticsSection,
      @NonNull TextView diagnosticsStatus, @NonNull ConstraintLayout main,
      @NonNull ScrollView settingsScroll, @NonNull ConstraintLayout toolbar,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnRecordingKeepalive = btnRecordingKeepalive;
    this.cardRecordingKeepalive = cardRecordingKeepalive;
    this.diagnosticsEntry = diagnosticsEntry;
    this.diagnosticsSection = diagnosticsSection;
    this.diagnosticsStatus = diagnosticsStatus;
    this.main = main;
    this.settingsScroll = settingsScroll;
    this.toolbar = toolbar;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutHeraBinding inflate(@NonNull LayoutInflater inflater) {
    // The tree comes back detached. The caller attaches getRoot() wherever it needs it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutHeraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false even when attaching, so the returned View is
    // the layout root and not the parent; a given parent still supplies layout parameters. If
    // attachToParent is true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.activity_about_hera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutHeraBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view.
    int id;
    // Each lookup stores its id before searching, so a break leaves id naming the first missing
    // view, and later views are never checked. For example, if btn_check_update is absent, backBtn
    // resolves, id becomes R.id.btn_check_update, and control jumps straight to the throw below.
    missingId: {
      id = R.id.backBtn;
      FrameLayout backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.btn_check_update;
      LinearLayout btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btn_recording_keepalive;
      LinearLayout btnRecordingKeepalive = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordingKeepalive == null) {
        break missingId;
      }

      id = R.id.cardRecordingKeepalive;
      LinearLayout cardRecordingKeepalive = ViewBindings.findChildViewById(rootView, id);
      if (cardRecordingKeepalive == null) {
        break missingId;
      }

      id = R.id.diagnostics_entry;
      TextView diagnosticsEntry = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsEntry == null) {
        break missingId;
      }

      id = R.id.diagnostics_section;
      LinearLayout diagnosticsSection = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsSection == null) {
        break missingId;
      }

      id = R.id.diagnostics_status;
      TextView diagnosticsStatus = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsStatus == null) {
        break missingId;
      }

      // The root is cast instead of searched for, because findChildViewById looks only among the
      // root's descendants. A root that is not a ConstraintLayout fails here with
      // ClassCastException.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.settings_scroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      return new ActivityAboutHeraBinding((ConstraintLayout) rootView, backBtn, btnCheckUpdate,
          btnRecordingKeepalive, cardRecordingKeepalive, diagnosticsEntry, diagnosticsSection,
          diagnosticsStatus, main, settingsScroll, toolbar, tvVersion);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // shows a readable view name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
