/*
 * Binds the review-batch actions layout: a LinearLayout root holding three MaterialButtons for
 * continuing all, dismissing the batch and deferring. Inflating creates the root and passes it to
 * bind. bind finds the buttons by ID in order, stops at the first missing one with an exception
 * naming it, and otherwise builds the binding with the root cast to LinearLayout.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

/**
 * Binding for {@link R.layout#view_long_recording_review_actions}: review-batch actions.
 */
public final class ViewLongRecordingReviewActionsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton continueAll;

    @NonNull
    public final MaterialButton dismissBatch;

    @NonNull
    public final MaterialButton later;

    private ViewLongRecordingReviewActionsBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton continueAll, @NonNull MaterialButton dismissBatch,
            @NonNull MaterialButton later) {
        this.rootView = rootView;
        this.continueAll = continueAll;
        this.dismissBatch = dismissBatch;
        this.later = later;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewLongRecordingReviewActionsBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflation with no parent; the caller must add the root to a hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewLongRecordingReviewActionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false gives the root layout params for parent while
        // returning the root itself.
        View root = inflater.inflate(R.layout.view_long_recording_review_actions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewLongRecordingReviewActionsBinding bind(@NonNull View rootView) {
        // Tracks the lookup in progress so the throw below can name the one that failed.
        int id;
        missingId:
        {
            id = R.id.continue_all;
            MaterialButton continueAll = ViewBindings.findChildViewById(rootView, id);
            if (continueAll == null) {
                break missingId;
            }

            id = R.id.dismiss_batch;
            MaterialButton dismissBatch = ViewBindings.findChildViewById(rootView, id);
            if (dismissBatch == null) {
                break missingId;
            }

            // Last lookup; if continue_all and dismiss_batch were found but later is not, id is
            // R.id.later when the block is left.
            id = R.id.later;
            MaterialButton later = ViewBindings.findChildViewById(rootView, id);
            if (later == null) {
                break missingId;
            }

            // The cast assumes this layout's root; any other view type throws ClassCastException.
            return new ViewLongRecordingReviewActionsBinding((LinearLayout) rootView, continueAll,
                    dismissBatch, later);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
