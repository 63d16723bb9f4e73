/*
 * Gives typed access to the views of the activity_first_install_welcome layout, a tree with a
 * scrolling content area and a bottom area holding a continue button. inflate expands the layout
 * and passes the root to bind. bind looks up each required child in order, throwing a
 * NullPointerException with the first missing ID's resource name. Otherwise it builds the binding,
 * whose main field and getRoot both return the root view.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityFirstInstallWelcomeBinding implements ViewBinding {
    /**
     * Outermost view of the tree; shared with main and returned by getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FigBackdropView backdrop;

    @NonNull
    public final FrameLayout bottomActions;

    @NonNull
    public final LinearLayout brandLogo;

    @NonNull
    public final ScrollView contentScroll;

    @NonNull
    public final AppCompatButton continueButton;

    /**
     * Set by bind to the root itself, not found by ID.
     */
    @NonNull
    public final ConstraintLayout main;

    @NonNull
    public final TextView welcomeExplanation;

    @NonNull
    public final TextView welcomeTitle;

    /**
     * Private; only bind creates instances, after confirming that every view exists.
     */
    private ActivityFirstInstallWelcomeBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull FigBackdropView backdrop,
            @NonNull FrameLayout bottomActions,
            @NonNull LinearLayout brandLogo,
            @NonNull ScrollView contentScroll,
            @NonNull AppCompatButton continueButton,
            @NonNull ConstraintLayout main,
            @NonNull TextView welcomeExplanation,
            @NonNull TextView welcomeTitle) {
        this.rootView = rootView;
        this.backdrop = backdrop;
        this.bottomActions = bottomActions;
        this.brandLogo = brandLogo;
        this.contentScroll = contentScroll;
        this.continueButton = continueButton;
        this.main = main;
        this.welcomeExplanation = welcomeExplanation;
        this.welcomeTitle = welcomeTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityFirstInstallWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent true, parent must be non-null or addView throws. The inflater is never
     * told to attach, so the view handed to bind is always the layout's own root.
     */
    @NonNull
    public static ActivityFirstInstallWelcomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_first_install_welcome, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityFirstInstallWelcomeBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup records its ID in id first, so breaking out of this block leaves id on the
        // missing view, ready for the error message below.
        missingId: {
            // findChildViewById searches beneath rootView. With both welcomeExplanation and
            // welcomeTitle missing, the error names welcomeExplanation, since it is checked first.
            id = R.id.backdrop;
            FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
            if (backdrop == null) {
                break missingId;
            }

            id = R.id.bottomActions;
            FrameLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
            if (bottomActions == null) {
                break missingId;
            }

            id = R.id.brandLogo;
            LinearLayout brandLogo = ViewBindings.findChildViewById(rootView, id);
            if (brandLogo == null) {
                break missingId;
            }

            id = R.id.contentScroll;
            ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
            if (contentScroll == null) {
                break missingId;
            }

            id = R.id.continueButton;
            AppCompatButton continueButton = ViewBindings.findChildViewById(rootView, id);
            if (continueButton == null) {
                break missingId;
            }

            // The cast throws ClassCastException when the root is not a ConstraintLayout, but only
            // once all five earlier lookups have succeeded.
            ConstraintLayout main = (ConstraintLayout) rootView;

            id = R.id.welcomeExplanation;
            TextView welcomeExplanation = ViewBindings.findChildViewById(rootView, id);
            if (welcomeExplanation == null) {
                break missingId;
            }

            id = R.id.welcomeTitle;
            TextView welcomeTitle = ViewBindings.findChildViewById(rootView, id);
            if (welcomeTitle == null) {
                break missingId;
            }

            return new ActivityFirstInstallWelcomeBinding((ConstraintLayout) rootView, backdrop,
                    bottomActions, brandLogo, contentScroll, continueButton, main,
                    welcomeExplanation, welcomeTitle);
        }
        // Converts the numeric ID into its full resource name, for example one ending in
        // id/continueButton, so the message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
