/*
 * Wraps an inflated sheet_fig_person_detail layout in an object that holds typed references to its
 * root LinearLayout and nineteen child views, so callers reach them as fields instead of repeated
 * lookups. Both inflate overloads end in bind, which looks up every required id under the root in
 * a fixed order. It then either builds the binding or throws, naming the first id it could not
 * find. Each field is set once in the private constructor, so the references never change for the
 * life of the object, and the only order the code needs is that a binding exists before its fields
 * are read.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * Every public field is typed with the widget class its id must have in the layout; bind assigns
 * each lookup to a variable of that type, so a view of another class under the same id fails at
 * that assignment.
 */
public final class SheetFigPersonDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, whose override narrows the ViewBinding return
   * type from View to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView personSheetAvatar;

  @NonNull
  public final TextView personSheetBack;

  @NonNull
  public final TextView personSheetName;

  @NonNull
  public final LinearLayout personSheetProfile;

  @NonNull
  public final AppCompatButton personSheetRemoveMemory;

  @NonNull
  public final TextView personSheetRole;

  @NonNull
  public final NestedScrollView personSheetScroll;

  @NonNull
  public final TextView personSheetSummary;

  @NonNull
  public final ProgressBar personSheetSummaryProgress;

  @NonNull
  public final LinearLayout personSheetSummaryRow;

  @NonNull
  public final TextView personSheetSummaryStale;

  @NonNull
  public final TextView personSheetTitle;

  @NonNull
  public final TextView personSheetVoiceEntry;

  @NonNull
  public final TextView personSheetVoiceHelp;

  @NonNull
  public final TextView personSheetVoiceRefresh;

  @NonNull
  public final TextView personSheetVoiceResult;

  @NonNull
  public final TextView personSheetVoiceprintDelete;

  @NonNull
  public final TextView personSheetVoiceprintDetail;

  @NonNull
  public final LinearLayout personSheetVoiceprintRow;

  /**
   * Called only from bind after all lookups succeed, so no field can hold null. Many parameters
   * share the type TextView, so the argument order at the call in bind must match this list
   * exactly; a swap would still compile but wire the wrong view to a field.
   */
  private SheetFigPersonDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView personSheetAvatar, @NonNull TextView personSheetBack,
      @NonNull TextView personSheetName, @NonNull LinearLayout personSheetProfile,
      @NonNull AppCompatButton personSheetRemoveMemory, @NonNull TextView personSheetRole,
      @NonNull NestedScrollView personSheetScroll, @NonNull TextView personSheetSummary,
      @NonNull ProgressBar personSheetSummaryProgress, @NonNull LinearLayout personSheetSummaryRow,
      @NonNull TextView personSheetSummaryStale, @NonNull TextView personSheetTitle,
      @NonNull TextView personSheetVoiceEntry, @NonNull TextView personSheetVoiceHelp,
      @NonNull TextView personSheetVoiceRefresh, @NonNull TextView personSheetVoiceResult,
      @NonNull TextView personSheetVoiceprintDelete, @NonNull TextView personSheetVoiceprintDetail,
      @NonNull LinearLayout personSheetVoiceprintRow) {
    this.rootView = rootView;
    this.personSheetAvatar = personSheetAvatar;
    this.personSheetBack = personSheetBack;
    this.personSheetName = personSheetName;
    this.personSheetProfile = personSheetProfile;
    this.personSheetRemoveMemory = personSheetRemoveMemory;
    this.personSheetRole = personSheetRole;
    this.personSheetScroll = personSheetScroll;
    this.personSheetSummary = personSheetSummary;
    this.personSheetSummaryProgress = personSheetSummaryProgress;
    this.personSheetSummaryRow = personSheetSummaryRow;
    this.personSheetSummaryStale = personSheetSummaryStale;
    this.personSheetTitle = personSheetTitle;
    this.personSheetVoiceEntry = personSheetVoiceEntry;
    this.personSheetVoiceHelp = personSheetVoiceHelp;
    this.personSheetVoiceRefresh = personSheetVoiceRefresh;
    this.personSheetVoiceResult = personSheetVoiceResult;
    this.personSheetVoiceprintDelete = personSheetVoiceprintDelete;
    this.personSheetVoiceprintDetail = personSheetVoiceprintDetail;
    this.personSheetVoiceprintRow = personSheetVoiceprintRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent with no attachment, so the root gets no layout params from any parent and
   * the caller must place getRoot() itself.
   */
  @NonNull
  public static SheetFigPersonDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is told not to attach in every case and the root is added by hand afterwards, so
   * inflate returns the layout's own root, which bind needs, instead of the parent it would return
   * when attaching.
   */
  @NonNull
  public static SheetFigPersonDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so the inflater can build layout params for the root from it,
    // even when the root is not attached.
    View root = inflater.inflate(R.layout.sheet_fig_person_detail, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each step stores the id before its lookup, so after a break id holds exactly the one that
   * failed; with personSheetAvatar present and personSheetBack absent, id is R.id.personSheetBack
   * and none of the later ids are checked.
   */
  @NonNull
  public static SheetFigPersonDetailBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.personSheetAvatar;
      // findChildViewById searches each child of rootView and that child's descendants, not
      // rootView itself, and returns null when nothing matches; its generic result is cast on
      // assignment, so a wrong widget class throws ClassCastException here rather than breaking
      // out.
      ImageView personSheetAvatar = ViewBindings.findChildViewById(rootView, id);
      if (personSheetAvatar == null) {
        break missingId;
      }

      id = R.id.personSheetBack;
      TextView personSheetBack = ViewBindings.findChildViewById(rootView, id);
      if (personSheetBack == null) {
        break missingId;
      }

      id = R.id.personSheetName;
      TextView personSheetName = ViewBindings.findChildViewById(rootView, id);
      if (personSheetName == null) {
        break missingId;
      }

      id = R.id.personSheetProfile;
      LinearLayout personSheetProfile = ViewBindings.findChildViewById(rootView, id);
      if (personSheetProfile == null) {
        break missingId;
      }

      id = R.id.personSheetRemoveMemory;
      AppCompatButton personSheetRemoveMemory = ViewBindings.findChildViewById(rootView, id);
      if (personSheetRemoveMemory == null) {
        break missingId;
      }

      id = R.id.personSheetRole;
      TextView personSheetRole = ViewBindings.findChildViewById(rootView, id);
      if (personSheetRole == null) {
        break missingId;
      }

      id = R.id.personSheetScroll;
      NestedScrollView personSheetScroll = ViewBindings.findChildViewById(rootView, id);
      if (personSheetScroll == null) {
        break missingId;
      }

      id = R.id.personSheetSummary;
      TextView personSheetSummary = ViewBindings.findChildViewById(rootView, id);
      if (personSheetSummary == null) {
        break missingId;
      }

      id = R.id.personSheetSummaryProgress;
      ProgressBar personSheetSummaryProgress = ViewBindings.findChildViewById(rootView, id);
      if (personSheetSummaryProgress == null) {
        break missingId;
      }

      id = R.id.personSheetSummaryRow;
      LinearLayout personSheetSummaryRow = ViewBindings.findChildViewById(rootView, id);
      if (personSheetSummaryRow == null) {
        break missingId;
      }

      id = R.id.personSheetSummaryStale;
      TextView personSheetSummaryStale = ViewBindings.findChildViewById(rootView, id);
      if (personSheetSummaryStale == null) {
        break missingId;
      }

      id = R.id.personSheetTitle;
      TextView personSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (personSheetTitle == null) {
        break missingId;
      }

      id = R.id.personSheetVoiceEntry;
      TextView personSheetVoiceEntry = ViewBindings.findChildViewById(rootView, id);
      if (personSheetVoiceEntry == null) {
        break missingId;
      }

      id = R.id.personSheetVoiceHelp;
      TextView personSheetVoiceHelp = ViewBindings.findChildViewById(rootView, id);
      if (personSheetVoiceHelp == null) {
        break missingId;
      }

      id = R.id.personSheetVoiceRefresh;
      TextView personSheetVoiceRefresh = ViewBindings.findChildViewById(rootView, id);
      if (personSheetVoiceRefresh == null) {
        break missingId;
      }

      id = R.id.personSheetVoiceResult;
      TextView personSheetVoiceResult = ViewBindings.findChildViewById(rootView, id);
      if (personSheetVoiceResult == null) {
        break missingId;
      }

      id = R.id.personSheetVoiceprintDelete;
      TextView personSheetVoiceprintDelete = ViewBindings.findChildViewById(rootView, id);
      if (personSheetVoiceprintDelete == null) {
        break missingId;
      }

      id = R.id.personSheetVoiceprintDetail;
      TextView personSheetVoiceprintDetail = ViewBindings.findChildViewById(rootView, id);
      if (personSheetVoiceprintDetail == null) {
        break missingId;
      }

      id = R.id.personSheetVoiceprintRow;
      LinearLayout personSheetVoiceprintRow = ViewBindings.findChildViewById(rootView, id);
      if (personSheetVoiceprintRow == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups found a view; the cast expects the layout root to
      // be a LinearLayout and throws ClassCastException for any other root type.
      return new SheetFigPersonDetailBinding((LinearLayout) rootView, personSheetAvatar,
          personSheetBack, personSheetName, personSheetProfile, personSheetRemoveMemory,
          personSheetRole, personSheetScroll, personSheetSummary, personSheetSummaryProgress,
          personSheetSummaryRow, personSheetSummaryStale, personSheetTitle, personSheetVoiceEntry,
          personSheetVoiceHelp, personSheetVoiceRefresh, personSheetVoiceResult,
          personSheetVoiceprintDelete, personSheetVoiceprintDetail, personSheetVoiceprintRow);
    }
    // Only a break reaches this line; getResourceName turns the failing id into a
    // package:type/entry string, so a missing personSheetRole gives a message ending in
    // id/personSheetRole.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException rather than as a layout-specific
    // exception type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
