/*
 * Gives typed access to the activity_chat_recents layout: its ConstraintLayout root plus sixteen
 * child views, among them two RecyclerViews, an EditText and several ImageViews and TextViews. The
 * no-parent inflate delegates to the three-argument inflate, which inflates the layout resource
 * and hands the root to bind. bind can also be called directly on a view inflated elsewhere. bind
 * looks the children up one by one in a fixed order and stops at the first missing one, throwing a
 * NullPointerException that names its resource, so a returned binding holds every view non-null.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityChatRecentsBinding implements ViewBinding {
  /**
   * Holds the same object as recentsRoot, kept privately so getRoot can return it typed as
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView recentsBackButton;

  @NonNull
  public final FigBackdropView recentsBackdrop;

  @NonNull
  public final FrameLayout recentsBottomActions;

  @NonNull
  public final TextView recentsEmptyHint;

  @NonNull
  public final RecyclerView recentsList;

  @NonNull
  public final LinearLayout recentsNewChatButton;

  @NonNull
  public final TextView recentsNewChatLabel;

  /**
   * Not a looked-up child: bind fills it with the root view itself.
   */
  @NonNull
  public final ConstraintLayout recentsRoot;

  @NonNull
  public final ImageView recentsSearchButton;

  @NonNull
  public final ImageView recentsSearchClear;

  @NonNull
  public final ConstraintLayout recentsSearchField;

  @NonNull
  public final ImageView recentsSearchFieldIcon;

  @NonNull
  public final TextView recentsSearchHint;

  @NonNull
  public final EditText recentsSearchInput;

  @NonNull
  public final RecyclerView recentsSearchResults;

  @NonNull
  public final TextView recentsSectionTitle;

  @NonNull
  public final ConstraintLayout recentsToolbar;

  /**
   * Private, so instances come only from bind after every lookup has succeeded. The argument order
   * must match the call in bind, because several parameters share a type and a swapped pair would
   * still compile.
   */
  private ActivityChatRecentsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView recentsBackButton, @NonNull FigBackdropView recentsBackdrop,
      @NonNull FrameLayout recentsBottomActions, @NonNull TextView recentsEmptyHint,
      @NonNull RecyclerView recentsList, @NonNull LinearLayout recentsNewChatButton,
      @NonNull TextView recentsNewChatLabel, @NonNull ConstraintLayout recentsRoot,
      @NonNull ImageView recentsSearchButton, @NonNull ImageView recentsSearchClear,
      @NonNull ConstraintLayout recentsSearchField, @NonNull ImageView recentsSearchFieldIcon,
      @NonNull TextView recentsSearchHint, @NonNull EditText recentsSearchInput,
      @NonNull RecyclerView recentsSearchResults, @NonNull TextView recentsSectionTitle,
      @NonNull ConstraintLayout recentsToolbar) {
    this.rootView = rootView;
    this.recentsBackButton = recentsBackButton;
    this.recentsBackdrop = recentsBackdrop;
    this.recentsBottomActions = recentsBottomActions;
    this.recentsEmptyHint = recentsEmptyHint;
    this.recentsList = recentsList;
    this.recentsNewChatButton = recentsNewChatButton;
    this.recentsNewChatLabel = recentsNewChatLabel;
    this.recentsRoot = recentsRoot;
    this.recentsSearchButton = recentsSearchButton;
    this.recentsSearchClear = recentsSearchClear;
    this.recentsSearchField = recentsSearchField;
    this.recentsSearchFieldIcon = recentsSearchFieldIcon;
    this.recentsSearchHint = recentsSearchHint;
    this.recentsSearchInput = recentsSearchInput;
    this.recentsSearchResults = recentsSearchResults;
    this.recentsSectionTitle = recentsSectionTitle;
    this.recentsToolbar = recentsToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatRecentsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so the root's own
    // layout attributes are not applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatRecentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so root is the inflated layout rather than
    // the parent, while the parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_chat_recents, parent, false);
    if (attachToParent) {
      // Attached by hand before bind; a true flag with a null parent throws NullPointerException
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatRecentsBinding bind(@NonNull View rootView) {
    // The id being looked up is kept so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block with id still set, skipping the return and
    // landing on the throw below. Because the lookups run in this order, when several views are
    // missing only the first in the sequence is reported.
    missingId: {
      id = R.id.recentsBackButton;
      // findChildViewById is generic, so the result is cast to the declared type on assignment. A
      // view with this id but another class throws ClassCastException rather than being treated as
      // missing.
      ImageView recentsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (recentsBackButton == null) {
        break missingId;
      }

      id = R.id.recentsBackdrop;
      FigBackdropView recentsBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (recentsBackdrop == null) {
        break missingId;
      }

      id = R.id.recentsBottomActions;
      FrameLayout recentsBottomActions = ViewBindings.findChildViewById(rootView, id);
      if (recentsBottomActions == null) {
        break missingId;
      }

      id = R.id.recentsEmptyHint;
      TextView recentsEmptyHint = ViewBindings.findChildViewById(rootView, id);
      if (recentsEmptyHint == null) {
        break missingId;
      }

      id = R.id.recentsList;
      RecyclerView recentsList = ViewBindings.findChildViewById(rootView, id);
      if (recentsList == null) {
        break missingId;
      }

      id = R.id.recentsNewChatButton;
      LinearLayout recentsNewChatButton = ViewBindings.findChildViewById(rootView, id);
      if (recentsNewChatButton == null) {
        break missingId;
      }

      id = R.id.recentsNewChatLabel;
      TextView recentsNewChatLabel = ViewBindings.findChildViewById(rootView, id);
      if (recentsNewChatLabel == null) {
        break missingId;
      }

      // The root is taken by cast rather than searched for, with no null check, and it sets no id,
      // so its place among the lookups has no effect on which id a failure reports. A root that is
      // not a ConstraintLayout throws ClassCastException.
      ConstraintLayout recentsRoot = (ConstraintLayout) rootView;

      id = R.id.recentsSearchButton;
      ImageView recentsSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (recentsSearchButton == null) {
        break missingId;
      }

      id = R.id.recentsSearchClear;
      ImageView recentsSearchClear = ViewBindings.findChildViewById(rootView, id);
      if (recentsSearchClear == null) {
        break missingId;
      }

      id = R.id.recentsSearchField;
      ConstraintLayout recentsSearchField = ViewBindings.findChildViewById(rootView, id);
      if (recentsSearchField == null) {
        break missingId;
      }

      id = R.id.recentsSearchFieldIcon;
      ImageView recentsSearchFieldIcon = ViewBindings.findChildViewById(rootView, id);
      if (recentsSearchFieldIcon == null) {
        break missingId;
      }

      id = R.id.recentsSearchHint;
      TextView recentsSearchHint = ViewBindings.findChildViewById(rootView, id);
      if (recentsSearchHint == null) {
        break missingId;
      }

      id = R.id.recentsSearchInput;
      EditText recentsSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (recentsSearchInput == null) {
        break missingId;
      }

      id = R.id.recentsSearchResults;
      RecyclerView recentsSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (recentsSearchResults == null) {
        break missingId;
      }

      id = R.id.recentsSectionTitle;
      TextView recentsSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (recentsSectionTitle == null) {
        break missingId;
      }

      id = R.id.recentsToolbar;
      ConstraintLayout recentsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (recentsToolbar == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups returned non-null views. The root is cast again for
      // the rootView parameter, giving the same object as recentsRoot.
      return new ActivityChatRecentsBinding((ConstraintLayout) rootView, recentsBackButton,
          recentsBackdrop, recentsBottomActions, recentsEmptyHint, recentsList,
          recentsNewChatButton, recentsNewChatLabel, recentsRoot, recentsSearchButton,
          recentsSearchClear, recentsSearchField, recentsSearchFieldIcon, recentsSearchHint,
          recentsSearchInput, recentsSearchResults, recentsSectionTitle, recentsToolbar);
    }
    // Example: if recentsBackButton through recentsNewChatLabel are found but recentsSearchButton
    // is absent, id holds R.id.recentsSearchButton and the message carries that resource's full
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
