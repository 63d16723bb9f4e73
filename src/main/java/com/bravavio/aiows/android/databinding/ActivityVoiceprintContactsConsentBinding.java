/*
 * Binds the views of layout activity_voiceprint_contacts_consent to typed, final fields. inflate
 * builds the tree from that layout, adds it to a parent only when asked, and hands the root to
 * bind. bind looks up each required descendant by ID in field order and passes them to the private
 * constructor. The first missing view ends the lookups with a NullPointerException naming its ID,
 * and a root that is not a ConstraintLayout throws ClassCastException. Either way no binding is
 * created, so a returned instance has every field set.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityVoiceprintContactsConsentBinding implements ViewBinding {
   /**
    * Root of the bound tree. bind also stores the same object in main.
    */
   @NonNull
   private final ConstraintLayout rootView;

   @NonNull
   public final LinearLayout ackFirst;

   @NonNull
   public final CheckBox ackFirstBox;

   @NonNull
   public final TextView ackFirstText;

   @NonNull
   public final LinearLayout ackSecond;

   @NonNull
   public final CheckBox ackSecondBox;

   @NonNull
   public final TextView ackSecondText;

   @NonNull
   public final LinearLayout backBtn;

   @NonNull
   public final FigBackdropView backdrop;

   @NonNull
   public final LinearLayout bottomActions;

   @NonNull
   public final TextView btnPrimary;

   @NonNull
   public final TextView btnSecondary;

   @NonNull
   public final ScrollView contentScroll;

   /**
    * Same object as rootView, not a separate child. bind obtains it by casting the root, so it has
    * no null check of its own.
    */
   @NonNull
   public final ConstraintLayout main;

   @NonNull
   public final ProgressBar submitProgress;

   @NonNull
   public final ConstraintLayout toolbar;

   @NonNull
   public final TextView tvBody;

   @NonNull
   public final TextView tvPrivacyLink;

   @NonNull
   public final TextView tvTitle;

   /**
    * Private, so bind is the only caller, and every argument has already passed a null check
    * there. The constructor only stores the references.
    */
   private ActivityVoiceprintContactsConsentBinding(@NonNull ConstraintLayout rootView,
       @NonNull LinearLayout ackFirst, @NonNull CheckBox ackFirstBox,
       @NonNull TextView ackFirstText, @NonNull LinearLayout ackSecond,
       @NonNull CheckBox ackSecondBox, @NonNull TextView ackSecondText,
       @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
       @NonNull LinearLayout bottomActions, @NonNull TextView btnPrimary,
       @NonNull TextView btnSecondary, @NonNull ScrollView contentScroll,
       @NonNull ConstraintLayout main, @NonNull ProgressBar submitProgress,
       @NonNull ConstraintLayout toolbar, @NonNull TextView tvBody,
       @NonNull TextView tvPrivacyLink, @NonNull TextView tvTitle) {
      this.rootView = rootView;
      this.ackFirst = ackFirst;
      this.ackFirstBox = ackFirstBox;
      this.ackFirstText = ackFirstText;
      this.ackSecond = ackSecond;
      this.ackSecondBox = ackSecondBox;
      this.ackSecondText = ackSecondText;
      this.backBtn = backBtn;
      this.backdrop = backdrop;
      this.bottomActions = bottomActions;
      this.btnPrimary = btnPrimary;
      this.btnSecondary = btnSecondary;
      this.contentScroll = contentScroll;
      this.main = main;
      this.submitProgress = submitProgress;
      this.toolbar = toolbar;
      this.tvBody = tvBody;
      this.tvPrivacyLink = tvPrivacyLink;
      this.tvTitle = tvTitle;
   }

   /**
    * Returns the root that bind received, typed as ConstraintLayout so callers need no cast.
    */
   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return rootView;
   }

   /**
    * Passes a null parent and no attachment, so the result is detached and the XML root's layout
    * parameters are not applied.
    */
   @NonNull
   public static ActivityVoiceprintContactsConsentBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityVoiceprintContactsConsentBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // The parent is used only to build the root's layout parameters. Attaching is left to
      // addView below, so the layout root, not the parent, is what bind receives.
      View root = inflater.inflate(R.layout.activity_voiceprint_contacts_consent, parent, false);
      // Requires a non-null parent when attachToParent is true; otherwise addView throws
      // NullPointerException. If bind then fails, the root stays attached.
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

   @NonNull
   public static ActivityVoiceprintContactsConsentBinding bind(@NonNull View rootView) {
      // The body of this method is generated in a way you would not otherwise write.
      int id;
      // The local id holds the ID currently being looked up. Breaking out on a null result skips
      // the return and carries that ID to the error path.
      missingId: {
        id = R.id.ack_first;
        LinearLayout ackFirst = ViewBindings.findChildViewById(rootView, id);
        if (ackFirst == null) {
          break missingId;
        }

        id = R.id.ack_first_box;
        // findChildViewById infers the result type from the variable. A view under this ID that is
        // not a CheckBox throws ClassCastException rather than being reported as missing.
        CheckBox ackFirstBox = ViewBindings.findChildViewById(rootView, id);
        if (ackFirstBox == null) {
          break missingId;
        }

        id = R.id.ack_first_text;
        TextView ackFirstText = ViewBindings.findChildViewById(rootView, id);
        if (ackFirstText == null) {
          break missingId;
        }

        id = R.id.ack_second;
        LinearLayout ackSecond = ViewBindings.findChildViewById(rootView, id);
        if (ackSecond == null) {
          break missingId;
        }

        id = R.id.ack_second_box;
        CheckBox ackSecondBox = ViewBindings.findChildViewById(rootView, id);
        if (ackSecondBox == null) {
          break missingId;
        }

        id = R.id.ack_second_text;
        TextView ackSecondText = ViewBindings.findChildViewById(rootView, id);
        if (ackSecondText == null) {
          break missingId;
        }

        id = R.id.backBtn;
        LinearLayout backBtn = ViewBindings.findChildViewById(rootView, id);
        if (backBtn == null) {
          break missingId;
        }

        id = R.id.backdrop;
        FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
        if (backdrop == null) {
          break missingId;
        }

        id = R.id.bottom_actions;
        LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
        if (bottomActions == null) {
          break missingId;
        }

        id = R.id.btn_primary;
        TextView btnPrimary = ViewBindings.findChildViewById(rootView, id);
        if (btnPrimary == null) {
          break missingId;
        }

        id = R.id.btn_secondary;
        TextView btnSecondary = ViewBindings.findChildViewById(rootView, id);
        if (btnSecondary == null) {
          break missingId;
        }

        id = R.id.content_scroll;
        ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
        if (contentScroll == null) {
          break missingId;
        }

        // findChildViewById searches only descendants and never returns the root, so the root is
        // taken by cast instead. A root of another class throws ClassCastException before the
        // remaining lookups.
        ConstraintLayout main = (ConstraintLayout) rootView;

        id = R.id.submit_progress;
        ProgressBar submitProgress = ViewBindings.findChildViewById(rootView, id);
        if (submitProgress == null) {
          break missingId;
        }

        id = R.id.toolbar;
        ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
          break missingId;
        }

        id = R.id.tv_body;
        TextView tvBody = ViewBindings.findChildViewById(rootView, id);
        if (tvBody == null) {
          break missingId;
        }

        id = R.id.tv_privacy_link;
        TextView tvPrivacyLink = ViewBindings.findChildViewById(rootView, id);
        if (tvPrivacyLink == null) {
          break missingId;
        }

        id = R.id.tv_title;
        TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvTitle == null) {
          break missingId;
        }

        // Receives the root twice, once as rootView and once as main, so both fields refer to one
        // view.
        return new ActivityVoiceprintContactsConsentBinding((ConstraintLayout) rootView, ackFirst,
            ackFirstBox, ackFirstText, ackSecond, ackSecondBox, ackSecondText, backBtn, backdrop,
            bottomActions, btnPrimary, btnSecondary, contentScroll, main, submitProgress, toolbar,
            tvBody, tvPrivacyLink, tvTitle);
      }
      // Example: if ack_second_box is missing while earlier views are present, id is
      // R.id.ack_second_box, and the message ends with a name like package:id/ack_second_box. Any
      // later missing views go unreported.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
