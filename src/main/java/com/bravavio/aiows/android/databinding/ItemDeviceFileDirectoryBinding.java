/*
 * Binds the item_device_file_directory layout, a CardView holding a directory header (chevron,
 * name, status, invert label, selection icon and progress bar) and a nested RecyclerView for the
 * files inside it. The inflate overloads inflate the tree and pass its root to bind. bind finds
 * all nine children by id in field order and returns a binding only when none is missing.
 * Otherwise it throws a NullPointerException naming the first id it could not resolve.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemDeviceFileDirectoryBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView directoryChevron;

  @NonNull
  public final LinearLayout directoryContainer;

  /**
   * A RecyclerView inside this item; bind only locates it and sets no adapter or layout manager on
   * it.
   */
  @NonNull
  public final RecyclerView directoryFileRecyclerView;

  @NonNull
  public final TextView directoryInvert;

  @NonNull
  public final TextView directoryName;

  @NonNull
  public final ProgressBar directoryProgress;

  /**
   * Resolved by lookup under the CardView like the others, so it is a descendant distinct from the
   * root that getRoot returns.
   */
  @NonNull
  public final LinearLayout directoryRoot;

  @NonNull
  public final ImageView directorySelection;

  @NonNull
  public final TextView directoryStatus;

  /**
   * Reached only from bind after every lookup succeeded, so none of the nine arguments can be null
   * here.
   */
  private ItemDeviceFileDirectoryBinding(@NonNull CardView rootView,
      @NonNull ImageView directoryChevron, @NonNull LinearLayout directoryContainer,
      @NonNull RecyclerView directoryFileRecyclerView, @NonNull TextView directoryInvert,
      @NonNull TextView directoryName, @NonNull ProgressBar directoryProgress,
      @NonNull LinearLayout directoryRoot, @NonNull ImageView directorySelection,
      @NonNull TextView directoryStatus) {
    this.rootView = rootView;
    this.directoryChevron = directoryChevron;
    this.directoryContainer = directoryContainer;
    this.directoryFileRecyclerView = directoryFileRecyclerView;
    this.directoryInvert = directoryInvert;
    this.directoryName = directoryName;
    this.directoryProgress = directoryProgress;
    this.directoryRoot = directoryRoot;
    this.directorySelection = directorySelection;
    this.directoryStatus = directoryStatus;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceFileDirectoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceFileDirectoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params that match parent;
    // the explicit addView below is the only place it gets attached.
    View root = inflater.inflate(R.layout.item_device_file_directory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceFileDirectoryBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with id still set
    // to that lookup; if directoryName is missing, for example, id holds R.id.directoryName and
    // the four earlier finds are discarded.
    missingId: {
      id = R.id.directoryChevron;
      ImageView directoryChevron = ViewBindings.findChildViewById(rootView, id);
      if (directoryChevron == null) {
        break missingId;
      }

      id = R.id.directoryContainer;
      LinearLayout directoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (directoryContainer == null) {
        break missingId;
      }

      id = R.id.directoryFileRecyclerView;
      RecyclerView directoryFileRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (directoryFileRecyclerView == null) {
        break missingId;
      }

      id = R.id.directoryInvert;
      TextView directoryInvert = ViewBindings.findChildViewById(rootView, id);
      if (directoryInvert == null) {
        break missingId;
      }

      id = R.id.directoryName;
      TextView directoryName = ViewBindings.findChildViewById(rootView, id);
      if (directoryName == null) {
        break missingId;
      }

      id = R.id.directoryProgress;
      ProgressBar directoryProgress = ViewBindings.findChildViewById(rootView, id);
      if (directoryProgress == null) {
        break missingId;
      }

      id = R.id.directoryRoot;
      LinearLayout directoryRoot = ViewBindings.findChildViewById(rootView, id);
      if (directoryRoot == null) {
        break missingId;
      }

      id = R.id.directorySelection;
      ImageView directorySelection = ViewBindings.findChildViewById(rootView, id);
      if (directorySelection == null) {
        break missingId;
      }

      id = R.id.directoryStatus;
      TextView directoryStatus = ViewBindings.findChildViewById(rootView, id);
      if (directoryStatus == null) {
        break missingId;
      }

      // The CardView cast comes last, so a wrong root type surfaces as ClassCastException only
      // after all nine children were found.
      return new ItemDeviceFileDirectoryBinding((CardView) rootView, directoryChevron,
          directoryContainer, directoryFileRecyclerView, directoryInvert, directoryName,
          directoryProgress, directoryRoot, directorySelection, directoryStatus);
    }
    // Resolving the id to its resource name makes the message readable, for example ending in
    // :id/directoryStatus instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
