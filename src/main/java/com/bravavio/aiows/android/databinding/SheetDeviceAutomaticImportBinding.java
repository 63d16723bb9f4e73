/*
 * Connects the sheet_device_automatic_import layout to typed references for its root and eight
 * child views. Both inflate overloads build the view tree from that layout and pass it to bind,
 * and a caller that already holds the inflated tree can call bind directly. Either way, bind looks
 * up each child by ID and hands the root and all eight children to the private constructor. Every
 * field is final and set once, so an instance holds exactly the views found when bind ran.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.bravavio.aiows.android.R;

public final class SheetDeviceAutomaticImportBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot(), which returns it as a NestedScrollView so callers
   * get scrolling methods without a cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView automaticImportClose;

  @NonNull
  public final TextView automaticImportDescription;

  @NonNull
  public final TextView automaticImportTitle;

  @NonNull
  public final RadioButton importProcessingCloud;

  @NonNull
  public final TextView importProcessingExplanation;

  @NonNull
  public final RadioGroup importProcessingGroup;

  @NonNull
  public final RadioButton importProcessingLocal;

  @NonNull
  public final MaterialSwitch switchAutomaticImport;

  private SheetDeviceAutomaticImportBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageView automaticImportClose, @NonNull TextView automaticImportDescription,
      @NonNull TextView automaticImportTitle, @NonNull RadioButton importProcessingCloud,
      @NonNull TextView importProcessingExplanation, @NonNull RadioGroup importProcessingGroup,
      @NonNull RadioButton importProcessingLocal, @NonNull MaterialSwitch switchAutomaticImport) {
    this.rootView = rootView;
    this.automaticImportClose = automaticImportClose;
    this.automaticImportDescription = automaticImportDescription;
    this.automaticImportTitle = automaticImportTitle;
    this.importProcessingCloud = importProcessingCloud;
    this.importProcessingExplanation = importProcessingExplanation;
    this.importProcessingGroup = importProcessingGroup;
    this.importProcessingLocal = importProcessingLocal;
    this.switchAutomaticImport = switchAutomaticImport;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent, so nothing is attached. The inflater also has no container
   * against which to resolve the root's layout_ attributes.
   */
  @NonNull
  public static SheetDeviceAutomaticImportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDeviceAutomaticImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attach is false lets the inflater build layout parameters that suit
    // parent, and the add is left to the next step. If attachToParent is true, parent must not be
    // null, because addView is called on it.
    View root = inflater.inflate(R.layout.sheet_device_automatic_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetDeviceAutomaticImportBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // Each step stores the ID in id before the lookup. When a break leaves this block, id still
    // holds the view that was not found. If several are missing, the one checked first is
    // reported, so a missing close button hides a missing switch.
    missingId: {
      id = R.id.automatic_import_close;
      ImageView automaticImportClose = ViewBindings.findChildViewById(rootView, id);
      if (automaticImportClose == null) {
        break missingId;
      }

      id = R.id.automatic_import_description;
      TextView automaticImportDescription = ViewBindings.findChildViewById(rootView, id);
      if (automaticImportDescription == null) {
        break missingId;
      }

      id = R.id.automatic_import_title;
      TextView automaticImportTitle = ViewBindings.findChildViewById(rootView, id);
      if (automaticImportTitle == null) {
        break missingId;
      }

      id = R.id.import_processing_cloud;
      RadioButton importProcessingCloud = ViewBindings.findChildViewById(rootView, id);
      if (importProcessingCloud == null) {
        break missingId;
      }

      id = R.id.import_processing_explanation;
      TextView importProcessingExplanation = ViewBindings.findChildViewById(rootView, id);
      if (importProcessingExplanation == null) {
        break missingId;
      }

      id = R.id.import_processing_group;
      RadioGroup importProcessingGroup = ViewBindings.findChildViewById(rootView, id);
      if (importProcessingGroup == null) {
        break missingId;
      }

      id = R.id.import_processing_local;
      RadioButton importProcessingLocal = ViewBindings.findChildViewById(rootView, id);
      if (importProcessingLocal == null) {
        break missingId;
      }

      id = R.id.switch_automatic_import;
      MaterialSwitch switchAutomaticImport = ViewBindings.findChildViewById(rootView, id);
      if (switchAutomaticImport == null) {
        break missingId;
      }

      // The layout's top-level view must be a NestedScrollView. Any other root type fails at this
      // cast with a ClassCastException rather than the missing-view error.
      return new SheetDeviceAutomaticImportBinding((NestedScrollView) rootView,
          automaticImportClose, automaticImportDescription, automaticImportTitle,
          importProcessingCloud, importProcessingExplanation, importProcessingGroup,
          importProcessingLocal, switchAutomaticImport);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its full resource
    // name, so a missing switch gives a message ending in id/switch_automatic_import.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
