/*
 * Binds the view_pro_device_mode layout: inflate creates the tree, and bind finds two required
 * TextViews, proModeSource and then proModeValue, under a LinearLayout root. bind fails on the
 * first of the two that is absent.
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

public final class ViewProDeviceModeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView proModeSource;

    @NonNull
    public final TextView proModeValue;

    private ViewProDeviceModeBinding(@NonNull LinearLayout rootView,
            @NonNull TextView proModeSource, @NonNull TextView proModeValue) {
        this.rootView = rootView;
        this.proModeSource = proModeSource;
        this.proModeValue = proModeValue;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewProDeviceModeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewProDeviceModeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Here parent only supplies layout params for the root. Attaching happens below when
        // attachToParent is true, and in that case parent must not be null.
        View root = inflater.inflate(R.layout.view_pro_device_mode, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewProDeviceModeBinding bind(@NonNull View rootView) {
        // Leaves the block holding the id of the first required view that is missing.
        int id;
        // proModeSource is checked first, so when both ids are missing the message names
        // proModeSource.
        missingId: {
            id = R.id.proModeSource;
            TextView proModeSource = ViewBindings.findChildViewById(rootView, id);
            if (proModeSource == null) {
                break missingId;
            }

            id = R.id.proModeValue;
            TextView proModeValue = ViewBindings.findChildViewById(rootView, id);
            if (proModeValue == null) {
                break missingId;
            }

            // rootView must be a LinearLayout, or this cast throws ClassCastException.
            return new ViewProDeviceModeBinding((LinearLayout) rootView, proModeSource,
                    proModeValue);
        }
        // Example: when only proModeValue is absent, id still holds R.id.proModeValue here, and
        // the message ends with a name of the form package:id/proModeValue.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
