/*
 * Binds the view_pairing_mode_tutorial layout: inflate inflates it and passes the root to bind,
 * which looks up nine required child views by id in a fixed order. bind either builds the binding
 * or throws, naming the first id it could not find. The binding holds only final references to the
 * root LinearLayout and those nine views.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ViewPairingModeTutorialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView downDirection;

  @NonNull
  public final TextView downModeHint;

  @NonNull
  public final TextView downModeTitle;

  @NonNull
  public final LinearLayout modeTutorialCard;

  @NonNull
  public final TextView tvModeIntroDesc;

  @NonNull
  public final TextView tvModeIntroTitle;

  @NonNull
  public final ImageView upDirection;

  @NonNull
  public final TextView upModeHint;

  @NonNull
  public final TextView upModeTitle;

  /**
   * Only bind calls this, and only after all nine lookups succeeded, so every field is non-null;
   * several parameters share the type TextView, so the argument order must match the call in bind.
   */
  private ViewPairingModeTutorialBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView downDirection, @NonNull TextView downModeHint,
      @NonNull TextView downModeTitle, @NonNull LinearLayout modeTutorialCard,
      @NonNull TextView tvModeIntroDesc, @NonNull TextView tvModeIntroTitle,
      @NonNull ImageView upDirection, @NonNull TextView upModeHint, @NonNull TextView upModeTitle) {
    this.rootView = rootView;
    this.downDirection = downDirection;
    this.downModeHint = downModeHint;
    this.downModeTitle = downModeTitle;
    this.modeTutorialCard = modeTutorialCard;
    this.tvModeIntroDesc = tvModeIntroDesc;
    this.tvModeIntroTitle = tvModeIntroTitle;
    this.upDirection = upDirection;
    this.upModeHint = upModeHint;
    this.upModeTitle = upModeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPairingModeTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPairingModeTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when parent is given, so the returned view is the layout root and
    // parent only supplies layout params. Attaching happens below, and a true attachToParent with
    // a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_pairing_mode_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPairingModeTutorialBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Ids are checked in the order written; if both upModeHint and downDirection are missing, the
    // exception names downDirection because it is checked first.
    missingId: {
      id = R.id.downDirection;
      ImageView downDirection = ViewBindings.findChildViewById(rootView, id);
      if (downDirection == null) {
        break missingId;
      }

      id = R.id.downModeHint;
      TextView downModeHint = ViewBindings.findChildViewById(rootView, id);
      if (downModeHint == null) {
        break missingId;
      }

      id = R.id.downModeTitle;
      TextView downModeTitle = ViewBindings.findChildViewById(rootView, id);
      if (downModeTitle == null) {
        break missingId;
      }

      // Resource ids here mix spellings: mode_tutorial_card and the two tv_ ids use underscores,
      // while their fields are camelCase.
      id = R.id.mode_tutorial_card;
      LinearLayout modeTutorialCard = ViewBindings.findChildViewById(rootView, id);
      if (modeTutorialCard == null) {
        break missingId;
      }

      id = R.id.tv_mode_intro_desc;
      TextView tvModeIntroDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvModeIntroDesc == null) {
        break missingId;
      }

      id = R.id.tv_mode_intro_title;
      TextView tvModeIntroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvModeIntroTitle == null) {
        break missingId;
      }

      id = R.id.upDirection;
      ImageView upDirection = ViewBindings.findChildViewById(rootView, id);
      if (upDirection == null) {
        break missingId;
      }

      id = R.id.upModeHint;
      TextView upModeHint = ViewBindings.findChildViewById(rootView, id);
      if (upModeHint == null) {
        break missingId;
      }

      id = R.id.upModeTitle;
      TextView upModeTitle = ViewBindings.findChildViewById(rootView, id);
      if (upModeTitle == null) {
        break missingId;
      }

      // The cast of the root to LinearLayout throws ClassCastException if the root is another
      // type, and it runs only after all children were found.
      return new ViewPairingModeTutorialBinding((LinearLayout) rootView, downDirection, downModeHint,
          downModeTitle, modeTutorialCard, tvModeIntroDesc, tvModeIntroTitle, upDirection,
          upModeHint, upModeTitle);
    }
    // Reached only through a break, with id holding the absent view's id; getResourceName turns it
    // into a full package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
