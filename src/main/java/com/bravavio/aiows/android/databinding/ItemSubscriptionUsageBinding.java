/*
 * Binds the item_subscription_usage layout, exposing a ProgressBar, four TextViews and a plain
 * View under a LinearLayout root. inflate creates the tree, and bind resolves all six children in
 * a fixed order. bind stops at the first missing child and reports it by resource name through a
 * NullPointerException.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemSubscriptionUsageBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ProgressBar progressUsage;

    @NonNull
    public final TextView tvUsageBreakdown;

    @NonNull
    public final TextView tvUsageMeta;

    @NonNull
    public final TextView tvUsageName;

    @NonNull
    public final TextView tvUsageValue;

    /**
     * Typed as plain View, so any view carrying usage_divider satisfies bind. The other lookups
     * are cast to their declared types and would throw ClassCastException on a mismatch.
     */
    @NonNull
    public final View usageDivider;

    private ItemSubscriptionUsageBinding(@NonNull LinearLayout rootView,
            @NonNull ProgressBar progressUsage, @NonNull TextView tvUsageBreakdown,
            @NonNull TextView tvUsageMeta, @NonNull TextView tvUsageName,
            @NonNull TextView tvUsageValue, @NonNull View usageDivider) {
        this.rootView = rootView;
        this.progressUsage = progressUsage;
        this.tvUsageBreakdown = tvUsageBreakdown;
        this.tvUsageMeta = tvUsageMeta;
        this.tvUsageName = tvUsageName;
        this.tvUsageValue = tvUsageValue;
        this.usageDivider = usageDivider;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSubscriptionUsageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSubscriptionUsageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching keeps the returned view as this item's
        // LinearLayout, which bind needs. With attachToRoot true the inflater would return parent
        // instead.
        View root = inflater.inflate(R.layout.item_subscription_usage, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSubscriptionUsageBinding bind(@NonNull View rootView) {
        // Look up each required child; the first missing one is reported by its id.
        int id;
        // Six lookups run in the order progress_usage, tv_usage_breakdown, tv_usage_meta,
        // tv_usage_name, tv_usage_value, usage_divider. A null at any step breaks out with id set
        // to that step's id, so later children are never looked up.
        missingId: {
            id = R.id.progress_usage;
            ProgressBar progressUsage = ViewBindings.findChildViewById(rootView, id);
            if (progressUsage == null) {
                break missingId;
            }

            id = R.id.tv_usage_breakdown;
            TextView tvUsageBreakdown = ViewBindings.findChildViewById(rootView, id);
            if (tvUsageBreakdown == null) {
                break missingId;
            }

            id = R.id.tv_usage_meta;
            TextView tvUsageMeta = ViewBindings.findChildViewById(rootView, id);
            if (tvUsageMeta == null) {
                break missingId;
            }

            id = R.id.tv_usage_name;
            TextView tvUsageName = ViewBindings.findChildViewById(rootView, id);
            if (tvUsageName == null) {
                break missingId;
            }

            id = R.id.tv_usage_value;
            TextView tvUsageValue = ViewBindings.findChildViewById(rootView, id);
            if (tvUsageValue == null) {
                break missingId;
            }

            id = R.id.usage_divider;
            View usageDivider = ViewBindings.findChildViewById(rootView, id);
            if (usageDivider == null) {
                break missingId;
            }

            // Reached only when all six lookups are non-null, which is what makes the @NonNull
            // fields hold.
            return new ItemSubscriptionUsageBinding((LinearLayout) rootView, progressUsage,
                    tvUsageBreakdown, tvUsageMeta, tvUsageName, tvUsageValue, usageDivider);
        }
        // The id left by the break is turned into a readable name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
