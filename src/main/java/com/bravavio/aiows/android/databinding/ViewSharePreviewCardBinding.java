/*
 * Binds the view_share_preview_card layout: bind finds three required TextViews, body, heading and
 * label in that order. It exposes the LinearLayout root twice, once through getRoot and once as
 * sharePreviewRoot. inflate builds the tree and hands its root to bind, and a missing TextView
 * stops bind with a NullPointerException that names it.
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

public final class ViewSharePreviewCardBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView sharePreviewBody;

    @NonNull
    public final TextView sharePreviewHeading;

    @NonNull
    public final TextView sharePreviewLabel;

    /**
     * Holds the same object as rootView. It is taken from the root rather than looked up by id, so
     * it can never be the view reported as missing.
     */
    @NonNull
    public final LinearLayout sharePreviewRoot;

    private ViewSharePreviewCardBinding(@NonNull LinearLayout rootView,
            @NonNull TextView sharePreviewBody, @NonNull TextView sharePreviewHeading,
            @NonNull TextView sharePreviewLabel, @NonNull LinearLayout sharePreviewRoot) {
        this.rootView = rootView;
        this.sharePreviewBody = sharePreviewBody;
        this.sharePreviewHeading = sharePreviewHeading;
        this.sharePreviewLabel = sharePreviewLabel;
        this.sharePreviewRoot = sharePreviewRoot;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewSharePreviewCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewSharePreviewCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Here parent only supplies layout params. Attaching is done below, and it then requires a
        // non-null parent.
        View root = inflater.inflate(R.layout.view_share_preview_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewSharePreviewCardBinding bind(@NonNull View rootView) {
        // Leaves the block holding the id of the first required view that is missing.
        int id;
        // Only the three TextView ids are checked here; the root needs no lookup.
        missingId: {
            id = R.id.sharePreviewBody;
            TextView sharePreviewBody = ViewBindings.findChildViewById(rootView, id);
            if (sharePreviewBody == null) {
                break missingId;
            }

            id = R.id.sharePreviewHeading;
            TextView sharePreviewHeading = ViewBindings.findChildViewById(rootView, id);
            if (sharePreviewHeading == null) {
                break missingId;
            }

            id = R.id.sharePreviewLabel;
            TextView sharePreviewLabel = ViewBindings.findChildViewById(rootView, id);
            if (sharePreviewLabel == null) {
                break missingId;
            }

            // sharePreviewRoot is taken from rootView directly rather than searched for among the
            // children. This cast, like the one on the next line, throws ClassCastException if the
            // root is not a LinearLayout.
            LinearLayout sharePreviewRoot = (LinearLayout) rootView;

            return new ViewSharePreviewCardBinding((LinearLayout) rootView, sharePreviewBody,
                    sharePreviewHeading, sharePreviewLabel, sharePreviewRoot);
        }
        // Example: if the body is found but the heading is missing, the message names
        // sharePreviewHeading, and sharePreviewLabel is never checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
