/*
 * Binds the speaker edit bottom sheet layout, a LinearLayout holding a save control, a name field
 * and two radio buttons, to typed public fields. The inflate overloads create the layout,
 * optionally add it to a parent and pass the root to bind. bind resolves the four views in order
 * and throws a NullPointerException naming the first one it cannot find.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * A view binding for the {@code bottom_sheet_speaker_edit.xml} layout.
 */
public final class BottomSheetSpeakerEditBinding implements ViewBinding {
  /**
   * The layout root as cast in bind; it must be a LinearLayout for binding to succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buttonSave;

  @NonNull
  public final EditText editTextSpeakerName;

  @NonNull
  public final RadioButton radioApplyToAll;

  @NonNull
  public final RadioButton radioSingleEdit;

  private BottomSheetSpeakerEditBinding(@NonNull LinearLayout rootView,
      @NonNull TextView buttonSave, @NonNull EditText editTextSpeakerName,
      @NonNull RadioButton radioApplyToAll, @NonNull RadioButton radioSingleEdit) {
    this.rootView = rootView;
    this.buttonSave = buttonSave;
    this.editTextSpeakerName = editTextSpeakerName;
    this.radioApplyToAll = radioApplyToAll;
    this.radioSingleEdit = radioSingleEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetSpeakerEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetSpeakerEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here; attaching is decided
    // separately so the returned view is always the layout root.
    View root = inflater.inflate(R.layout.bottom_sheet_speaker_edit, parent, false);
    // attachToParent set to true requires a non-null parent, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetSpeakerEditBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // Order of checks is buttonSave, editTextSpeakerName, radioApplyToAll, radioSingleEdit; if
    // both radio buttons are absent, the message names radioApplyToAll.
    missingId: {
      id = R.id.buttonSave;
      TextView buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.editTextSpeakerName;
      EditText editTextSpeakerName = ViewBindings.findChildViewById(rootView, id);
      if (editTextSpeakerName == null) {
        break missingId;
      }

      id = R.id.radioApplyToAll;
      RadioButton radioApplyToAll = ViewBindings.findChildViewById(rootView, id);
      if (radioApplyToAll == null) {
        break missingId;
      }

      id = R.id.radioSingleEdit;
      RadioButton radioSingleEdit = ViewBindings.findChildViewById(rootView, id);
      if (radioSingleEdit == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed; the cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new BottomSheetSpeakerEditBinding((LinearLayout) rootView, buttonSave, editTextSpeakerName, radioApplyToAll, radioSingleEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
