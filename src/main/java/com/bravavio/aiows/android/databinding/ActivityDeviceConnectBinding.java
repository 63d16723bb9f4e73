/*
 * Holds typed references to the views of the device-connect screen layout so callers reach each
 * child without repeated lookups. Either inflate method builds the view tree from the layout
 * resource and hands its root to bind. bind resolves every child by ID and builds a binding only
 * when all of them are found; otherwise it throws. The root layout doubles as the main field, so
 * getRoot and main return the same view.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

/**
 * All fields are final and set once by the private constructor, so an instance can only come from
 * bind and never changes its views afterwards.
 */
public final class ActivityDeviceConnectBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which the ViewBinding contract requires.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout backBtn;

    @NonNull
    public final FigBackdropView backdrop;

    @NonNull
    public final ImageView ivProgressDeviceArtwork;

    @NonNull
    public final ProgressBar ivProgressIcon;

    /**
     * Not looked up by ID: bind fills it with the root view itself, so it is the same object that
     * getRoot returns.
     */
    @NonNull
    public final ConstraintLayout main;

    @NonNull
    public final LinearLayout progressContainer;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final ConstraintLayout toolbar;

    @NonNull
    public final TextView tvDeviceHint;

    @NonNull
    public final TextView tvDeviceName;

    @NonNull
    public final TextView tvDeviceStatus;

    @NonNull
    public final TextView tvPairingSteps;

    @NonNull
    public final TextView tvProgressDesc;

    @NonNull
    public final TextView tvProgressTitle;

    /**
     * Called only from bind, after every lookup has succeeded, so none of the public fields can be
     * null.
     */
    private ActivityDeviceConnectBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout backBtn,
            @NonNull FigBackdropView backdrop, @NonNull ImageView ivProgressDeviceArtwork,
            @NonNull ProgressBar ivProgressIcon, @NonNull ConstraintLayout main,
            @NonNull LinearLayout progressContainer, @NonNull TextView titleText, @NonNull ConstraintLayout toolbar,
            @NonNull TextView tvDeviceHint, @NonNull TextView tvDeviceName, @NonNull TextView tvDeviceStatus,
            @NonNull TextView tvPairingSteps, @NonNull TextView tvProgressDesc, @NonNull TextView tvProgressTitle) {
        this.rootView = rootView;
        this.backBtn = backBtn;
        this.backdrop = backdrop;
        this.ivProgressDeviceArtwork = ivProgressDeviceArtwork;
        this.ivProgressIcon = ivProgressIcon;
        this.main = main;
        this.progressContainer = progressContainer;
        this.titleText = titleText;
        this.toolbar = toolbar;
        this.tvDeviceHint = tvDeviceHint;
        this.tvDeviceName = tvDeviceName;
        this.tvDeviceStatus = tvDeviceStatus;
        this.tvPairingSteps = tvPairingSteps;
        this.tvProgressDesc = tvProgressDesc;
        this.tvProgressTitle = tvProgressTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDeviceConnectBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment; with a null parent the root's layout
        // attributes are not turned into layout params, so a caller placing the view in a
        // container must supply them.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDeviceConnectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachment off and adds the view by hand, so bind receives the
        // layout's own root rather than the parent; attachToParent set to true needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.activity_device_connect, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityDeviceConnectBinding bind(@NonNull View rootView) {
        // Looks up each required child in turn; the first missing one is reported by its ID.
        int id;
        // A labelled block: each failed lookup breaks out past the return, leaving id holding the
        // ID whose lookup failed, for the error message below.
        missingId: {
            id = R.id.backBtn;
            // findChildViewById searches the descendants of rootView, so the view may sit at any
            // depth inside the layout.
            LinearLayout backBtn = ViewBindings.findChildViewById(rootView, id);
            if (backBtn == null) {
                break missingId;
            }

            id = R.id.backdrop;
            FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
            if (backdrop == null) {
                break missingId;
            }

            id = R.id.iv_progress_device_artwork;
            ImageView ivProgressDeviceArtwork = ViewBindings.findChildViewById(rootView, id);
            if (ivProgressDeviceArtwork == null) {
                break missingId;
            }

            id = R.id.iv_progress_icon;
            ProgressBar ivProgressIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivProgressIcon == null) {
                break missingId;
            }

            // A plain cast with no lookup, so a root that is not a ConstraintLayout fails here
            // with a ClassCastException, not with the missing-view error.
            ConstraintLayout main = (ConstraintLayout) rootView;

            id = R.id.progress_container;
            LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
            if (progressContainer == null) {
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

            id = R.id.tv_device_hint;
            TextView tvDeviceHint = ViewBindings.findChildViewById(rootView, id);
            if (tvDeviceHint == null) {
                break missingId;
            }

            id = R.id.tv_device_name;
            TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
            if (tvDeviceName == null) {
                break missingId;
            }

            id = R.id.tv_device_status;
            TextView tvDeviceStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvDeviceStatus == null) {
                break missingId;
            }

            id = R.id.tv_pairing_steps;
            TextView tvPairingSteps = ViewBindings.findChildViewById(rootView, id);
            if (tvPairingSteps == null) {
                break missingId;
            }

            id = R.id.tv_progress_desc;
            TextView tvProgressDesc = ViewBindings.findChildViewById(rootView, id);
            if (tvProgressDesc == null) {
                break missingId;
            }

            id = R.id.tv_progress_title;
            TextView tvProgressTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvProgressTitle == null) {
                break missingId;
            }

            // Reached only when all thirteen lookups succeed; the root is cast again and passed as
            // both rootView and main.
            return new ActivityDeviceConnectBinding((ConstraintLayout) rootView, backBtn, backdrop,
                    ivProgressDeviceArtwork, ivProgressIcon, main, progressContainer, titleText, toolbar, tvDeviceHint,
                    tvDeviceName, tvDeviceStatus, tvPairingSteps, tvProgressDesc, tvProgressTitle);
        }
        // getResourceName returns the full package:type/entry form, so a missing tv_device_name is
        // reported as something like package:id/tv_device_name.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing rather than returning null keeps the NonNull promise of bind and of both
        // inflate methods.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
