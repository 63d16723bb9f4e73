/*
 * Binds sheet_account_apple, giving typed access to five text views: title, description, identity,
 * and two action labels named primary and unbind. inflate builds the tree and optionally attaches
 * it to a parent, then hands it to bind. bind resolves all five children in a fixed order and
 * creates an instance only when every one is present; the first missing child is reported by
 * resource name in a NullPointerException. The resulting object just holds these references.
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

public final class SheetAccountAppleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appleSheetDescription;

  @NonNull
  public final TextView appleSheetIdentity;

  @NonNull
  public final TextView appleSheetPrimary;

  @NonNull
  public final TextView appleSheetTitle;

  @NonNull
  public final TextView appleSheetUnbind;

  /**
   * Private and reached only from bind, so every instance holds five non-null views.
   */
  private SheetAccountAppleBinding(@NonNull LinearLayout rootView,
      @NonNull TextView appleSheetDescription, @NonNull TextView appleSheetIdentity,
      @NonNull TextView appleSheetPrimary, @NonNull TextView appleSheetTitle,
      @NonNull TextView appleSheetUnbind) {
    this.rootView = rootView;
    this.appleSheetDescription = appleSheetDescription;
    this.appleSheetIdentity = appleSheetIdentity;
    this.appleSheetPrimary = appleSheetPrimary;
    this.appleSheetTitle = appleSheetTitle;
    this.appleSheetUnbind = appleSheetUnbind;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAccountAppleBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so layout_ attributes on the root are not turned
    // into params here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAccountAppleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false; attaching happens separately so bind is always given the
    // inflated root.
    View root = inflater.inflate(R.layout.sheet_account_apple, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent dereferences null here, so callers must supply a
      // parent when asking to attach.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAccountAppleBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run description, identity, primary, title, unbind; with both identity and title
    // missing, only appleSheetIdentity is named because the block exits at the first null.
    missingId: {
      id = R.id.appleSheetDescription;
      TextView appleSheetDescription = ViewBindings.findChildViewById(rootView, id);
      if (appleSheetDescription == null) {
        break missingId;
      }

      id = R.id.appleSheetIdentity;
      TextView appleSheetIdentity = ViewBindings.findChildViewById(rootView, id);
      if (appleSheetIdentity == null) {
        break missingId;
      }

      id = R.id.appleSheetPrimary;
      TextView appleSheetPrimary = ViewBindings.findChildViewById(rootView, id);
      if (appleSheetPrimary == null) {
        break missingId;
      }

      id = R.id.appleSheetTitle;
      TextView appleSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (appleSheetTitle == null) {
        break missingId;
      }

      id = R.id.appleSheetUnbind;
      TextView appleSheetUnbind = ViewBindings.findChildViewById(rootView, id);
      if (appleSheetUnbind == null) {
        break missingId;
      }

      // Throws a ClassCastException if the root view is not a LinearLayout, even when all five
      // children were found.
      return new SheetAccountAppleBinding((LinearLayout) rootView, appleSheetDescription,
          appleSheetIdentity, appleSheetPrimary, appleSheetTitle, appleSheetUnbind);
    }
    // The message carries the full resource name of the ID stored in id at the break, such as
    // "package:id/appleSheetTitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
