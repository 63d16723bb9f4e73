/*
 * Binds the views of layout activity_trash to typed, final fields so callers can use them without
 * calling findViewById themselves. Either inflate method builds the view tree, may add it to a
 * parent, and passes the root to bind. bind finds every required child by ID and passes them all
 * to the private constructor. Instances share no state, and each one only refers to views in the
 * tree it was bound to. If a child is missing, or the root is not a ConstraintLayout, bind throws
 * and returns nothing, so any binding it does return has all of its fields set.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;
import com.bravavio.aiows.android.home.multiselect.CloudBatchStatusView;

public final class ActivityTrashBinding implements ViewBinding {
   /**
    * Root of the bound tree. bind fills this field and trashRoot from the same cast of the root
    * view, so both refer to one object.
    */
   @NonNull
   private final ConstraintLayout rootView;

   @NonNull
   public final CloudBatchStatusView cloudBatchStatus;

   @NonNull
   public final FrameLayout homeDeleteRecoveryContainer;

   @NonNull
   public final FrameLayout trashBackButton;

   @NonNull
   public final FigBackdropView trashBackdrop;

   @NonNull
   public final ImageButton trashBatchHistory;

   @NonNull
   public final LinearLayout trashBulkBar;

   @NonNull
   public final LinearLayout trashBulkPurge;

   @NonNull
   public final TextView trashBulkPurgeLabel;

   @NonNull
   public final LinearLayout trashBulkRestore;

   @NonNull
   public final TextView trashBulkRestoreLabel;

   @NonNull
   public final TextView trashCancelEdit;

   @NonNull
   public final TextView trashEditAction;

   @NonNull
   public final TextView trashHint;

   @NonNull
   public final TextView trashHintDetail;

   @NonNull
   public final RecyclerView trashList;

   @NonNull
   public final LinearLayout trashNotice;

   @NonNull
   public final LinearLayout trashRecoveryBar;

   @NonNull
   public final TextView trashRecoveryMessage;

   @NonNull
   public final Button trashRetry;

   /**
    * Same instance as rootView, not a child of it. bind gets it by casting the root instead of
    * searching for it, so it needs no null check, and either reference can be used.
    */
   @NonNull
   public final ConstraintLayout trashRoot;

   @NonNull
   public final TextView trashTabAudio;

   @NonNull
   public final TextView trashTabChat;

   @NonNull
   public final LinearLayout trashTabGroup;

   @NonNull
   public final TextView trashTitle;

   @NonNull
   public final ConstraintLayout trashToolbar;

   /**
    * Private, so instances come only from bind, which has already checked every argument against
    * null. The constructor just stores the references and does not create, copy or change any
    * view.
    */
   private ActivityTrashBinding(@NonNull ConstraintLayout rootView,
       @NonNull CloudBatchStatusView cloudBatchStatus,
       @NonNull FrameLayout homeDeleteRecoveryContainer, @NonNull FrameLayout trashBackButton,
       @NonNull FigBackdropView trashBackdrop, @NonNull ImageButton trashBatchHistory,
       @NonNull LinearLayout trashBulkBar, @NonNull LinearLayout trashBulkPurge,
       @NonNull TextView trashBulkPurgeLabel, @NonNull LinearLayout trashBulkRestore,
       @NonNull TextView trashBulkRestoreLabel, @NonNull TextView trashCancelEdit,
       @NonNull TextView trashEditAction, @NonNull TextView trashHint,
       @NonNull TextView trashHintDetail, @NonNull RecyclerView trashList,
       @NonNull LinearLayout trashNotice, @NonNull LinearLayout trashRecoveryBar,
       @NonNull TextView trashRecoveryMessage, @NonNull Button trashRetry,
       @NonNull ConstraintLayout trashRoot, @NonNull TextView trashTabAudio,
       @NonNull TextView trashTabChat, @NonNull LinearLayout trashTabGroup,
       @NonNull TextView trashTitle, @NonNull ConstraintLayout trashToolbar) {
      this.rootView = rootView;
      this.cloudBatchStatus = cloudBatchStatus;
      this.homeDeleteRecoveryContainer = homeDeleteRecoveryContainer;
      this.trashBackButton = trashBackButton;
      this.trashBackdrop = trashBackdrop;
      this.trashBatchHistory = trashBatchHistory;
      this.trashBulkBar = trashBulkBar;
      this.trashBulkPurge = trashBulkPurge;
      this.trashBulkPurgeLabel = trashBulkPurgeLabel;
      this.trashBulkRestore = trashBulkRestore;
      this.trashBulkRestoreLabel = trashBulkRestoreLabel;
      this.trashCancelEdit = trashCancelEdit;
      this.trashEditAction = trashEditAction;
      this.trashHint = trashHint;
      this.trashHintDetail = trashHintDetail;
      this.trashList = trashList;
      this.trashNotice = trashNotice;
      this.trashRecoveryBar = trashRecoveryBar;
      this.trashRecoveryMessage = trashRecoveryMessage;
      this.trashRetry = trashRetry;
      this.trashRoot = trashRoot;
      this.trashTabAudio = trashTabAudio;
      this.trashTabChat = trashTabChat;
      this.trashTabGroup = trashTabGroup;
      this.trashTitle = trashTitle;
      this.trashToolbar = trashToolbar;
   }

   /**
    * Returns the ConstraintLayout that bind received. The narrower return type means callers need
    * no cast.
    */
   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return rootView;
   }

   /**
    * Passes a null parent, so the returned root is detached. Layout parameters declared on the XML
    * root are not applied until the view is added somewhere.
    */
   @NonNull
   public static ActivityTrashBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityTrashBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // The parent is passed only so the inflater can build layout parameters for the root.
      // Attachment is always false here, because attaching inside the inflater would return the
      // parent instead of the layout root, and bind needs the layout root.
      View root = inflater.inflate(R.layout.activity_trash, parent, false);
      // If attachToParent is true and parent is null, addView throws NullPointerException. Callers
      // asking for attachment must pass a parent.
      if (attachToParent) {
        parent.addView(root);
      }
      // bind runs after addView, so if a required view is missing, the exception is thrown with
      // the root already attached to the parent.
      return bind(root);
    }

   /**
    * Looks up the fields in a fixed order and returns once all of them are found. The local id
    * always holds the ID of the lookup in progress, so when a lookup returns null, breaking out of
    * the labeled block leaves that ID available for the error message.
    */
   @NonNull
   public static ActivityTrashBinding bind(@NonNull View rootView) {
      // The body of this method is generated in a way you would not otherwise write.
      int id;
      // Every break skips the return at the end of this block and falls through to the error path.
      // The block cannot end any other way, because its last statement is a return.
      missingId: {
        id = R.id.cloud_batch_status;
        // findChildViewById searches only the descendants of rootView, never the root itself. The
        // result type comes from the variable, so a view of a different class under this ID throws
        // ClassCastException instead of being reported as missing.
        CloudBatchStatusView cloudBatchStatus = ViewBindings.findChildViewById(rootView, id);
        if (cloudBatchStatus == null) {
          break missingId;
        }

        id = R.id.homeDeleteRecoveryContainer;
        FrameLayout homeDeleteRecoveryContainer = ViewBindings.findChildViewById(rootView, id);
        if (homeDeleteRecoveryContainer == null) {
          break missingId;
        }

        id = R.id.trashBackButton;
        FrameLayout trashBackButton = ViewBindings.findChildViewById(rootView, id);
        if (trashBackButton == null) {
          break missingId;
        }

        id = R.id.trashBackdrop;
        FigBackdropView trashBackdrop = ViewBindings.findChildViewById(rootView, id);
        if (trashBackdrop == null) {
          break missingId;
        }

        id = R.id.trashBatchHistory;
        ImageButton trashBatchHistory = ViewBindings.findChildViewById(rootView, id);
        if (trashBatchHistory == null) {
          break missingId;
        }

        id = R.id.trashBulkBar;
        LinearLayout trashBulkBar = ViewBindings.findChildViewById(rootView, id);
        if (trashBulkBar == null) {
          break missingId;
        }

        id = R.id.trashBulkPurge;
        LinearLayout trashBulkPurge = ViewBindings.findChildViewById(rootView, id);
        if (trashBulkPurge == null) {
          break missingId;
        }

        id = R.id.trashBulkPurgeLabel;
        TextView trashBulkPurgeLabel = ViewBindings.findChildViewById(rootView, id);
        if (trashBulkPurgeLabel == null) {
          break missingId;
        }

        id = R.id.trashBulkRestore;
        LinearLayout trashBulkRestore = ViewBindings.findChildViewById(rootView, id);
        if (trashBulkRestore == null) {
          break missingId;
        }

        id = R.id.trashBulkRestoreLabel;
        TextView trashBulkRestoreLabel = ViewBindings.findChildViewById(rootView, id);
        if (trashBulkRestoreLabel == null) {
          break missingId;
        }

        id = R.id.trashCancelEdit;
        TextView trashCancelEdit = ViewBindings.findChildViewById(rootView, id);
        if (trashCancelEdit == null) {
          break missingId;
        }

        id = R.id.trashEditAction;
        TextView trashEditAction = ViewBindings.findChildViewById(rootView, id);
        if (trashEditAction == null) {
          break missingId;
        }

        id = R.id.trashHint;
        TextView trashHint = ViewBindings.findChildViewById(rootView, id);
        if (trashHint == null) {
          break missingId;
        }

        id = R.id.trashHintDetail;
        TextView trashHintDetail = ViewBindings.findChildViewById(rootView, id);
        if (trashHintDetail == null) {
          break missingId;
        }

        id = R.id.trashList;
        RecyclerView trashList = ViewBindings.findChildViewById(rootView, id);
        if (trashList == null) {
          break missingId;
        }

        id = R.id.trashNotice;
        LinearLayout trashNotice = ViewBindings.findChildViewById(rootView, id);
        if (trashNotice == null) {
          break missingId;
        }

        id = R.id.trashRecoveryBar;
        LinearLayout trashRecoveryBar = ViewBindings.findChildViewById(rootView, id);
        if (trashRecoveryBar == null) {
          break missingId;
        }

        id = R.id.trashRecoveryMessage;
        TextView trashRecoveryMessage = ViewBindings.findChildViewById(rootView, id);
        if (trashRecoveryMessage == null) {
          break missingId;
        }

        id = R.id.trashRetry;
        Button trashRetry = ViewBindings.findChildViewById(rootView, id);
        if (trashRetry == null) {
          break missingId;
        }

        // This field is the root itself, so it comes from a cast rather than a child search, and
        // no null check applies. A root of any other class throws ClassCastException here, before
        // the lookups that follow.
        ConstraintLayout trashRoot = (ConstraintLayout) rootView;

        id = R.id.trashTabAudio;
        TextView trashTabAudio = ViewBindings.findChildViewById(rootView, id);
        if (trashTabAudio == null) {
          break missingId;
        }

        id = R.id.trashTabChat;
        TextView trashTabChat = ViewBindings.findChildViewById(rootView, id);
        if (trashTabChat == null) {
          break missingId;
        }

        id = R.id.trashTabGroup;
        LinearLayout trashTabGroup = ViewBindings.findChildViewById(rootView, id);
        if (trashTabGroup == null) {
          break missingId;
        }

        id = R.id.trashTitle;
        TextView trashTitle = ViewBindings.findChildViewById(rootView, id);
        if (trashTitle == null) {
          break missingId;
        }

        id = R.id.trashToolbar;
        ConstraintLayout trashToolbar = ViewBindings.findChildViewById(rootView, id);
        if (trashToolbar == null) {
          break missingId;
        }

        // The cast repeats the earlier one on the same object, so rootView and trashRoot end up
        // identical.
        return new ActivityTrashBinding((ConstraintLayout) rootView, cloudBatchStatus,
            homeDeleteRecoveryContainer, trashBackButton, trashBackdrop, trashBatchHistory,
            trashBulkBar, trashBulkPurge, trashBulkPurgeLabel, trashBulkRestore,
            trashBulkRestoreLabel, trashCancelEdit, trashEditAction, trashHint, trashHintDetail,
            trashList, trashNotice, trashRecoveryBar, trashRecoveryMessage, trashRetry, trashRoot,
            trashTabAudio, trashTabChat, trashTabGroup, trashTitle, trashToolbar);
      }
      // Example: if trashBackdrop is absent, id still equals R.id.trashBackdrop. getResourceName
      // then returns a name of the form package:id/trashBackdrop, which is added to the end of the
      // message. Checks run in field order, so when several views are missing, only the first one
      // is reported.
      String missingId = rootView.getResources().getResourceName(id);
      // No binding is built on this path, so callers get the exception rather than an object with
      // null fields.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
