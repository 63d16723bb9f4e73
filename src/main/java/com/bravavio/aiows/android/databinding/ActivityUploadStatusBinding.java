/*
 * Binds the views of layout activity_upload_status to typed, final fields. Either inflate method
 * builds the tree and passes its root to bind, which looks up each required child by ID before
 * calling the private constructor. A missing child or a non-ConstraintLayout root makes bind
 * throw, so a returned binding never holds a null field.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ActivityUploadStatusBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;

   @NonNull
   public final LinearLayout backBtn;

   @NonNull
   public final FigBackdropView backdrop;

   /**
    * Refers to the same object as rootView. bind takes it from a cast of the root rather than a
    * child lookup.
    */
   @NonNull
   public final ConstraintLayout main;

   @NonNull
   public final RecyclerView recyclerView;

   @NonNull
   public final TextView titleText;

   @NonNull
   public final ConstraintLayout toolbar;

   @NonNull
   public final TextView tvEmpty;

   private ActivityUploadStatusBinding(@NonNull ConstraintLayout rootView,
       @NonNull LinearLayout backBtn, @NonNull FigBackdropView backdrop,
       @NonNull ConstraintLayout main, @NonNull RecyclerView recyclerView,
       @NonNull TextView titleText, @NonNull ConstraintLayout toolbar, @NonNull TextView tvEmpty) {
      this.rootView = rootView;
      this.backBtn = backBtn;
      this.backdrop = backdrop;
      this.main = main;
      this.recyclerView = recyclerView;
      this.titleText = titleText;
      this.toolbar = toolbar;
      this.tvEmpty = tvEmpty;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static ActivityUploadStatusBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityUploadStatusBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflates without attaching, so the layout root is returned even when a parent is given. A
      // null parent combined with attachToParent true fails at addView.
      View root = inflater.inflate(R.layout.activity_upload_status, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

   @NonNull
   public static ActivityUploadStatusBinding bind(@NonNull View rootView) {
      // The body of this method is generated in a way you would not otherwise write.
      int id;
      // The local id tracks the lookup in progress. A null result breaks out of this block so the
      // failing ID reaches the error message below.
      missingId: {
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

        // The root is cast rather than searched for, because findChildViewById looks only at
        // descendants. A root of another class throws ClassCastException here.
        ConstraintLayout main = (ConstraintLayout) rootView;

        id = R.id.recycler_view;
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView == null) {
          break missingId;
        }

        id = R.id.titleText;
        TextView titleText = ViewBindings.findChildViewById(rootView, id);
        if (titleText == null) {
          break missingId;
        }

        id = R.id.toolbar;
        ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
          break missingId;
        }

        id = R.id.tv_empty;
        TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvEmpty == null) {
          break missingId;
        }

        return new ActivityUploadStatusBinding((ConstraintLayout) rootView, backBtn, backdrop, main,
            recyclerView, titleText, toolbar, tvEmpty);
      }
      // Example: if tv_empty is missing, id is still R.id.tv_empty, and the message ends with a
      // name like package:id/tv_empty. Only the first missing view in lookup order is named.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
