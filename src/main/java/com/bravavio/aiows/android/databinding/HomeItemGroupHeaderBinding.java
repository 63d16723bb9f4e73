/*
 * Binds the home_item_group_header layout: a LinearLayout root with a chevron image, a count text
 * and a title text. inflate builds the view tree and passes it to bind. bind looks up each child
 * by ID in a fixed order and returns a binding holding all of them, or throws naming the first one
 * it could not find. The root is stored both as the private rootView returned by getRoot and as
 * the public groupHeaderRoot field.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class HomeItemGroupHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView groupHeaderChevron;

  @NonNull
  public final TextView groupHeaderCount;

  @NonNull
  public final LinearLayout groupHeaderRoot;

  @NonNull
  public final TextView groupHeaderTitle;

  private HomeItemGroupHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView groupHeaderChevron, @NonNull TextView groupHeaderCount,
      @NonNull LinearLayout groupHeaderRoot, @NonNull TextView groupHeaderTitle) {
    this.rootView = rootView;
    this.groupHeaderChevron = groupHeaderChevron;
    this.groupHeaderCount = groupHeaderCount;
    this.groupHeaderRoot = groupHeaderRoot;
    this.groupHeaderTitle = groupHeaderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeItemGroupHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeItemGroupHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.home_item_group_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeItemGroupHeaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id before searching, so breaking out of this labeled block leaves id on the
    // view that was missing. For example, if only the count text is absent, id is
    // R.id.group_header_count and the title is never searched.
    missingId: {
      id = R.id.group_header_chevron;
      ImageView groupHeaderChevron = ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderChevron == null) {
        break missingId;
      }

      id = R.id.group_header_count;
      TextView groupHeaderCount = ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderCount == null) {
        break missingId;
      }

      // The root is cast directly, not looked up, so groupHeaderRoot is the same object as
      // rootView.
      LinearLayout groupHeaderRoot = (LinearLayout) rootView;

      id = R.id.group_header_title;
      TextView groupHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupHeaderTitle == null) {
        break missingId;
      }

      return new HomeItemGroupHeaderBinding((LinearLayout) rootView, groupHeaderChevron,
          groupHeaderCount, groupHeaderRoot, groupHeaderTitle);
    }
    // getResourceName turns the numeric ID into its resource name, which makes the exception
    // message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
