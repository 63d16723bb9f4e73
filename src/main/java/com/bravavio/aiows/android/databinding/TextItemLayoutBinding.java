package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class TextItemLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns the LinearLayout type rather than
   * plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout aiActionBar;

  @NonNull
  public final LinearLayout aiCitedPill;

  @NonNull
  public final TextView aiCitedPillText;

  /**
   * Held as a LinearLayout container; bind only checks that it exists, not what children it has.
   */
  @NonNull
  public final LinearLayout aiClarificationChoices;

  @NonNull
  public final TextView aiQuotaUpsell;

  @NonNull
  public final TextView aiTaskStatus;

  @NonNull
  public final TextView aiWebSources;

  @NonNull
  public final ImageView chatCopyBtn;

  @NonNull
  public final ImageView chatDislikeBtn;

  @NonNull
  public final ImageView chatLikeBtn;

  @NonNull
  public final ImageView chatMoreBtn;

  @NonNull
  public final ImageView chatRegenerateBtn;

  /**
   * The only child typed as Button; a view of another class under chatSendRetry makes bind throw
   * ClassCastException.
   */
  @NonNull
  public final Button chatSendRetry;

  @NonNull
  public final ImageView chatShareBtn;

  @NonNull
  public final ImageView leftImg;

  @NonNull
  public final TextView textview;

  /**
   * Private and taking every child positionally, so the argument order must match the order used
   * in bind. Swapping two same-typed arguments would still compile and would mix up the fields.
   */
  private TextItemLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout aiActionBar, @NonNull LinearLayout aiCitedPill,
      @NonNull TextView aiCitedPillText, @NonNull LinearLayout aiClarificationChoices,
      @NonNull TextView aiQuotaUpsell, @NonNull TextView aiTaskStatus,
      @NonNull TextView aiWebSources, @NonNull ImageView chatCopyBtn,
      @NonNull ImageView chatDislikeBtn, @NonNull ImageView chatLikeBtn,
      @NonNull ImageView chatMoreBtn, @NonNull ImageView chatRegenerateBtn,
      @NonNull Button chatSendRetry, @NonNull ImageView chatShareBtn, @NonNull ImageView leftImg,
      @NonNull TextView textview) {
    this.rootView = rootView;
    this.aiActionBar = aiActionBar;
    this.aiCitedPill = aiCitedPill;
    this.aiCitedPillText = aiCitedPillText;
    this.aiClarificationChoices = aiClarificationChoices;
    this.aiQuotaUpsell = aiQuotaUpsell;
    this.aiTaskStatus = aiTaskStatus;
    this.aiWebSources = aiWebSources;
    this.chatCopyBtn = chatCopyBtn;
    this.chatDislikeBtn = chatDislikeBtn;
    this.chatLikeBtn = chatLikeBtn;
    this.chatMoreBtn = chatMoreBtn;
    this.chatRegenerateBtn = chatRegenerateBtn;
    this.chatSendRetry = chatSendRetry;
    this.chatShareBtn = chatShareBtn;
    this.leftImg = leftImg;
    this.textview = textview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TextItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached row with no parent layout params; the caller must add it to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled separately, so the inflater only uses parent for layout params; a
    // true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.text_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextItemLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Sixteen lookups run in a fixed order, and each stores its id first, so the exception reports
    // only the first absent child. For example, with aiActionBar present and aiCitedPill missing,
    // id is R.id.aiCitedPill when the break happens, and the fourteen later children are never
    // searched.
    missingId: {
      id = R.id.aiActionBar;
      // findChildViewById searches below rootView, not rootView itself. Its generic return is cast
      // on assignment, so a view of the wrong class under this id throws ClassCastException rather
      // than breaking out.
      LinearLayout aiActionBar = ViewBindings.findChildViewById(rootView, id);
      if (aiActionBar == null) {
        break missingId;
      }

      id = R.id.aiCitedPill;
      LinearLayout aiCitedPill = ViewBindings.findChildViewById(rootView, id);
      if (aiCitedPill == null) {
        break missingId;
      }

      id = R.id.aiCitedPillText;
      TextView aiCitedPillText = ViewBindings.findChildViewById(rootView, id);
      if (aiCitedPillText == null) {
        break missingId;
      }

      id = R.id.aiClarificationChoices;
      LinearLayout aiClarificationChoices = ViewBindings.findChildViewById(rootView, id);
      if (aiClarificationChoices == null) {
        break missingId;
      }

      id = R.id.aiQuotaUpsell;
      TextView aiQuotaUpsell = ViewBindings.findChildViewById(rootView, id);
      if (aiQuotaUpsell == null) {
        break missingId;
      }

      id = R.id.aiTaskStatus;
      TextView aiTaskStatus = ViewBindings.findChildViewById(rootView, id);
      if (aiTaskStatus == null) {
        break missingId;
      }

      id = R.id.aiWebSources;
      TextView aiWebSources = ViewBindings.findChildViewById(rootView, id);
      if (aiWebSources == null) {
        break missingId;
      }

      id = R.id.chat_copy_btn;
      ImageView chatCopyBtn = ViewBindings.findChildViewById(rootView, id);
      if (chatCopyBtn == null) {
        break missingId;
      }

      id = R.id.chat_dislike_btn;
      ImageView chatDislikeBtn = ViewBindings.findChildViewById(rootView, id);
      if (chatDislikeBtn == null) {
        break missingId;
      }

      id = R.id.chat_like_btn;
      ImageView chatLikeBtn = ViewBindings.findChildViewById(rootView, id);
      if (chatLikeBtn == null) {
        break missingId;
      }

      id = R.id.chat_more_btn;
      ImageView chatMoreBtn = ViewBindings.findChildViewById(rootView, id);
      if (chatMoreBtn == null) {
        break missingId;
      }

      id = R.id.chat_regenerate_btn;
      ImageView chatRegenerateBtn = ViewBindings.findChildViewById(rootView, id);
      if (chatRegenerateBtn == null) {
        break missingId;
      }

      id = R.id.chatSendRetry;
      Button chatSendRetry = ViewBindings.findChildViewById(rootView, id);
      if (chatSendRetry == null) {
        break missingId;
      }

      id = R.id.chat_share_btn;
      ImageView chatShareBtn = ViewBindings.findChildViewById(rootView, id);
      if (chatShareBtn == null) {
        break missingId;
      }

      id = R.id.leftImg;
      ImageView leftImg = ViewBindings.findChildViewById(rootView, id);
      if (leftImg == null) {
        break missingId;
      }

      id = R.id.textview;
      TextView textview = ViewBindings.findChildViewById(rootView, id);
      if (textview == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout; the sixteen children are passed in the same order
      // as the constructor's parameters.
      return new TextItemLayoutBinding((LinearLayout) rootView, aiActionBar, aiCitedPill,
          aiCitedPillText, aiClarificationChoices, aiQuotaUpsell, aiTaskStatus, aiWebSources,
          chatCopyBtn, chatDislikeBtn, chatLikeBtn, chatMoreBtn, chatRegenerateBtn, chatSendRetry,
          chatShareBtn, leftImg, textview);
    }
    // Converts the int id into its resource name so the message identifies which child is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
