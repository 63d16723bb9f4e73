/*
 * Binds the canvas suggestion card layout, whose root is a LinearLayout holding an icon and a
 * title, to typed final view references. Both inflate overloads inflate that layout and pass its
 * root to bind, which finds each child by id and builds the instance through the private
 * constructor. bind also accepts a view inflated elsewhere. The references are fixed at
 * construction and nothing else is stored.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * 画布页建议卡片 (`R.layout.item_fig_canvas_suggestion` → {@link LinearLayout}):
 * 图标 `canvasSugIcon` + 标题 `canvasSugTitle`。
 */
public final class ItemFigCanvasSuggestionBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView canvasSugIcon;
    public final LinearLayout canvasSugRoot;
    public final TextView canvasSugTitle;
    private ItemFigCanvasSuggestionBinding(LinearLayout rootView, ImageView canvasSugIcon,
            LinearLayout canvasSugRoot, TextView canvasSugTitle) {
        this.rootView = rootView;
        this.canvasSugIcon = canvasSugIcon;
        this.canvasSugRoot = canvasSugRoot;
        this.canvasSugTitle = canvasSugTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemFigCanvasSuggestionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemFigCanvasSuggestionBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_fig_canvas_suggestion, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemFigCanvasSuggestionBinding bind(View rootView) {
        int id;
        // Every lookup writes its id before searching, so a break out of this labeled block leaves
        // id holding the child that was not found. With the icon present but the title absent, id
        // ends as R.id.canvasSugTitle.
        missingId:
        {
            id = R.id.canvasSugIcon;
            ImageView canvasSugIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (canvasSugIcon == null) {
                break missingId;
            }
            // The root is taken by cast, not by lookup, because findChildViewById searches only
            // the root's children. A root that is not a LinearLayout throws ClassCastException
            // here.
            LinearLayout canvasSugRoot = (LinearLayout) rootView;
            id = R.id.canvasSugTitle;
            TextView canvasSugTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (canvasSugTitle == null) {
                break missingId;
            }
            return new ItemFigCanvasSuggestionBinding((LinearLayout) rootView, canvasSugIcon, canvasSugRoot, canvasSugTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
