/*
 * Binds the sheet_card_deletion layout to typed references. inflate builds the view tree from
 * R.layout.sheet_card_deletion, then bind finds eight child views by id and passes them with the
 * root to the private constructor. Both inflate overloads finish in bind, so an instance either
 * holds all eight views or is not made at all. A missing id surfaces as a NullPointerException
 * that carries its resource name.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

public final class SheetCardDeletionBinding implements ViewBinding {
  /**
   * Private root of the sheet, returned by getRoot; its NestedScrollView type rests on the cast in
   * bind.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton cancel;

  @NonNull
  public final MaterialButton confirm;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final CheckBox deleteSource;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView recordingTitle;

  @NonNull
  public final TextView sourceHint;

  @NonNull
  public final TextView title;

  private SheetCardDeletionBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton cancel, @NonNull MaterialButton confirm,
      @NonNull LinearLayout content, @NonNull CheckBox deleteSource, @NonNull TextView message,
      @NonNull TextView recordingTitle, @NonNull TextView sourceHint, @NonNull TextView title) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.confirm = confirm;
    this.content = content;
    this.deleteSource = deleteSource;
    this.message = message;
    this.recordingTitle = recordingTitle;
    this.sourceHint = sourceHint;
    this.title = title;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetCardDeletionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root gets no layout params from a container and is
    // never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetCardDeletionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the sheet's own root, which bind needs.
    // Attaching by hand follows, and with attachToParent true a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.sheet_card_deletion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetCardDeletionBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    missingId: {
      // Lookups run in the order the fields are declared, which is alphabetical by name, and stop
      // at the first miss. A layout lacking both message and title reports message, since message
      // is checked first.
      id = R.id.cancel;
      MaterialButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.confirm;
      MaterialButton confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.deleteSource;
      CheckBox deleteSource = ViewBindings.findChildViewById(rootView, id);
      if (deleteSource == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.recordingTitle;
      TextView recordingTitle = ViewBindings.findChildViewById(rootView, id);
      if (recordingTitle == null) {
        break missingId;
      }

      id = R.id.sourceHint;
      TextView sourceHint = ViewBindings.findChildViewById(rootView, id);
      if (sourceHint == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null. The cast throws ClassCastException
      // if rootView is not a NestedScrollView.
      return new SheetCardDeletionBinding((NestedScrollView) rootView, cancel, confirm, content,
          deleteSource, message, recordingTitle, sourceHint, title);
    }
    // getResourceName turns the numeric id left by the failed step into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
