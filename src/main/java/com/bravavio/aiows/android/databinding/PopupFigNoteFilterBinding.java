/*
 * Gives typed access to the two rows of popup_fig_note_filter, one for filtering by date and one
 * by meeting, each paired with its check view. Inflation and binding are split: inflate only
 * produces the tree and optionally attaches it, then delegates to bind, which resolves the four
 * children and returns an instance only if all are present. A missing child ends binding with a
 * NullPointerException carrying its resource name.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class PopupFigNoteFilterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as plain View, so the check indicator can be any widget type without breaking the
   * binding.
   */
  @NonNull
  public final View filterByDateCheck;

  @NonNull
  public final LinearLayout filterByDateRow;

  @NonNull
  public final View filterByMeetingCheck;

  @NonNull
  public final LinearLayout filterByMeetingRow;

  private PopupFigNoteFilterBinding(@NonNull LinearLayout rootView,
      @NonNull View filterByDateCheck, @NonNull LinearLayout filterByDateRow,
      @NonNull View filterByMeetingCheck, @NonNull LinearLayout filterByMeetingRow) {
    this.rootView = rootView;
    this.filterByDateCheck = filterByDateCheck;
    this.filterByDateRow = filterByDateRow;
    this.filterByMeetingCheck = filterByMeetingCheck;
    this.filterByMeetingRow = filterByMeetingRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupFigNoteFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout params from, so the root's layout_
    // attributes are not applied until the caller adds it with its own params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupFigNoteFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_fig_note_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a failed lookup still leaves the root attached to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static PopupFigNoteFilterBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run date check, date row, meeting check, meeting row; if both meeting views are
    // missing, only filterByMeetingCheck is reported because the first null ends the search.
    missingId: {
      id = R.id.filterByDateCheck;
      View filterByDateCheck = ViewBindings.findChildViewById(rootView, id);
      if (filterByDateCheck == null) {
        break missingId;
      }

      id = R.id.filterByDateRow;
      LinearLayout filterByDateRow = ViewBindings.findChildViewById(rootView, id);
      if (filterByDateRow == null) {
        break missingId;
      }

      id = R.id.filterByMeetingCheck;
      View filterByMeetingCheck = ViewBindings.findChildViewById(rootView, id);
      if (filterByMeetingCheck == null) {
        break missingId;
      }

      id = R.id.filterByMeetingRow;
      LinearLayout filterByMeetingRow = ViewBindings.findChildViewById(rootView, id);
      if (filterByMeetingRow == null) {
        break missingId;
      }

      // Requires the root itself to be a LinearLayout; the children were found below it, not on
      // it.
      return new PopupFigNoteFilterBinding((LinearLayout) rootView, filterByDateCheck,
          filterByDateRow, filterByMeetingCheck, filterByMeetingRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException although nothing null was dereferenced, so callers that
    // catch missing-view errors must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
