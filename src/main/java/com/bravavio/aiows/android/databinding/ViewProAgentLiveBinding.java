/*
 * Binds the view_pro_agent_live layout to typed fields: the one-argument inflate delegates to the
 * three-argument one, which inflates the layout and hands its root to bind. bind looks up twenty
 * required child views by id and passes them to the private constructor. Every field is final and
 * is set once, so a binding keeps exactly the views that bind found. Lookups run in a fixed order
 * and stop at the first missing id, which the thrown exception then names. The root must be a
 * LinearLayout, since bind casts it without checking.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bravavio.aiows.android.R;

public final class ViewProAgentLiveBinding implements ViewBinding {
    /**
     * Root of the bound tree, reached from outside only through getRoot as the ViewBinding
     * interface requires.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout legacyLiveControls;

    /**
     * liveAction, liveRevoke and manusAction are MaterialButtons, while liveRouteSwitch,
     * manusDetails and manusResults are plain Buttons. bind assigns whatever view holds each id to
     * these declared types, so changing a widget's class in the layout but not here fails with a
     * ClassCastException inside bind.
     */
    @NonNull
    public final MaterialButton liveAction;

    @NonNull
    public final TextView liveDiagnostic;

    @NonNull
    public final TextView liveGuide;

    @NonNull
    public final TextView liveRevocationStatus;

    @NonNull
    public final MaterialButton liveRevoke;

    @NonNull
    public final TextView liveRoute;

    @NonNull
    public final LinearLayout liveRouteRow;

    @NonNull
    public final Button liveRouteSwitch;

    @NonNull
    public final TextView liveStatus;

    @NonNull
    public final TextView liveTitle;

    @NonNull
    public final MaterialButton manusAction;

    @NonNull
    public final LinearLayout manusControls;

    @NonNull
    public final Button manusDetails;

    @NonNull
    public final TextView manusDiagnostic;

    @NonNull
    public final TextView manusGestures;

    @NonNull
    public final TextView manusGuide;

    @NonNull
    public final Button manusResults;

    @NonNull
    public final TextView manusState;

    @NonNull
    public final TextView manusTechnicalState;

    /**
     * Private, so instances come only from bind, which has already checked that none of the twenty
     * views is null. Most parameters share a type, so reordering them would still compile but
     * would put views into the wrong fields; the order must match the arguments bind passes.
     */
    private ViewProAgentLiveBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout legacyLiveControls, @NonNull MaterialButton liveAction,
            @NonNull TextView liveDiagnostic, @NonNull TextView liveGuide,
            @NonNull TextView liveRevocationStatus, @NonNull MaterialButton liveRevoke,
            @NonNull TextView liveRoute, @NonNull LinearLayout liveRouteRow,
            @NonNull Button liveRouteSwitch, @NonNull TextView liveStatus,
            @NonNull TextView liveTitle, @NonNull MaterialButton manusAction,
            @NonNull LinearLayout manusControls, @NonNull Button manusDetails,
            @NonNull TextView manusDiagnostic, @NonNull TextView manusGestures,
            @NonNull TextView manusGuide, @NonNull Button manusResults,
            @NonNull TextView manusState, @NonNull TextView manusTechnicalState) {
        this.rootView = rootView;
        this.legacyLiveControls = legacyLiveControls;
        this.liveAction = liveAction;
        this.liveDiagnostic = liveDiagnostic;
        this.liveGuide = liveGuide;
        this.liveRevocationStatus = liveRevocationStatus;
        this.liveRevoke = liveRevoke;
        this.liveRoute = liveRoute;
        this.liveRouteRow = liveRouteRow;
        this.liveRouteSwitch = liveRouteSwitch;
        this.liveStatus = liveStatus;
        this.liveTitle = liveTitle;
        this.manusAction = manusAction;
        this.manusControls = manusControls;
        this.manusDetails = manusDetails;
        this.manusDiagnostic = manusDiagnostic;
        this.manusGestures = manusGestures;
        this.manusGuide = manusGuide;
        this.manusResults = manusResults;
        this.manusState = manusState;
        this.manusTechnicalState = manusTechnicalState;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewProAgentLiveBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewProAgentLiveBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes parent so the inflater can build layout params for the root, but always passes
        // false for attaching. With false the inflater returns this layout's own root rather than
        // the parent, and that root is what bind needs.
        View root = inflater.inflate(R.layout.view_pro_agent_live, parent, false);
        // A true attachToParent needs a non-null parent, because addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewProAgentLiveBinding bind(@NonNull View rootView) {
        // Leaves the block holding the id of the first required view that is missing.
        int id;
        // The labeled block lets each failed lookup jump to the single error path below, instead
        // of repeating the throw for each of the twenty views.
        missingId: {
            id = R.id.legacyLiveControls;
            // findChildViewById is generic, so each local's declared type acts as the cast. A view
            // of another class under this id throws ClassCastException here instead of yielding
            // null.
            LinearLayout legacyLiveControls = ViewBindings.findChildViewById(rootView, id);
            if (legacyLiveControls == null) {
                break missingId;
            }

            id = R.id.liveAction;
            MaterialButton liveAction = ViewBindings.findChildViewById(rootView, id);
            if (liveAction == null) {
                break missingId;
            }

            id = R.id.liveDiagnostic;
            TextView liveDiagnostic = ViewBindings.findChildViewById(rootView, id);
            if (liveDiagnostic == null) {
                break missingId;
            }

            id = R.id.liveGuide;
            TextView liveGuide = ViewBindings.findChildViewById(rootView, id);
            if (liveGuide == null) {
                break missingId;
            }

            id = R.id.liveRevocationStatus;
            TextView liveRevocationStatus = ViewBindings.findChildViewById(rootView, id);
            if (liveRevocationStatus == null) {
                break missingId;
            }

            id = R.id.liveRevoke;
            MaterialButton liveRevoke = ViewBindings.findChildViewById(rootView, id);
            if (liveRevoke == null) {
                break missingId;
            }

            id = R.id.liveRoute;
            TextView liveRoute = ViewBindings.findChildViewById(rootView, id);
            if (liveRoute == null) {
                break missingId;
            }

            id = R.id.liveRouteRow;
            LinearLayout liveRouteRow = ViewBindings.findChildViewById(rootView, id);
            if (liveRouteRow == null) {
                break missingId;
            }

            id = R.id.liveRouteSwitch;
            Button liveRouteSwitch = ViewBindings.findChildViewById(rootView, id);
            if (liveRouteSwitch == null) {
                break missingId;
            }

            id = R.id.liveStatus;
            TextView liveStatus = ViewBindings.findChildViewById(rootView, id);
            if (liveStatus == null) {
                break missingId;
            }

            id = R.id.liveTitle;
            TextView liveTitle = ViewBindings.findChildViewById(rootView, id);
            if (liveTitle == null) {
                break missingId;
            }

            id = R.id.manusAction;
            MaterialButton manusAction = ViewBindings.findChildViewById(rootView, id);
            if (manusAction == null) {
                break missingId;
            }

            id = R.id.manusControls;
            LinearLayout manusControls = ViewBindings.findChildViewById(rootView, id);
            if (manusControls == null) {
                break missingId;
            }

            id = R.id.manusDetails;
            Button manusDetails = ViewBindings.findChildViewById(rootView, id);
            if (manusDetails == null) {
                break missingId;
            }

            id = R.id.manusDiagnostic;
            TextView manusDiagnostic = ViewBindings.findChildViewById(rootView, id);
            if (manusDiagnostic == null) {
                break missingId;
            }

            id = R.id.manusGestures;
            TextView manusGestures = ViewBindings.findChildViewById(rootView, id);
            if (manusGestures == null) {
                break missingId;
            }

            id = R.id.manusGuide;
            TextView manusGuide = ViewBindings.findChildViewById(rootView, id);
            if (manusGuide == null) {
                break missingId;
            }

            id = R.id.manusResults;
            Button manusResults = ViewBindings.findChildViewById(rootView, id);
            if (manusResults == null) {
                break missingId;
            }

            id = R.id.manusState;
            TextView manusState = ViewBindings.findChildViewById(rootView, id);
            if (manusState == null) {
                break missingId;
            }

            id = R.id.manusTechnicalState;
            TextView manusTechnicalState = ViewBindings.findChildViewById(rootView, id);
            if (manusTechnicalState == null) {
                break missingId;
            }

            // Reached only when all twenty lookups found a view. The cast of rootView throws
            // ClassCastException if the layout root is not a LinearLayout.
            return new ViewProAgentLiveBinding((LinearLayout) rootView, legacyLiveControls,
                    liveAction, liveDiagnostic, liveGuide, liveRevocationStatus, liveRevoke,
                    liveRoute, liveRouteRow, liveRouteSwitch, liveStatus, liveTitle, manusAction,
                    manusControls, manusDetails, manusDiagnostic, manusGestures, manusGuide,
                    manusResults, manusState, manusTechnicalState);
        }
        // getResourceName turns the int id into a full name of the form package:id/liveGuide, so
        // the message is readable instead of showing a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is reported as a NullPointerException, in line with the non-null contract of
        // the field that could not be filled.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
