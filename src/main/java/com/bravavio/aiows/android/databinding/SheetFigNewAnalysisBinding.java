/*
 * Binds five child views of sheet_fig_new_analysis, rooted at a ConstraintLayout, to public final
 * fields. The inflate overloads create the tree from the layout and hand it to bind. bind checks
 * each required id in order and builds the binding through the private constructor only when all
 * are found. A missing id raises an exception naming it, so binding never yields a partly filled
 * object.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * ViewBinding pour @layout/sheet_fig_new_analysis.
 */
public final class SheetFigNewAnalysisBinding implements ViewBinding {
  /**
   * The root passed to bind, cast to ConstraintLayout; getRoot returns this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView newAnalysisAddBtn;

  @NonNull
  public final ImageView newAnalysisClose;

  @NonNull
  public final LinearLayout newAnalysisHeader;

  @NonNull
  public final LinearLayout newAnalysisList1;

  @NonNull
  public final LinearLayout newAnalysisList2;

  private SheetFigNewAnalysisBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView newAnalysisAddBtn, @NonNull ImageView newAnalysisClose,
      @NonNull LinearLayout newAnalysisHeader, @NonNull LinearLayout newAnalysisList1,
      @NonNull LinearLayout newAnalysisList2) {
    this.rootView = rootView;
    this.newAnalysisAddBtn = newAnalysisAddBtn;
    this.newAnalysisClose = newAnalysisClose;
    this.newAnalysisHeader = newAnalysisHeader;
    this.newAnalysisList1 = newAnalysisList1;
    this.newAnalysisList2 = newAnalysisList2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetFigNewAnalysisBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root gets no parent LayoutParams and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetFigNewAnalysisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_fig_new_analysis, parent, false);
    // attachToParent set to true needs a non-null parent, and the view is added before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetFigNewAnalysisBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id left at the id that was not found.
    missingId: {
      id = R.id.newAnalysisAddBtn;
      TextView newAnalysisAddBtn = ViewBindings.findChildViewById(rootView, id);
      if (newAnalysisAddBtn == null) {
        break missingId;
      }

      id = R.id.newAnalysisClose;
      ImageView newAnalysisClose = ViewBindings.findChildViewById(rootView, id);
      if (newAnalysisClose == null) {
        break missingId;
      }

      id = R.id.newAnalysisHeader;
      LinearLayout newAnalysisHeader = ViewBindings.findChildViewById(rootView, id);
      if (newAnalysisHeader == null) {
        break missingId;
      }

      id = R.id.newAnalysisList1;
      LinearLayout newAnalysisList1 = ViewBindings.findChildViewById(rootView, id);
      if (newAnalysisList1 == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all five views exist.
      id = R.id.newAnalysisList2;
      LinearLayout newAnalysisList2 = ViewBindings.findChildViewById(rootView, id);
      if (newAnalysisList2 == null) {
        break missingId;
      }

      // The cast runs only after every lookup succeeds, so a root of another type throws
      // ClassCastException.
      return new SheetFigNewAnalysisBinding((ConstraintLayout) rootView, newAnalysisAddBtn,
          newAnalysisClose, newAnalysisHeader, newAnalysisList1, newAnalysisList2);
    }
    // getResourceName converts the numeric id to its full package:id/name form, e.g.
    // com.bravavio.aiows.android:id/newAnalysisClose, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
