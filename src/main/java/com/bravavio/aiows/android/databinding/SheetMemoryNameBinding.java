/*
 * Binds the sheet_memory_name layout, holding its root LinearLayout and six child views, including
 * a Material TextInputLayout and TextInputEditText, as typed final fields. Both inflate overloads
 * hand the new root to bind, which looks up each id in order and either builds the binding or
 * throws with the name of the first missing id.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bravavio.aiows.android.R;

public final class SheetMemoryNameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout nameActions;

  @NonNull
  public final TextView nameCancel;

  @NonNull
  public final ScrollView nameContentScroll;

  /**
   * nameInput and nameInputLayout are looked up separately by their own ids, so each is a direct
   * reference and neither is reached through the other.
   */
  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputLayout nameInputLayout;

  @NonNull
  public final TextView nameSave;

  /**
   * Only bind calls this, after all six lookups succeed, so no field is null; the argument order
   * in bind must match, since nameCancel and nameSave are both TextViews and nameActions shares
   * the LinearLayout type with the root.
   */
  private SheetMemoryNameBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout nameActions, @NonNull TextView nameCancel,
      @NonNull ScrollView nameContentScroll, @NonNull TextInputEditText nameInput,
      @NonNull TextInputLayout nameInputLayout, @NonNull TextView nameSave) {
    this.rootView = rootView;
    this.nameActions = nameActions;
    this.nameCancel = nameCancel;
    this.nameContentScroll = nameContentScroll;
    this.nameInput = nameInput;
    this.nameInputLayout = nameInputLayout;
    this.nameSave = nameSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetMemoryNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetMemoryNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout root; a true attachToParent
    // then adds it to the parent, which must not be null.
    View root = inflater.inflate(R.layout.sheet_memory_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetMemoryNameBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // With nameActions and nameCancel present and nameContentScroll absent, id is
    // R.id.nameContentScroll when the break runs, and the thrown message names that id.
    missingId: {
      id = R.id.nameActions;
      LinearLayout nameActions = ViewBindings.findChildViewById(rootView, id);
      if (nameActions == null) {
        break missingId;
      }

      id = R.id.nameCancel;
      TextView nameCancel = ViewBindings.findChildViewById(rootView, id);
      if (nameCancel == null) {
        break missingId;
      }

      id = R.id.nameContentScroll;
      ScrollView nameContentScroll = ViewBindings.findChildViewById(rootView, id);
      if (nameContentScroll == null) {
        break missingId;
      }

      id = R.id.nameInput;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.nameInputLayout;
      TextInputLayout nameInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameInputLayout == null) {
        break missingId;
      }

      id = R.id.nameSave;
      TextView nameSave = ViewBindings.findChildViewById(rootView, id);
      if (nameSave == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new SheetMemoryNameBinding((LinearLayout) rootView, nameActions, nameCancel,
          nameContentScroll, nameInput, nameInputLayout, nameSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
