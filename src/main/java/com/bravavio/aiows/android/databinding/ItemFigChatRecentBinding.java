/*
 * Binds the recent chat item layout, a ConstraintLayout root with an active icon and title, source
 * and date text views, to typed final fields. bind checks four children by id in field order and
 * stops at the first one absent, reporting its resource name in a NullPointerException. Both
 * inflate overloads end in bind. The root is stored twice, as rootView and as recentItemRoot.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * 最近项 (`R.layout.item_fig_chat_recent` → {@link ConstraintLayout}):
 * `recentItemActiveIcon` + 标题 `recentItemTitle` + `recentItemSource` + `recentItemDate`。
 */
public final class ItemFigChatRecentBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final ImageView recentItemActiveIcon;
    public final TextView recentItemDate;
    public final ConstraintLayout recentItemRoot;
    public final TextView recentItemSource;
    public final TextView recentItemTitle;
    /**
     * Private, so instances come only from bind, which ensures every argument is non-null.
     */
    private ItemFigChatRecentBinding(ConstraintLayout rootView, ImageView recentItemActiveIcon,
            TextView recentItemDate, ConstraintLayout recentItemRoot, TextView recentItemSource,
            TextView recentItemTitle) {
        this.rootView = rootView;
        this.recentItemActiveIcon = recentItemActiveIcon;
        this.recentItemDate = recentItemDate;
        this.recentItemRoot = recentItemRoot;
        this.recentItemSource = recentItemSource;
        this.recentItemTitle = recentItemTitle;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ItemFigChatRecentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemFigChatRecentBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates against parent only for its layout params; the root is added to parent below
        // when requested.
        View root = inflater.inflate(R.layout.item_fig_chat_recent, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemFigChatRecentBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.recentItemActiveIcon;
            ImageView recentItemActiveIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (recentItemActiveIcon == null) {
                break missingId;
            }
            id = R.id.recentItemDate;
            TextView recentItemDate = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (recentItemDate == null) {
                break missingId;
            }
            // The root cast happens only after the icon and date are found. With a missing icon,
            // its NullPointerException is thrown before any ClassCastException that a wrong root
            // type would cause.
            ConstraintLayout recentItemRoot = (ConstraintLayout) rootView;
            id = R.id.recentItemSource;
            TextView recentItemSource = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (recentItemSource == null) {
                break missingId;
            }
            id = R.id.recentItemTitle;
            TextView recentItemTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (recentItemTitle == null) {
                break missingId;
            }
            return new ItemFigChatRecentBinding((ConstraintLayout) rootView,
                    recentItemActiveIcon, recentItemDate, recentItemRoot, recentItemSource,
                    recentItemTitle);
        }
        // Reached only by a break, with id set to the last lookup tried. For example, icon, date
        // and source found but no title gives id R.id.recentItemTitle.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
