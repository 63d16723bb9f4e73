/*
 * Binds a FrameLayout-rooted screen holding play, reconnect and back buttons, status, audio status
 * and source label texts, a scroll view with a words title and text, and content and toolbar
 * containers. inflate creates the tree and bind resolves all eleven children by ID into final
 * public fields. Unlike layouts whose root is also a named field, no field here aliases the root;
 * it is reachable only through getRoot. The first child not found stops binding with a
 * NullPointerException naming its ID.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * Instances exist only through bind, so every public field is non-null once an object is returned.
 */
@SuppressWarnings({"warnings","unused","nullness"})
public final class ActivityProLiveFixtureBinding implements ViewBinding {
  // The layout root; bind casts the given view to FrameLayout, and any other type throws
  // ClassCastException.
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView audioStatus;

  @NonNull
  public final Button back;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final Button play;

  @NonNull
  public final Button reconnect;

  @NonNull
  public final TextView sourceLabel;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final ScrollView wordScroll;

  @NonNull
  public final TextView words;

  @NonNull
  public final TextView wordsTitle;

  private ActivityProLiveFixtureBinding(@NonNull FrameLayout rootView,
      @NonNull TextView audioStatus, @NonNull Button back, @NonNull LinearLayout content,
      @NonNull Button play, @NonNull Button reconnect, @NonNull TextView sourceLabel,
      @NonNull TextView status, @NonNull LinearLayout toolbar, @NonNull ScrollView wordScroll,
      @NonNull TextView words, @NonNull TextView wordsTitle) {
    this.rootView = rootView;
    this.audioStatus = audioStatus;
    this.back = back;
    this.content = content;
    this.play = play;
    this.reconnect = reconnect;
    this.sourceLabel = sourceLabel;
    this.status = status;
    this.toolbar = toolbar;
    this.wordScroll = wordScroll;
    this.words = words;
    this.wordsTitle = wordsTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProLiveFixtureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  // The inflater never attaches, so the returned view is the layout root. A non-null parent
  // supplies LayoutParams, and a true attachToParent then adds the root with addView, which throws
  // NullPointerException if parent is null.
  @NonNull
  public static ActivityProLiveFixtureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_pro_live_fixture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  // Lookups run in field order, and id records the ID being tried before each search. If
  // audioStatus, back and content are found but play is not, the break leaves id on R.id.play and
  // the message names play.
  @NonNull
  public static ActivityProLiveFixtureBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.audioStatus;
      // findChildViewById searches the descendants of rootView but not rootView itself.
      TextView audioStatus = ViewBindings.findChildViewById(rootView, id);
      if (audioStatus == null) {
        break missingId;
      }

      id = R.id.back;
      Button back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.play;
      Button play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.reconnect;
      Button reconnect = ViewBindings.findChildViewById(rootView, id);
      if (reconnect == null) {
        break missingId;
      }

      id = R.id.sourceLabel;
      TextView sourceLabel = ViewBindings.findChildViewById(rootView, id);
      if (sourceLabel == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.wordScroll;
      ScrollView wordScroll = ViewBindings.findChildViewById(rootView, id);
      if (wordScroll == null) {
        break missingId;
      }

      id = R.id.words;
      TextView words = ViewBindings.findChildViewById(rootView, id);
      if (words == null) {
        break missingId;
      }

      id = R.id.wordsTitle;
      TextView wordsTitle = ViewBindings.findChildViewById(rootView, id);
      if (wordsTitle == null) {
        break missingId;
      }

      // The cast is applied only after every child is found, so a root of the wrong type surfaces
      // here rather than during the lookups.
      return new ActivityProLiveFixtureBinding((FrameLayout) rootView, audioStatus, back, content,
          play, reconnect, sourceLabel, status, toolbar, wordScroll, words, wordsTitle);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
