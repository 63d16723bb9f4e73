/*
 * Binds the fact card layout, whose LinearLayout root is also exposed as factCard, to its time,
 * text and subtitle views. bind casts the root first and then requires the subtitle, text and time
 * children in that order. It throws a NullPointerException that names the first absent one.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * 事实卡片 (`R.layout.item_fig_fact` → {@link LinearLayout}，根即 `factCard`):
 * 时间戳 `factTime` / 主文 `factText` / 副标题 `factSubtitle`。
 */
public final class ItemFigFactBinding implements ViewBinding {
    private final LinearLayout rootView;
    /**
     * The same object as rootView, read by cast because a root cannot be found by
     * findChildViewById.
     */
    public final LinearLayout factCard;
    public final TextView factSubtitle;
    public final TextView factText;
    public final TextView factTime;
    private ItemFigFactBinding(LinearLayout rootView, LinearLayout factCard, TextView factSubtitle,
            TextView factText, TextView factTime) {
        this.rootView = rootView;
        this.factCard = factCard;
        this.factSubtitle = factSubtitle;
        this.factText = factText;
        this.factTime = factTime;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemFigFactBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent with attach false gives the root parent-specific layout params; the explicit
     * addView then attaches it.
     */
    public static ItemFigFactBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_fig_fact, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemFigFactBinding bind(View rootView) {
        int id;
        missingId:
        {
            // Casting before any lookup means a root of the wrong type fails with
            // ClassCastException even when children are missing.
            LinearLayout factCard = (LinearLayout) rootView;
            id = R.id.factSubtitle;
            TextView factSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (factSubtitle == null) {
                break missingId;
            }
            id = R.id.factText;
            TextView factText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (factText == null) {
                break missingId;
            }
            id = R.id.factTime;
            TextView factTime = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (factTime == null) {
                break missingId;
            }
            return new ItemFigFactBinding((LinearLayout) rootView, factCard, factSubtitle, factText,
                    factTime);
        }
        // For example, subtitle and text found but no time: id stays R.id.factTime and the message
        // names that id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
