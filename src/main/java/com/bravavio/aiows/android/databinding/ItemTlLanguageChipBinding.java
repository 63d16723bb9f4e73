/*
 * Binds item_tl_language_chip, a layout whose root is itself a TextView, so the binding has no
 * child fields and getRoot is the only handle to the view.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bravavio.aiows.android.R;

public final class ItemTlLanguageChipBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    private ItemTlLanguageChipBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTlLanguageChipBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTlLanguageChipBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, parent must be non-null.
        View root = inflater.inflate(R.layout.item_tl_language_chip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTlLanguageChipBinding bind(@NonNull View rootView) {
        // Explicit null check despite @NonNull, since the annotation is not enforced at run time.
        // The exception message is just the parameter name.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the root view is not a TextView.
        return new ItemTlLanguageChipBinding((TextView) rootView);
    }
}
