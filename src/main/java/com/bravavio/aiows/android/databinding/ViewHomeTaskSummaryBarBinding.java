/*
 * Binds the task summary bar layout, whose root is a ConstraintLayout holding a deletion summary
 * and the views of an import bar. Either inflate overload creates the views and passes the new
 * root to bind. bind finds six required children by ID, casts the root and stores everything in
 * final fields. Binding fails as a whole if any child is absent.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

/**
 * Binding for {@link R.layout#view_home_task_summary_bar}.
 */
public final class ViewHomeTaskSummaryBarBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView deletionSummary;

    @NonNull
    public final ImageView importBarChevron;

    @NonNull
    public final ImageView importBarIcon;

    @NonNull
    public final FrameLayout importBarIconWrap;

    @NonNull
    public final TextView importBarSubtitle;

    @NonNull
    public final TextView importBarTitle;

    private ViewHomeTaskSummaryBarBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView deletionSummary, @NonNull ImageView importBarChevron,
            @NonNull ImageView importBarIcon, @NonNull FrameLayout importBarIconWrap,
            @NonNull TextView importBarSubtitle, @NonNull TextView importBarTitle) {
        this.rootView = rootView;
        this.deletionSummary = deletionSummary;
        this.importBarChevron = importBarChevron;
        this.importBarIcon = importBarIcon;
        this.importBarIconWrap = importBarIconWrap;
        this.importBarSubtitle = importBarSubtitle;
        this.importBarTitle = importBarTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewHomeTaskSummaryBarBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller must add the root to a
        // hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewHomeTaskSummaryBarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root's layout params are built for it; attachToRoot is
        // false so the inflater returns the new root instead of the parent.
        View root = inflater.inflate(R.layout.view_home_task_summary_bar, parent, false);
        // Attaching after inflating keeps the returned root the layout's own view, whichever way
        // attachToParent is set.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewHomeTaskSummaryBarBinding bind(@NonNull View rootView) {
        // When control leaves the labeled block through a break, this holds the ID of the lookup
        // that failed.
        int id;
        missingId:
        {
            // Lookups run in a fixed order and stop at the first missing view, so only the first
            // absent ID appears in the error.
            id = R.id.deletion_summary;
            TextView deletionSummary = ViewBindings.findChildViewById(rootView, id);
            if (deletionSummary == null) {
                break missingId;
            }

            id = R.id.import_bar_chevron;
            ImageView importBarChevron = ViewBindings.findChildViewById(rootView, id);
            if (importBarChevron == null) {
                break missingId;
            }

            id = R.id.import_bar_icon;
            ImageView importBarIcon = ViewBindings.findChildViewById(rootView, id);
            if (importBarIcon == null) {
                break missingId;
            }

            id = R.id.import_bar_icon_wrap;
            FrameLayout importBarIconWrap = ViewBindings.findChildViewById(rootView, id);
            if (importBarIconWrap == null) {
                break missingId;
            }

            id = R.id.import_bar_subtitle;
            TextView importBarSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (importBarSubtitle == null) {
                break missingId;
            }

            id = R.id.import_bar_title;
            TextView importBarTitle = ViewBindings.findChildViewById(rootView, id);
            if (importBarTitle == null) {
                break missingId;
            }

            // The cast requires the root of this layout; a different view type throws
            // ClassCastException after all six lookups succeed.
            return new ViewHomeTaskSummaryBarBinding((ConstraintLayout) rootView, deletionSummary,
                    importBarChevron, importBarIcon, importBarIconWrap, importBarSubtitle,
                    importBarTitle);
        }
        // getResourceName turns the failed ID into its package-qualified resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
