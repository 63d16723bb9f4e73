/*
 * Binds the chat history search result row, a ConstraintLayout root with meta, title and snippet
 * text views, to typed final fields. Inflation always goes through bind, which requires all three
 * text views and throws if any is absent. searchItemRoot and rootView end up as the same
 * ConstraintLayout.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * 历史搜索结果行 (`R.layout.item_fig_chat_history_search` → {@link ConstraintLayout}):
 * 元信息 `searchItemMeta`、标题 `searchItemTitle`、`searchItemSnippet` 摘要。
 */
public final class ItemFigChatHistorySearchBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final TextView searchItemMeta;
    public final ConstraintLayout searchItemRoot;
    public final TextView searchItemSnippet;
    public final TextView searchItemTitle;
    private ItemFigChatHistorySearchBinding(ConstraintLayout rootView, TextView searchItemMeta,
            ConstraintLayout searchItemRoot, TextView searchItemSnippet, TextView searchItemTitle) {
        this.rootView = rootView;
        this.searchItemMeta = searchItemMeta;
        this.searchItemRoot = searchItemRoot;
        this.searchItemSnippet = searchItemSnippet;
        this.searchItemTitle = searchItemTitle;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ItemFigChatHistorySearchBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemFigChatHistorySearchBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is given so the inflater can build layout params that fit it, while
        // attachToRoot stays false. Attaching is done by the addView below, and only when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.item_fig_chat_history_search, parent, false);
        // attachToParent true needs a non-null parent; the one-argument inflate passes null
        // together with false.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemFigChatHistorySearchBinding bind(View rootView) {
        int id;
        missingId:
        {
            // Lookups run meta, snippet, title; when several are absent, only the first in this
            // order is named in the exception.
            id = R.id.searchItemMeta;
            TextView searchItemMeta = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (searchItemMeta == null) {
                break missingId;
            }
            ConstraintLayout searchItemRoot = (ConstraintLayout) rootView;
            id = R.id.searchItemSnippet;
            TextView searchItemSnippet = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (searchItemSnippet == null) {
                break missingId;
            }
            id = R.id.searchItemTitle;
            TextView searchItemTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (searchItemTitle == null) {
                break missingId;
            }
            return new ItemFigChatHistorySearchBinding((ConstraintLayout) rootView, searchItemMeta,
                    searchItemRoot, searchItemSnippet, searchItemTitle);
        }
        // getResourceName turns the failing id into package:type/entry form, so a missing snippet
        // gives a message ending in id/searchItemSnippet.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
