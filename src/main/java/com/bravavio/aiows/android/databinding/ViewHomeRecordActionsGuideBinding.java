/*
 * Binds the record-actions guide layout, whose views are inflated straight into a caller-supplied
 * parent, so that parent becomes the binding's root. inflate adds the layout's views to the parent
 * and hands the parent to bind. bind looks up seven required child views by ID and stores them in
 * final fields. A missing view aborts the bind with an exception naming its resource ID, so a
 * partly filled binding is never returned.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;
import com.bravavio.aiows.android.home.guide.HomeRecordActionsGuideHighlightView;
import com.bravavio.aiows.android.home.guide.HomeRecordActionsGuidePulseView;

/**
 * Binding for {@link R.layout#view_home_record_actions_guide}.
 */
public final class ViewHomeRecordActionsGuideBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final TextView guideBody;

    @NonNull
    public final LinearLayout guideCoachMark;

    @NonNull
    public final TextView guideGotIt;

    @NonNull
    public final FrameLayout guideGotItTouch;

    @NonNull
    public final HomeRecordActionsGuideHighlightView guideHighlight;

    @NonNull
    public final HomeRecordActionsGuidePulseView guidePulse;

    @NonNull
    public final TextView guideTitle;

    /**
     * Private, so instances come only from bind, after every view has been found.
     */
    private ViewHomeRecordActionsGuideBinding(
            @NonNull View rootView,
            @NonNull TextView guideBody,
            @NonNull LinearLayout guideCoachMark,
            @NonNull TextView guideGotIt,
            @NonNull FrameLayout guideGotItTouch,
            @NonNull HomeRecordActionsGuideHighlightView guideHighlight,
            @NonNull HomeRecordActionsGuidePulseView guidePulse,
            @NonNull TextView guideTitle) {
        this.rootView = rootView;
        this.guideBody = guideBody;
        this.guideCoachMark = guideCoachMark;
        this.guideGotIt = guideGotIt;
        this.guideGotItTouch = guideGotItTouch;
        this.guideHighlight = guideHighlight;
        this.guidePulse = guidePulse;
        this.guideTitle = guideTitle;
    }

    @NonNull
    @Override
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewHomeRecordActionsGuideBinding inflate(
            @NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The layout has no root of its own to return, so a parent is required; a null one fails
        // here with the message "parent" instead of inside the inflater.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The two-argument inflate attaches the views to the non-null parent, which is why bind
        // receives the parent rather than the inflater's result.
        inflater.inflate(R.layout.view_home_record_actions_guide, parent);
        return bind(parent);
    }

    @NonNull
    public static ViewHomeRecordActionsGuideBinding bind(@NonNull View rootView) {
        // When a lookup fails and breaks out of the block, this still holds that lookup's ID for
        // the error message.
        int id;
        // Each failed lookup breaks out of this labeled block, skipping the constructor call and
        // falling through to the throw below.
        missingId:
        {
            id = R.id.guide_body;
            // findChildViewById searches the root's children, so the root's own ID is never
            // matched here.
            TextView guideBody = ViewBindings.findChildViewById(rootView, id);
            if (guideBody == null) {
                break missingId;
            }

            id = R.id.guide_coach_mark;
            LinearLayout guideCoachMark = ViewBindings.findChildViewById(rootView, id);
            if (guideCoachMark == null) {
                break missingId;
            }

            id = R.id.guide_got_it;
            TextView guideGotIt = ViewBindings.findChildViewById(rootView, id);
            if (guideGotIt == null) {
                break missingId;
            }

            id = R.id.guide_got_it_touch;
            FrameLayout guideGotItTouch = ViewBindings.findChildViewById(rootView, id);
            if (guideGotItTouch == null) {
                break missingId;
            }

            id = R.id.guide_highlight;
            HomeRecordActionsGuideHighlightView guideHighlight = ViewBindings.findChildViewById(rootView, id);
            if (guideHighlight == null) {
                break missingId;
            }

            id = R.id.guide_pulse;
            HomeRecordActionsGuidePulseView guidePulse = ViewBindings.findChildViewById(rootView, id);
            if (guidePulse == null) {
                break missingId;
            }

            id = R.id.guide_title;
            TextView guideTitle = ViewBindings.findChildViewById(rootView, id);
            if (guideTitle == null) {
                break missingId;
            }

            return new ViewHomeRecordActionsGuideBinding(rootView, guideBody, guideCoachMark, guideGotIt,
                    guideGotItTouch, guideHighlight, guidePulse, guideTitle);
        }
        // For example, if guide_got_it is absent, the first two lookups succeed, id is left at
        // R.id.guide_got_it, and the message ends with that resource name; later lookups never
        // run.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
