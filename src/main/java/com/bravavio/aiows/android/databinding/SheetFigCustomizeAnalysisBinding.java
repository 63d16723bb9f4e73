/*
 * Connects the sheet_fig_customize_analysis layout to typed fields for its LinearLayout root and
 * six views under it. Those views include two EditTexts, a TextView, an ImageView, a LinearLayout
 * and one view kept as plain View. Either inflate overload builds the tree and hands it to bind,
 * which finds each view by ID and passes them, with the root, to the private constructor. The
 * fields are final, so an instance always refers to the views found when it was bound.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class SheetFigCustomizeAnalysisBinding implements ViewBinding {
  /**
   * Private, and exposed through getRoot() typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView customizeBack;

  @NonNull
  public final EditText customizeCustomInput;

  @NonNull
  public final TextView customizeGenerateBtn;

  /**
   * Typed as plain View, so callers see only View methods. bind accepts any view type under this
   * ID.
   */
  @NonNull
  public final View customizeSaveCheck;

  @NonNull
  public final LinearLayout customizeSaveRow;

  @NonNull
  public final EditText customizeTitleInput;

  private SheetFigCustomizeAnalysisBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView customizeBack, @NonNull EditText customizeCustomInput,
      @NonNull TextView customizeGenerateBtn, @NonNull View customizeSaveCheck,
      @NonNull LinearLayout customizeSaveRow, @NonNull EditText customizeTitleInput) {
    this.rootView = rootView;
    this.customizeBack = customizeBack;
    this.customizeCustomInput = customizeCustomInput;
    this.customizeGenerateBtn = customizeGenerateBtn;
    this.customizeSaveCheck = customizeSaveCheck;
    this.customizeSaveRow = customizeSaveRow;
    this.customizeTitleInput = customizeTitleInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetFigCustomizeAnalysisBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so nothing is attached and the root's layout_ attributes have no container to be
    // resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetFigCustomizeAnalysisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used for layout parameters only, and addView attaches the view afterwards. This
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_fig_customize_analysis, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetFigCustomizeAnalysisBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // Each ID is stored in id before its lookup, so after a break it holds the ID that failed. The
    // first missing view in the order customizeBack to customizeTitleInput is reported.
    missingId: {
      id = R.id.customizeBack;
      ImageView customizeBack = ViewBindings.findChildViewById(rootView, id);
      if (customizeBack == null) {
        break missingId;
      }

      id = R.id.customizeCustomInput;
      EditText customizeCustomInput = ViewBindings.findChildViewById(rootView, id);
      if (customizeCustomInput == null) {
        break missingId;
      }

      id = R.id.customizeGenerateBtn;
      TextView customizeGenerateBtn = ViewBindings.findChildViewById(rootView, id);
      if (customizeGenerateBtn == null) {
        break missingId;
      }

      id = R.id.customizeSaveCheck;
      View customizeSaveCheck = ViewBindings.findChildViewById(rootView, id);
      if (customizeSaveCheck == null) {
        break missingId;
      }

      id = R.id.customizeSaveRow;
      LinearLayout customizeSaveRow = ViewBindings.findChildViewById(rootView, id);
      if (customizeSaveRow == null) {
        break missingId;
      }

      id = R.id.customizeTitleInput;
      EditText customizeTitleInput = ViewBindings.findChildViewById(rootView, id);
      if (customizeTitleInput == null) {
        break missingId;
      }

      // The layout's top-level view must be a LinearLayout, or this cast throws
      // ClassCastException.
      return new SheetFigCustomizeAnalysisBinding((LinearLayout) rootView, customizeBack,
          customizeCustomInput, customizeGenerateBtn, customizeSaveCheck, customizeSaveRow,
          customizeTitleInput);
    }
    // The message carries the resource name, so a missing title field shows a name ending in
    // id/customizeTitleInput.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
