/*
 * Binds popup_ai_feedback_issue, whose LinearLayout root is also exposed as aiFeedbackIssueList.
 * No child lookup happens: bind only null-checks the view and casts it.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bravavio.aiows.android.R;

public final class PopupAiFeedbackIssueBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Refers to the same object as rootView, since bind passes the root for both arguments.
     * Changes made through either field affect one view.
     */
    @NonNull
    public final LinearLayout aiFeedbackIssueList;

    private PopupAiFeedbackIssueBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout aiFeedbackIssueList) {
        this.rootView = rootView;
        this.aiFeedbackIssueList = aiFeedbackIssueList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PopupAiFeedbackIssueBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PopupAiFeedbackIssueBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.popup_ai_feedback_issue, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PopupAiFeedbackIssueBinding bind(@NonNull View rootView) {
        // Rejects a null view up front with the message rootView. Without this check, a null would
        // pass the cast and be stored.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the root is not a LinearLayout.
        return new PopupAiFeedbackIssueBinding((LinearLayout) rootView,
            (LinearLayout) rootView);
    }
}
