/*
 * Binds the app upgrade dialog layout, rooted in a LinearLayout, to eleven typed fields. These
 * cover four buttons, a diagnostics container with its title and text, release notes, a progress
 * bar with its label and a title. The inflate overloads build the layout, attach it to a parent
 * only on request, and pass the root to bind. bind looks each view up in a fixed order and stops
 * at the first absent one, throwing a NullPointerException with its resource name. A binding
 * object therefore exists only when all eleven views are present.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * A view binding for the {@code dialog_app_upgrade.xml} layout.
 */
public final class DialogAppUpgradeBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so the dialog layout's top element must have that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button browserDownloadButton;

  @NonNull
  public final Button copyDiagnosticsButton;

  /**
   * Typed as LinearLayout, so the view with the diagnostics_container id must be a LinearLayout.
   */
  @NonNull
  public final LinearLayout diagnosticsContainer;

  @NonNull
  public final TextView diagnosticsText;

  @NonNull
  public final TextView diagnosticsTitle;

  @NonNull
  public final Button laterButton;

  @NonNull
  public final TextView notesText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Button updateButton;

  private DialogAppUpgradeBinding(@NonNull LinearLayout rootView,
      @NonNull Button browserDownloadButton, @NonNull Button copyDiagnosticsButton,
      @NonNull LinearLayout diagnosticsContainer, @NonNull TextView diagnosticsText,
      @NonNull TextView diagnosticsTitle, @NonNull Button laterButton, @NonNull TextView notesText,
      @NonNull ProgressBar progressBar, @NonNull TextView progressText,
      @NonNull TextView titleText, @NonNull Button updateButton) {
    this.rootView = rootView;
    this.browserDownloadButton = browserDownloadButton;
    this.copyDiagnosticsButton = copyDiagnosticsButton;
    this.diagnosticsContainer = diagnosticsContainer;
    this.diagnosticsText = diagnosticsText;
    this.diagnosticsTitle = diagnosticsTitle;
    this.laterButton = laterButton;
    this.notesText = notesText;
    this.progressBar = progressBar;
    this.progressText = progressText;
    this.titleText = titleText;
    this.updateButton = updateButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no parent to resolve layout parameters against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the layout's own root comes back even when parent is given;
    // parent then only informs its layout parameters.
    View root = inflater.inflate(R.layout.dialog_app_upgrade, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppUpgradeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // Lookups follow id name order, browser_download_button first and update_button last; if
    // progress_bar and title_text are both absent, id stops at R.id.progress_bar and only that
    // view is reported.
    missingId: {
      id = R.id.browser_download_button;
      Button browserDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (browserDownloadButton == null) {
        break missingId;
      }

      id = R.id.copy_diagnostics_button;
      Button copyDiagnosticsButton = ViewBindings.findChildViewById(rootView, id);
      if (copyDiagnosticsButton == null) {
        break missingId;
      }

      id = R.id.diagnostics_container;
      LinearLayout diagnosticsContainer = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsContainer == null) {
        break missingId;
      }

      id = R.id.diagnostics_text;
      TextView diagnosticsText = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsText == null) {
        break missingId;
      }

      id = R.id.diagnostics_title;
      TextView diagnosticsTitle = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsTitle == null) {
        break missingId;
      }

      id = R.id.later_button;
      Button laterButton = ViewBindings.findChildViewById(rootView, id);
      if (laterButton == null) {
        break missingId;
      }

      id = R.id.notes_text;
      TextView notesText = ViewBindings.findChildViewById(rootView, id);
      if (notesText == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.update_button;
      Button updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      // All eleven views resolved; the cast throws ClassCastException if the root is not a
      // LinearLayout.
      return new DialogAppUpgradeBinding((LinearLayout) rootView, browserDownloadButton, copyDiagnosticsButton, diagnosticsContainer, diagnosticsText, diagnosticsTitle, laterButton, notesText, progressBar, progressText, titleText, updateButton);
    }
    // Turns the id of the first absent view into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
