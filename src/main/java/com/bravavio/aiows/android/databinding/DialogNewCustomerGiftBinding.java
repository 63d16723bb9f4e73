/*
 * Binds the new-customer gift dialog layout, rooted in a ScrollView, to typed fields for its
 * title, subtitle, balance label and value, two buttons and a progress bar. The inflate overloads
 * inflate R.layout.dialog_new_customer_gift and call bind. bind looks up all seven views in order
 * and returns a binding only when each is present, throwing otherwise.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class DialogNewCustomerGiftBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView giftBalance;

  @NonNull
  public final TextView giftBalanceLabel;

  @NonNull
  public final AppCompatButton giftClaim;

  @NonNull
  public final Button giftLater;

  @NonNull
  public final ProgressBar giftProgress;

  @NonNull
  public final TextView giftSubtitle;

  @NonNull
  public final TextView giftTitle;

  private DialogNewCustomerGiftBinding(@NonNull ScrollView rootView,
      @NonNull TextView giftBalance, @NonNull TextView giftBalanceLabel,
      @NonNull AppCompatButton giftClaim, @NonNull Button giftLater,
      @NonNull ProgressBar giftProgress, @NonNull TextView giftSubtitle,
      @NonNull TextView giftTitle) {
    this.rootView = rootView;
    this.giftBalance = giftBalance;
    this.giftBalanceLabel = giftBalanceLabel;
    this.giftClaim = giftClaim;
    this.giftLater = giftLater;
    this.giftProgress = giftProgress;
    this.giftSubtitle = giftSubtitle;
    this.giftTitle = giftTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNewCustomerGiftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNewCustomerGiftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent never receives the root from the inflater; only the addView below attaches it.
    // That call needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_new_customer_gift, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNewCustomerGiftBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup jumps past the return to the exception, with id left on the view that was
    // missing. Views earlier in this order are checked first.
    missingId: {
      id = R.id.gift_balance;
      TextView giftBalance = ViewBindings.findChildViewById(rootView, id);
      if (giftBalance == null) {
        break missingId;
      }

      id = R.id.gift_balance_label;
      TextView giftBalanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (giftBalanceLabel == null) {
        break missingId;
      }

      id = R.id.gift_claim;
      // giftClaim is read as AppCompatButton while giftLater is a plain Button. The assignment
      // casts the found view, so the layout must use a compatible class or this line throws
      // ClassCastException.
      AppCompatButton giftClaim = ViewBindings.findChildViewById(rootView, id);
      if (giftClaim == null) {
        break missingId;
      }

      id = R.id.gift_later;
      Button giftLater = ViewBindings.findChildViewById(rootView, id);
      if (giftLater == null) {
        break missingId;
      }

      id = R.id.gift_progress;
      ProgressBar giftProgress = ViewBindings.findChildViewById(rootView, id);
      if (giftProgress == null) {
        break missingId;
      }

      id = R.id.gift_subtitle;
      TextView giftSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (giftSubtitle == null) {
        break missingId;
      }

      id = R.id.gift_title;
      TextView giftTitle = ViewBindings.findChildViewById(rootView, id);
      if (giftTitle == null) {
        break missingId;
      }

      // Requires a ScrollView root; another root class throws ClassCastException only after all
      // seven lookups succeed.
      return new DialogNewCustomerGiftBinding((ScrollView) rootView, giftBalance, giftBalanceLabel,
          giftClaim, giftLater, giftProgress, giftSubtitle, giftTitle);
    }
    // For example, with gift_balance present but gift_balance_label absent, the exception message
    // ends with <package>:id/gift_balance_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
