/*
 * Binds a person card: a LinearLayout root with an avatar, a name, a role, a count inside a
 * FrameLayout, and a summary row holding summary text, a ProgressBar and a stale-state TextView.
 * inflate builds the layout and hands the root to bind. bind resolves eight children by ID and
 * reuses the root as personCard. Binding succeeds only when every child is present with a matching
 * class; the first absent ID is reported in a NullPointerException.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemFigPersonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView personAvatar;

  /**
   * The same object as rootView, so changes made through either field act on the card root.
   */
  @NonNull
  public final LinearLayout personCard;

  @NonNull
  public final TextView personCount;

  /**
   * A FrameLayout that is looked up separately from personCount, so it can be handled apart from
   * the count text itself.
   */
  @NonNull
  public final FrameLayout personCountClickArea;

  @NonNull
  public final TextView personName;

  @NonNull
  public final TextView personRole;

  @NonNull
  public final TextView personSummary;

  @NonNull
  public final ProgressBar personSummaryProgress;

  /**
   * A LinearLayout found by ID beneath the root; it holds its own reference beside personSummary,
   * personSummaryProgress and personSummaryStale.
   */
  @NonNull
  public final LinearLayout personSummaryRow;

  @NonNull
  public final TextView personSummaryStale;

  private ItemFigPersonBinding(@NonNull LinearLayout rootView, @NonNull ImageView personAvatar,
      @NonNull LinearLayout personCard, @NonNull TextView personCount,
      @NonNull FrameLayout personCountClickArea, @NonNull TextView personName,
      @NonNull TextView personRole, @NonNull TextView personSummary,
      @NonNull ProgressBar personSummaryProgress, @NonNull LinearLayout personSummaryRow,
      @NonNull TextView personSummaryStale) {
    this.rootView = rootView;
    this.personAvatar = personAvatar;
    this.personCard = personCard;
    this.personCount = personCount;
    this.personCountClickArea = personCountClickArea;
    this.personName = personName;
    this.personRole = personRole;
    this.personSummary = personSummary;
    this.personSummaryProgress = personSummaryProgress;
    this.personSummaryRow = personSummaryRow;
    this.personSummaryStale = personSummaryStale;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFigPersonBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are not resolved and the caller must
    // attach the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFigPersonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only drives layout-param creation; the manual addView
    // below decides attachment.
    View root = inflater.inflate(R.layout.item_fig_person, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFigPersonBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it names the view that was not found. The order is
    // avatar, count, click area, name, role, summary, progress, summary row, stale.
    int id;
    missingId: {
      id = R.id.personAvatar;
      ImageView personAvatar = ViewBindings.findChildViewById(rootView, id);
      if (personAvatar == null) {
        break missingId;
      }

      // Cast from the root with no lookup, because the card is the root itself. id still holds the
      // avatar's ID here, but no break can occur until it is reassigned.
      LinearLayout personCard = (LinearLayout) rootView;

      id = R.id.personCount;
      TextView personCount = ViewBindings.findChildViewById(rootView, id);
      if (personCount == null) {
        break missingId;
      }

      id = R.id.personCountClickArea;
      FrameLayout personCountClickArea = ViewBindings.findChildViewById(rootView, id);
      if (personCountClickArea == null) {
        break missingId;
      }

      id = R.id.personName;
      TextView personName = ViewBindings.findChildViewById(rootView, id);
      if (personName == null) {
        break missingId;
      }

      id = R.id.personRole;
      TextView personRole = ViewBindings.findChildViewById(rootView, id);
      if (personRole == null) {
        break missingId;
      }

      id = R.id.personSummary;
      TextView personSummary = ViewBindings.findChildViewById(rootView, id);
      if (personSummary == null) {
        break missingId;
      }

      id = R.id.personSummaryProgress;
      // Cast on assignment from the generic lookup; a view of another class under this ID throws
      // ClassCastException, not the missing-view exception.
      ProgressBar personSummaryProgress = ViewBindings.findChildViewById(rootView, id);
      if (personSummaryProgress == null) {
        break missingId;
      }

      id = R.id.personSummaryRow;
      LinearLayout personSummaryRow = ViewBindings.findChildViewById(rootView, id);
      if (personSummaryRow == null) {
        break missingId;
      }

      id = R.id.personSummaryStale;
      TextView personSummaryStale = ViewBindings.findChildViewById(rootView, id);
      if (personSummaryStale == null) {
        break missingId;
      }

      return new ItemFigPersonBinding((LinearLayout) rootView, personAvatar, personCard, personCount,
          personCountClickArea, personName, personRole, personSummary, personSummaryProgress,
          personSummaryRow, personSummaryStale);
    }
    // Reached only through a break, so id is always the ID of a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
