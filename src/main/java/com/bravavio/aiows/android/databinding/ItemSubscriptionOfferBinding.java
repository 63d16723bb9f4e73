/*
 * Binds the item_subscription_offer layout: a LinearLayout root with three TextViews. inflate
 * builds the view tree and hands it to bind. bind resolves every child id up front and returns an
 * instance only if all three resolve.
 */
package com.bravavio.aiows.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravavio.aiows.android.R;

public final class ItemSubscriptionOfferBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvOfferPeriod;

    @NonNull
    public final TextView tvOfferPrice;

    @NonNull
    public final TextView tvOfferProduct;

    /**
     * Reachable only from bind, after all three lookups succeed.
     */
    private ItemSubscriptionOfferBinding(@NonNull LinearLayout rootView,
            @NonNull TextView tvOfferPeriod, @NonNull TextView tvOfferPrice,
            @NonNull TextView tvOfferProduct) {
        this.rootView = rootView;
        this.tvOfferPeriod = tvOfferPeriod;
        this.tvOfferPrice = tvOfferPrice;
        this.tvOfferProduct = tvOfferProduct;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSubscriptionOfferBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is used, so no parent-derived layout params are applied to the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSubscriptionOfferBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false, so this returns the offer root itself. When attachToParent is
        // true the view is added afterwards, which requires parent to be non-null.
        View root = inflater.inflate(R.layout.item_subscription_offer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSubscriptionOfferBinding bind(@NonNull View rootView) {
        // Look up each required child; the first missing one is reported by its id.
        int id;
        // On the first null lookup, control leaves the block and skips construction. For example,
        // if only tv_offer_product is missing, the period and price lookups succeed and id ends as
        // R.id.tv_offer_product.
        missingId: {
            id = R.id.tv_offer_period;
            TextView tvOfferPeriod = ViewBindings.findChildViewById(rootView, id);
            if (tvOfferPeriod == null) {
                break missingId;
            }

            id = R.id.tv_offer_price;
            TextView tvOfferPrice = ViewBindings.findChildViewById(rootView, id);
            if (tvOfferPrice == null) {
                break missingId;
            }

            id = R.id.tv_offer_product;
            TextView tvOfferProduct = ViewBindings.findChildViewById(rootView, id);
            if (tvOfferProduct == null) {
                break missingId;
            }

            return new ItemSubscriptionOfferBinding((LinearLayout) rootView, tvOfferPeriod,
                    tvOfferPrice, tvOfferProduct);
        }
        // getResourceName gives the package:type/entry form, so the exception text ends with the
        // id entry name of the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
