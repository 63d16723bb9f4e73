/*
 * Binds a layout made of a single MaterialButton, so the binding holds only the root. The inflate
 * overloads create the button and pass it to bind, which checks it for null and casts it; there
 * are no child lookups that could fail.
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
 * Binding for {@link R.layout#view_long_recording_parts_button}.
 */
public final class ViewLongRecordingPartsButtonBinding implements ViewBinding {
    @NonNull
    private final MaterialButton rootView;

    private ViewLongRecordingPartsButtonBinding(@NonNull MaterialButton rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public MaterialButton getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewLongRecordingPartsButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewLongRecordingPartsButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflater returns the button itself; it is added to the
        // parent below only when asked.
        View root = inflater.inflate(R.layout.view_long_recording_parts_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewLongRecordingPartsButtonBinding bind(@NonNull View rootView) {
        // Casting null would succeed, so without this check bind would build a binding with a null
        // root.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the view is not a MaterialButton.
        return new ViewLongRecordingPartsButtonBinding((MaterialButton) rootView);
    }
}
