/*
 * Holds typed references to the views of the activity_firebase_login layout, so callers can reach
 * them without repeated lookups. Either inflate overload expands that layout and hands the new
 * tree to bind. bind finds each required child by ID, stops at the first one that is absent, and
 * otherwise passes every view to the private constructor. The object only keeps references into
 * that one tree: getRoot returns its root ConstraintLayout, and each public field points at a
 * descendant. Calling bind directly on an already inflated view is the other way to obtain an
 * instance.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.common.view.FigBackdropView;

public final class ActivityFirebaseLoginBinding implements ViewBinding {
    /**
     * Outermost view of the tree, returned by getRoot; bind stores the same object in the public
     * main field.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView appLogo;

    @NonNull
    public final FrameLayout appLogoContainer;

    @NonNull
    public final LinearLayout appleSignInButton;

    @NonNull
    public final TextView appleSignInText;

    @NonNull
    public final LinearLayout authDividerRow;

    @NonNull
    public final TextView authLegalText;

    @NonNull
    public final ScrollView authScroll;

    @NonNull
    public final TextView authSubtitle;

    @NonNull
    public final FigBackdropView backdrop;

    @NonNull
    public final LinearLayout googleSignInButton;

    @NonNull
    public final TextView googleSignInText;

    /**
     * Held only as a reference here; the binding does not place or manage any fragment inside this
     * container.
     */
    @NonNull
    public final FragmentContainerView loginFragmentContainer;

    @NonNull
    public final FrameLayout loginTabEmail;

    @NonNull
    public final TextView loginTabEmailText;

    @NonNull
    public final FrameLayout loginTabSms;

    @NonNull
    public final TextView loginTabSmsText;

    @NonNull
    public final LinearLayout loginTabsContainer;

    /**
     * Not found by ID like the other fields: bind sets it to the root view itself, so main and
     * getRoot always return one object.
     */
    @NonNull
    public final ConstraintLayout main;

    @NonNull
    public final TextView welcomeText;

    /**
     * Private so that instances come only from bind, which has already checked that no argument is
     * null; the constructor just stores each reference.
     */
    private ActivityFirebaseLoginBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull ImageView appLogo,
            @NonNull FrameLayout appLogoContainer,
            @NonNull LinearLayout appleSignInButton,
            @NonNull TextView appleSignInText,
            @NonNull LinearLayout authDividerRow,
            @NonNull TextView authLegalText,
            @NonNull ScrollView authScroll,
            @NonNull TextView authSubtitle,
            @NonNull FigBackdropView backdrop,
            @NonNull LinearLayout googleSignInButton,
            @NonNull TextView googleSignInText,
            @NonNull FragmentContainerView loginFragmentContainer,
            @NonNull FrameLayout loginTabEmail,
            @NonNull TextView loginTabEmailText,
            @NonNull FrameLayout loginTabSms,
            @NonNull TextView loginTabSmsText,
            @NonNull LinearLayout loginTabsContainer,
            @NonNull ConstraintLayout main,
            @NonNull TextView welcomeText) {
        this.rootView = rootView;
        this.appLogo = appLogo;
        this.appLogoContainer = appLogoContainer;
        this.appleSignInButton = appleSignInButton;
        this.appleSignInText = appleSignInText;
        this.authDividerRow = authDividerRow;
        this.authLegalText = authLegalText;
        this.authScroll = authScroll;
        this.authSubtitle = authSubtitle;
        this.backdrop = backdrop;
        this.googleSignInButton = googleSignInButton;
        this.googleSignInText = googleSignInText;
        this.loginFragmentContainer = loginFragmentContainer;
        this.loginTabEmail = loginTabEmail;
        this.loginTabEmailText = loginTabEmailText;
        this.loginTabSms = loginTabSms;
        this.loginTabSmsText = loginTabSmsText;
        this.loginTabsContainer = loginTabsContainer;
        this.main = main;
        this.welcomeText = welcomeText;
    }

    /**
     * Returns the stored root with its concrete ConstraintLayout type rather than the plain View
     * the interface declares.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false): with no parent, the inflated root gets no layout
     * params from any container.
     */
    @NonNull
    public static ActivityFirebaseLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false; with attachToParent true and a null
     * parent, the addView call below throws a NullPointerException.
     */
    @NonNull
    public static ActivityFirebaseLoginBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false stops the inflater from attaching by itself, while still letting it use
        // parent to build the root's layout params. Attaching is done explicitly below, so bind
        // always gets the layout's own root and never the parent, which inflate returns when it
        // attaches.
        View root = inflater.inflate(R.layout.activity_firebase_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Lookups run against the new tree whether or not it was attached.
        return bind(root);
    }

    /**
     * Works on any inflated tree whose root is this layout's ConstraintLayout, and fails fast
     * instead of returning a binding with null fields.
     */
    @NonNull
    public static ActivityFirebaseLoginBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block serves as an early exit: each step assigns id before its lookup, so a
        // break leaves id holding the ID of the view that was not found.
        missingId: {
            // findChildViewById searches the views beneath rootView. Lookups follow the order the
            // fields are declared, and that order decides which ID is reported when several views
            // are missing.
            id = R.id.appLogo;
            ImageView appLogo = ViewBindings.findChildViewById(rootView, id);
            if (appLogo == null) {
                break missingId;
            }

            id = R.id.appLogoContainer;
            FrameLayout appLogoContainer = ViewBindings.findChildViewById(rootView, id);
            if (appLogoContainer == null) {
                break missingId;
            }

            id = R.id.appleSignInButton;
            LinearLayout appleSignInButton = ViewBindings.findChildViewById(rootView, id);
            if (appleSignInButton == null) {
                break missingId;
            }

            id = R.id.appleSignInText;
            TextView appleSignInText = ViewBindings.findChildViewById(rootView, id);
            if (appleSignInText == null) {
                break missingId;
            }

            id = R.id.authDividerRow;
            LinearLayout authDividerRow = ViewBindings.findChildViewById(rootView, id);
            if (authDividerRow == null) {
                break missingId;
            }

            id = R.id.authLegalText;
            TextView authLegalText = ViewBindings.findChildViewById(rootView, id);
            if (authLegalText == null) {
                break missingId;
            }

            id = R.id.authScroll;
            ScrollView authScroll = ViewBindings.findChildViewById(rootView, id);
            if (authScroll == null) {
                break missingId;
            }

            id = R.id.authSubtitle;
            TextView authSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (authSubtitle == null) {
                break missingId;
            }

            id = R.id.backdrop;
            FigBackdropView backdrop = ViewBindings.findChildViewById(rootView, id);
            if (backdrop == null) {
                break missingId;
            }

            id = R.id.googleSignInButton;
            LinearLayout googleSignInButton = ViewBindings.findChildViewById(rootView, id);
            if (googleSignInButton == null) {
                break missingId;
            }

            id = R.id.googleSignInText;
            TextView googleSignInText = ViewBindings.findChildViewById(rootView, id);
            if (googleSignInText == null) {
                break missingId;
            }

            id = R.id.loginFragmentContainer;
            FragmentContainerView loginFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (loginFragmentContainer == null) {
                break missingId;
            }

            id = R.id.loginTabEmail;
            FrameLayout loginTabEmail = ViewBindings.findChildViewById(rootView, id);
            if (loginTabEmail == null) {
                break missingId;
            }

            id = R.id.loginTabEmailText;
            TextView loginTabEmailText = ViewBindings.findChildViewById(rootView, id);
            if (loginTabEmailText == null) {
                break missingId;
            }

            id = R.id.loginTabSms;
            FrameLayout loginTabSms = ViewBindings.findChildViewById(rootView, id);
            if (loginTabSms == null) {
                break missingId;
            }

            id = R.id.loginTabSmsText;
            TextView loginTabSmsText = ViewBindings.findChildViewById(rootView, id);
            if (loginTabSmsText == null) {
                break missingId;
            }

            id = R.id.loginTabsContainer;
            LinearLayout loginTabsContainer = ViewBindings.findChildViewById(rootView, id);
            if (loginTabsContainer == null) {
                break missingId;
            }

            // Uses the root as main directly with no lookup; the cast throws ClassCastException if
            // rootView is not a ConstraintLayout.
            ConstraintLayout main = (ConstraintLayout) rootView;

            id = R.id.welcomeText;
            TextView welcomeText = ViewBindings.findChildViewById(rootView, id);
            if (welcomeText == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded, so none of the constructor arguments is
            // null.
            return new ActivityFirebaseLoginBinding((ConstraintLayout) rootView, appLogo, appLogoContainer,
                    appleSignInButton, appleSignInText, authDividerRow, authLegalText, authScroll,
                    authSubtitle, backdrop, googleSignInButton, googleSignInText, loginFragmentContainer,
                    loginTabEmail, loginTabEmailText, loginTabSms, loginTabSmsText, loginTabsContainer,
                    main, welcomeText);
        }
        // getResourceName turns the numeric ID into its full resource name, so a missing
        // appleSignInText yields a message ending in id/appleSignInText rather than a bare
        // integer.
        String missingId = rootView.getResources().getResourceName(id);
        // Only the first missing view is named: if appleSignInText and welcomeText were both
        // absent, the message would mention appleSignInText, since it is checked earlier.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
