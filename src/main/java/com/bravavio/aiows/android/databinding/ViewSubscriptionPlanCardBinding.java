/*
 * Binds the view_subscription_plan_card layout: inflate creates the tree, and bind looks up nine
 * required views under a LinearLayout root. They are one ImageView, one LinearLayout and seven
 * TextViews, which bind passes to the private constructor. Layout ids use snake_case, such as
 * tv_plan_price, while fields use camelCase, such as tvPlanPrice, so the R.id names are what tie
 * the two together. Lookups stop at the first missing id, and the thrown NullPointerException
 * names that id.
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

public final class ViewSubscriptionPlanCardBinding implements ViewBinding {
    /**
     * The root is the only view here obtained by a cast rather than by an id lookup.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivPlanSelected;

    /**
     * llPlanBenefits is declared as a LinearLayout. The view at ll_plan_benefits must stay a
     * LinearLayout, or bind throws ClassCastException.
     */
    @NonNull
    public final LinearLayout llPlanBenefits;

    @NonNull
    public final TextView tvPlanName;

    @NonNull
    public final TextView tvPlanPrice;

    @NonNull
    public final TextView tvPlanPriceNote;

    @NonNull
    public final TextView tvPlanPriceSuffix;

    @NonNull
    public final TextView tvPlanSaveBadge;

    @NonNull
    public final TextView tvPlanSummary;

    @NonNull
    public final TextView tvPlanTag;

    /**
     * The parameters must follow the order bind passes its locals. Seven of them are TextViews, so
     * swapping two would still compile but would bind the wrong views to the fields.
     */
    private ViewSubscriptionPlanCardBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView ivPlanSelected, @NonNull LinearLayout llPlanBenefits,
            @NonNull TextView tvPlanName, @NonNull TextView tvPlanPrice,
            @NonNull TextView tvPlanPriceNote, @NonNull TextView tvPlanPriceSuffix,
            @NonNull TextView tvPlanSaveBadge, @NonNull TextView tvPlanSummary,
            @NonNull TextView tvPlanTag) {
        this.rootView = rootView;
        this.ivPlanSelected = ivPlanSelected;
        this.llPlanBenefits = llPlanBenefits;
        this.tvPlanName = tvPlanName;
        this.tvPlanPrice = tvPlanPrice;
        this.tvPlanPriceNote = tvPlanPriceNote;
        this.tvPlanPriceSuffix = tvPlanPriceSuffix;
        this.tvPlanSaveBadge = tvPlanSaveBadge;
        this.tvPlanSummary = tvPlanSummary;
        this.tvPlanTag = tvPlanTag;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewSubscriptionPlanCardBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is left unattached and without container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewSubscriptionPlanCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with false so that the layout's own root comes back for bind. A true
        // attachToParent then adds the root by hand, and that requires a non-null parent.
        View root = inflater.inflate(R.layout.view_subscription_plan_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewSubscriptionPlanCardBinding bind(@NonNull View rootView) {
        // Leaves the block holding the id of the first required view that is missing.
        int id;
        // Lookups run from iv_plan_selected first to tv_plan_tag last. This order decides which id
        // the exception names when several are absent.
        missingId: {
            id = R.id.iv_plan_selected;
            ImageView ivPlanSelected = ViewBindings.findChildViewById(rootView, id);
            if (ivPlanSelected == null) {
                break missingId;
            }

            id = R.id.ll_plan_benefits;
            LinearLayout llPlanBenefits = ViewBindings.findChildViewById(rootView, id);
            if (llPlanBenefits == null) {
                break missingId;
            }

            id = R.id.tv_plan_name;
            TextView tvPlanName = ViewBindings.findChildViewById(rootView, id);
            if (tvPlanName == null) {
                break missingId;
            }

            id = R.id.tv_plan_price;
            TextView tvPlanPrice = ViewBindings.findChildViewById(rootView, id);
            if (tvPlanPrice == null) {
                break missingId;
            }

            id = R.id.tv_plan_price_note;
            TextView tvPlanPriceNote = ViewBindings.findChildViewById(rootView, id);
            if (tvPlanPriceNote == null) {
                break missingId;
            }

            id = R.id.tv_plan_price_suffix;
            TextView tvPlanPriceSuffix = ViewBindings.findChildViewById(rootView, id);
            if (tvPlanPriceSuffix == null) {
                break missingId;
            }

            id = R.id.tv_plan_save_badge;
            TextView tvPlanSaveBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvPlanSaveBadge == null) {
                break missingId;
            }

            id = R.id.tv_plan_summary;
            TextView tvPlanSummary = ViewBindings.findChildViewById(rootView, id);
            if (tvPlanSummary == null) {
                break missingId;
            }

            id = R.id.tv_plan_tag;
            TextView tvPlanTag = ViewBindings.findChildViewById(rootView, id);
            if (tvPlanTag == null) {
                break missingId;
            }

            // Reached only after all nine views were found. The unchecked cast throws
            // ClassCastException if the root is not a LinearLayout.
            return new ViewSubscriptionPlanCardBinding((LinearLayout) rootView, ivPlanSelected,
                    llPlanBenefits, tvPlanName, tvPlanPrice, tvPlanPriceNote, tvPlanPriceSuffix,
                    tvPlanSaveBadge, tvPlanSummary, tvPlanTag);
        }
        // Example: a card layout lacking both tv_plan_price_note and tv_plan_tag fails at the
        // fifth lookup. id then holds R.id.tv_plan_price_note, the message ends with that name,
        // and tv_plan_tag is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
