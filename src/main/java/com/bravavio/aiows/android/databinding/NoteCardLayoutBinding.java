/*
 * Binds note_card_layout: a LinearLayout root holding five ImageViews, two TextViews and a nested
 * LinearLayout (notePanel). inflate builds the tree and passes it to bind. bind resolves all eight
 * ids in a fixed order and builds the binding only when each one is found; the first missing id is
 * reported through a NullPointerException naming its resource. Fields are final and set once by
 * the private constructor, so a binding stays tied to one inflated view.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class NoteCardLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView chatCopyBtn;

    @NonNull
    public final ImageView copyBtn;

    @NonNull
    public final ImageView finishBtn;

    @NonNull
    public final ImageView leftImg;

    @NonNull
    public final TextView noteContent;

    /**
     * A LinearLayout inside the root, distinct from rootView. Its lookup is cast to LinearLayout.
     */
    @NonNull
    public final LinearLayout notePanel;

    @NonNull
    public final TextView noteTitle;

    @NonNull
    public final ImageView shareBtn;

    /**
     * The parameter order matches the lookup order in bind.
     */
    private NoteCardLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView chatCopyBtn,
            @NonNull ImageView copyBtn, @NonNull ImageView finishBtn, @NonNull ImageView leftImg,
            @NonNull TextView noteContent, @NonNull LinearLayout notePanel,
            @NonNull TextView noteTitle, @NonNull ImageView shareBtn) {
        this.rootView = rootView;
        this.chatCopyBtn = chatCopyBtn;
        this.copyBtn = copyBtn;
        this.finishBtn = finishBtn;
        this.leftImg = leftImg;
        this.noteContent = noteContent;
        this.notePanel = notePanel;
        this.noteTitle = noteTitle;
        this.shareBtn = shareBtn;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NoteCardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NoteCardLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Keeping attachToRoot false makes the inflater return the card root rather than parent.
        // Attaching is done by addView below, which needs parent to be non-null.
        View root = inflater.inflate(R.layout.note_card_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NoteCardLayoutBinding bind(@NonNull View rootView) {
        // Look up each required child; the first missing one is reported by its id.
        int id;
        // The ids mix styles (chat_copy_btn, leftImg, notePanel), and the lookups use them as
        // declared. If copy_btn and share_btn are both absent, the break at copy_btn fires first,
        // so the message names copy_btn and share_btn is never checked.
        missingId: {
            id = R.id.chat_copy_btn;
            ImageView chatCopyBtn = ViewBindings.findChildViewById(rootView, id);
            if (chatCopyBtn == null) {
                break missingId;
            }

            id = R.id.copy_btn;
            ImageView copyBtn = ViewBindings.findChildViewById(rootView, id);
            if (copyBtn == null) {
                break missingId;
            }

            id = R.id.finish_btn;
            ImageView finishBtn = ViewBindings.findChildViewById(rootView, id);
            if (finishBtn == null) {
                break missingId;
            }

            id = R.id.leftImg;
            ImageView leftImg = ViewBindings.findChildViewById(rootView, id);
            if (leftImg == null) {
                break missingId;
            }

            id = R.id.note_content;
            TextView noteContent = ViewBindings.findChildViewById(rootView, id);
            if (noteContent == null) {
                break missingId;
            }

            id = R.id.notePanel;
            // Typed LinearLayout, so a view with id notePanel of another class throws
            // ClassCastException here.
            LinearLayout notePanel = ViewBindings.findChildViewById(rootView, id);
            if (notePanel == null) {
                break missingId;
            }

            id = R.id.note_title;
            TextView noteTitle = ViewBindings.findChildViewById(rootView, id);
            if (noteTitle == null) {
                break missingId;
            }

            id = R.id.share_btn;
            ImageView shareBtn = ViewBindings.findChildViewById(rootView, id);
            if (shareBtn == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws.
            return new NoteCardLayoutBinding((LinearLayout) rootView, chatCopyBtn, copyBtn,
                    finishBtn, leftImg, noteContent, notePanel, noteTitle, shareBtn);
        }
        // Converts the id left by the break into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
