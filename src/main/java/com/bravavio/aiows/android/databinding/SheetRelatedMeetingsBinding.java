/*
 * Binds the sheet_related_meetings layout, a LinearLayout root holding four required children, one
 * of which is a NestedScrollView. inflate creates the tree and hands the root to bind. bind
 * verifies each id in order and returns a binding only if all four are found; otherwise it throws
 * a NullPointerException naming the first absent id.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetRelatedMeetingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView relatedMeetingsBack;

  @NonNull
  public final LinearLayout relatedMeetingsList;

  /**
   * The NestedScrollView here is a bound child, not the root; the root is the LinearLayout above.
   */
  @NonNull
  public final NestedScrollView relatedMeetingsScroll;

  @NonNull
  public final TextView relatedMeetingsTitle;

  /**
   * Private constructor used only by bind, once every lookup has succeeded, so no field is null.
   */
  private SheetRelatedMeetingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView relatedMeetingsBack, @NonNull LinearLayout relatedMeetingsList,
      @NonNull NestedScrollView relatedMeetingsScroll, @NonNull TextView relatedMeetingsTitle) {
    this.rootView = rootView;
    this.relatedMeetingsBack = relatedMeetingsBack;
    this.relatedMeetingsList = relatedMeetingsList;
    this.relatedMeetingsScroll = relatedMeetingsScroll;
    this.relatedMeetingsTitle = relatedMeetingsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the result is unattached and carries no parent-derived layout
   * params.
   */
  @NonNull
  public static SheetRelatedMeetingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetRelatedMeetingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the sheet root is returned; attaching happens through addView
    // below when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_related_meetings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetRelatedMeetingsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id so the first missing view can be reported.
    int id;
    // Checks back, list, scroll and title in that order. If list is missing, id is
    // R.id.relatedMeetingsList at the break, and scroll and title are not looked up.
    missingId: {
      id = R.id.relatedMeetingsBack;
      TextView relatedMeetingsBack = ViewBindings.findChildViewById(rootView, id);
      if (relatedMeetingsBack == null) {
        break missingId;
      }

      id = R.id.relatedMeetingsList;
      LinearLayout relatedMeetingsList = ViewBindings.findChildViewById(rootView, id);
      if (relatedMeetingsList == null) {
        break missingId;
      }

      id = R.id.relatedMeetingsScroll;
      // A view with this id that is not a NestedScrollView fails here with ClassCastException.
      NestedScrollView relatedMeetingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (relatedMeetingsScroll == null) {
        break missingId;
      }

      id = R.id.relatedMeetingsTitle;
      TextView relatedMeetingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (relatedMeetingsTitle == null) {
        break missingId;
      }

      // The root passed to bind must be a LinearLayout for this cast to succeed.
      return new SheetRelatedMeetingsBinding((LinearLayout) rootView, relatedMeetingsBack,
          relatedMeetingsList, relatedMeetingsScroll, relatedMeetingsTitle);
    }
    // getResourceName turns the id of the absent view into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
