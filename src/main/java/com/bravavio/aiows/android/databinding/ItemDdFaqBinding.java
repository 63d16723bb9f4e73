/*
 * Binds the item_dd_faq layout: a LinearLayout root with a question text, an answer text and a
 * divider bound as a plain View. bind looks up the answer, the divider and the question by ID in
 * that order and builds the binding, or throws naming the first one missing. Both inflate
 * overloads create the tree and delegate to bind.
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

public final class ItemDdFaqBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView faqAnswer;

  @NonNull
  public final View faqDivider;

  @NonNull
  public final TextView faqQuestion;

  private ItemDdFaqBinding(@NonNull LinearLayout rootView, @NonNull TextView faqAnswer,
      @NonNull View faqDivider, @NonNull TextView faqQuestion) {
    this.rootView = rootView;
    this.faqAnswer = faqAnswer;
    this.faqDivider = faqDivider;
    this.faqQuestion = faqQuestion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDdFaqBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDdFaqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only contributes layout parameters here; attaching happens separately below.
    View root = inflater.inflate(R.layout.item_dd_faq, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDdFaqBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.faq_answer;
      TextView faqAnswer = ViewBindings.findChildViewById(rootView, id);
      if (faqAnswer == null) {
        break missingId;
      }

      id = R.id.faq_divider;
      // Typed as View, the divider accepts any view class with this ID, so only its absence, not
      // its type, can stop the binding.
      View faqDivider = ViewBindings.findChildViewById(rootView, id);
      if (faqDivider == null) {
        break missingId;
      }

      id = R.id.faq_question;
      TextView faqQuestion = ViewBindings.findChildViewById(rootView, id);
      if (faqQuestion == null) {
        break missingId;
      }

      return new ItemDdFaqBinding((LinearLayout) rootView, faqAnswer, faqDivider, faqQuestion);
    }
    // Reached only through a break, with id on the failed lookup. For example, if the tree has no
    // faq_answer, neither the divider nor the question is searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
