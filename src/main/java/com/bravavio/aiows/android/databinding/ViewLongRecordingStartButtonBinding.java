/*
 * Binds a layout that is a single MaterialButton and exposes it twice, as the root and as
 * longRecordingStart. Both inflate overloads create the button and pass it to bind. bind checks
 * the view for null and casts it; with no child lookups, it fails only on a null or non-button
 * view.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

/**
 * Binding for {@link R.layout#view_long_recording_start_button}.
 */
public final class ViewLongRecordingStartButtonBinding implements ViewBinding {
    @NonNull
    private final MaterialButton rootView;

    /**
     * The root view; same instance.
     */
    @NonNull
    public final MaterialButton longRecordingStart;

    private ViewLongRecordingStartButtonBinding(@NonNull MaterialButton rootView,
            @NonNull MaterialButton longRecordingStart) {
        this.rootView = rootView;
        this.longRecordingStart = longRecordingStart;
    }

    @Override
    @NonNull
    public MaterialButton getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewLongRecordingStartButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewLongRecordingStartButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater returns the button itself because attachToRoot is false; attaching happens
        // below only if requested.
        View root = inflater.inflate(R.layout.view_long_recording_start_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewLongRecordingStartButtonBinding bind(@NonNull View rootView) {
        // Casting null would not fail, so this check is what stops a binding whose fields are
        // null.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Both fields receive this same cast reference, so listeners or state set through either
        // one reach a single button.
        MaterialButton longRecordingStart = (MaterialButton) rootView;
        return new ViewLongRecordingStartButtonBinding((MaterialButton) rootView, longRecordingStart);
    }
}
