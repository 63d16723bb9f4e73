/*
 * Binds the filter chip layout, whose root is a single TextView, so bind only checks for null and
 * casts it; filterChipText and rootView are the same view.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.bravavio.aiows.android.R;

/**
 * 筛选条芯片 (`R.layout.item_fig_filter_chip` → {@link TextView}):
 * 文本即根元素（无子容器）。
 */
public final class ItemFigFilterChipBinding implements ViewBinding {
    private final TextView rootView;
    public final TextView filterChipText;
    private ItemFigFilterChipBinding(TextView rootView, TextView filterChipText) {
        this.rootView = rootView;
        this.filterChipText = filterChipText;
    }

    @Override
    public TextView getRoot() {
        return rootView;
    }

    public static ItemFigFilterChipBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemFigFilterChipBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attachment is left to the addView below, so the layout params still come from parent.
        View root = inflater.inflate(R.layout.item_fig_filter_chip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemFigFilterChipBinding bind(View rootView) {
        // With no child lookup here, this explicit check is what rejects a null view, with the
        // message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // A root that is not a TextView throws ClassCastException.
        TextView filterChipText = (TextView) rootView;
        return new ItemFigFilterChipBinding((TextView) rootView, filterChipText);
    }
}
