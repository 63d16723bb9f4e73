/*
 * Inflates or wraps the item_import_task_file layout and exposes its LinearLayout root and three
 * TextViews as fileSize, fileState and fileTime. Both inflate overloads end in bind. bind resolves
 * the three IDs in order and either constructs the binding or throws a NullPointerException naming
 * the first ID not found.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemImportTaskFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fileSize;

  @NonNull
  public final TextView fileState;

  @NonNull
  public final TextView fileTime;

  private ItemImportTaskFileBinding(@NonNull LinearLayout rootView, @NonNull TextView fileSize,
      @NonNull TextView fileState, @NonNull TextView fileTime) {
    this.rootView = rootView;
    this.fileSize = fileSize;
    this.fileState = fileState;
    this.fileTime = fileTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemImportTaskFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemImportTaskFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_import_task_file, parent, false);
    // A true attachToParent with a null parent fails with NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemImportTaskFileBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below with its ID.
    int id;
    missingId: {
      // The IDs use underscores while the fields use camel case, so renaming an ID in the layout
      // means changing these R.id references.
      id = R.id.file_size;
      TextView fileSize = ViewBindings.findChildViewById(rootView, id);
      if (fileSize == null) {
        break missingId;
      }

      id = R.id.file_state;
      TextView fileState = ViewBindings.findChildViewById(rootView, id);
      if (fileState == null) {
        break missingId;
      }

      id = R.id.file_time;
      TextView fileTime = ViewBindings.findChildViewById(rootView, id);
      if (fileTime == null) {
        break missingId;
      }

      // The cast expects the root to be a LinearLayout; any other class throws ClassCastException
      // here, after all three lookups have passed.
      return new ItemImportTaskFileBinding((LinearLayout) rootView, fileSize, fileState, fileTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
