/*
 * Binds the dialog choice layout, whose root is itself a MaterialRadioButton with no container, so
 * bind does no child lookup and simply casts the given view.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.bravavio.aiows.android.R;

/**
 * 弹窗单选项 (`R.layout.item_fig_dialog_choice` → {@link MaterialRadioButton}):
 * 根本身即 radio button（无容器）。
 */
public final class ItemFigDialogChoiceBinding implements ViewBinding {
    private final MaterialRadioButton rootView;
    public final MaterialRadioButton choiceButton;
    private ItemFigDialogChoiceBinding(MaterialRadioButton rootView,
            MaterialRadioButton choiceButton) {
        this.rootView = rootView;
        this.choiceButton = choiceButton;
    }

    @Override
    public MaterialRadioButton getRoot() {
        return rootView;
    }

    public static ItemFigDialogChoiceBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemFigDialogChoiceBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attaching happens only through the addView below, when attachToParent is true.
        View root = inflater.inflate(R.layout.item_fig_dialog_choice, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemFigDialogChoiceBinding bind(View rootView) {
        // With no child lookup, nothing else would reject null, so this check throws with the
        // message rootView before the cast.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // choiceButton and rootView are the same view; a root of another type throws
        // ClassCastException here.
        MaterialRadioButton choiceButton = (MaterialRadioButton) rootView;
        return new ItemFigDialogChoiceBinding((MaterialRadioButton) rootView, choiceButton);
    }
}
